package com.velrano.bdounIka3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.velrano.bdounIka3.Playlist.PlaylistExpander;
import com.velrano.bdounIka3.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that handles loading, saving and expanding playlists.
 */
public class Audio142428_PlaylistManager extends IntentService {

	/** Default maximum age of a saved playlist, used when the load intent doesn't give one */
	public static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

	/** Actions that we interpret */
	public static final String ACTION_PREFIX = "com.velrano.bdounIka3.Audio142428.PlaylistManager.";
	public static final String BROADCAST_PREFIX = "com.velrano.bdounIka3.Audio142428.PlaylistManager.broadcast.";
	public static final String BROADCAST_CATEGORY = Intent.CATEGORY_DEFAULT;

	/** The (startup) action to load a playlist */
	public static final String ACTION_LOAD = Audio142428_PlaylistManager.ACTION_PREFIX + "action.LOAD";
	/** The (startup) action to expand a playlist */
	public static final String ACTION_EXPAND = Audio142428_PlaylistManager.ACTION_PREFIX + "action.EXPAND";
	/** The (startup) action to save a playlist to a file */
	public static final String ACTION_SAVE = Audio142428_PlaylistManager.ACTION_PREFIX + "action.SAVE";

	/** Broadcast to send when the playlist has been loaded into this service */
	public static final String BROADCAST_PLAYLIST_LOADED = Audio142428_PlaylistManager.BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	/** Broadcast to send when the playlist has failed to be loaded into this service */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio142428_PlaylistManager.BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	/** Broadcast to send when the playlist has been expanded into this service */
	public static final String BROADCAST_PLAYLIST_EXPANDED = Audio142428_PlaylistManager.BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	/** Broadcast to send when the playlist has been saved into a file */
	public static final String BROADCAST_PLAYLIST_SAVED = Audio142428_PlaylistManager.BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	/**
	 * Broadcast to send when one of the operations has failed. The 'operation' in question will be in the extra
	 * EXTRA_STATUS, details of the saved file will be in EXTRA_FILENAME if relevant, and
	 * EXTRA_PLAYLIST_ID will be set if relevant.
	 */
	public static final String BROADCAST_ERROR = Audio142428_PlaylistManager.BROADCAST_PREFIX + "ERROR";

	/** To quickly stop loading or expanding a playlist */
	public static final String ACTION_CANCEL = Audio142428_PlaylistManager.ACTION_PREFIX + "action.CANCEL";

	/** Extra for intent, name of the file where saved playlists are saved to/loaded from */
	public static final String EXTRA_FILENAME = "com.velrano.bdounIka3.PlaylistManager.extra.FILENAME";
	/** Extra for intent, maximum age in milliseconds of a saved playlist to load; 0 or less accepts any age */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.velrano.bdounIka3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Extra for BROADCAST_ERROR, reason for error */
	public static final String EXTRA_STATUS = "com.velrano.bdounIka3.PlaylistManager.extra.STATUS";
	/** Extra for intent, the ID of the playlist that has been loaded/created/expanded/not-loaded */
	public static final String EXTRA_PLAYLIST_ID = "com.velrano.bdounIka3.PlaylistManager.extra.PLAYLIST_ID";
	/** Resource ID of list of files to put into a playlist when expanding it. */
	public static final String EXTRA_FILES_RES_ID = "com.velrano.bdounIka3.PlaylistManager.extra.FILES_RES_ID";
	/** Resource ID of list of track names to put into a playlist when expanding it. */
	public static final String EXTRA_TITLES_RES_ID = "com.velrano.bdounIka3.PlaylistManager.extra.TITLES_RES_ID";
	/** Resource ID of list of track descriptions to put into a playlist when expanding it. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velrano.bdounIka3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Resource ID of list of track types to put into a playlist when expanding it. */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.velrano.bdounIka3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Whether to save the playlist to EXTRA_FILENAME after expanding it. Defaults to false if the value is not
	 * found.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velrano.bdounIka3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** The most current play list that the user has loaded. */
	private static Playlist currentPlaylist = null;

	public static String getActionPrefix() {
		return Audio142428_PlaylistManager.ACTION_PREFIX;
	}

	/**
	 * currentPlaylist is static, so it is shared by every instance of this service. LOAD and
	 * EXPAND replace it, and EXPAND and SAVE read it.
	 */
	static Playlist getCurrentPlaylist() {
		return Audio142428_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Audio142428_PlaylistManager.currentPlaylist = playlist;
	}

	/** Get the last status saved to the preferences */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		// Status is read from preferences, not from a live instance, so it reflects the last
		// setStatus call even after the service has stopped. valueOf throws
		// IllegalArgumentException if the stored name matches no PlaylistStatus constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = context.getSharedPreferences("com.velrano.bdounIka3.Audio142428"
				+ ".PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Creates an intent to load a saved playlist, whatever its age.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		Intent intent = new Intent(Audio142428_PlaylistManager.ACTION_LOAD, null, context,
				Audio142428_PlaylistManager.class);
		intent.putExtra(Audio142428_PlaylistManager.EXTRA_FILENAME, fileName);
		// 0 disables the age check in loadPlaylist, so a saved file of any age is accepted.
		intent.putExtra(Audio142428_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/** Base broadcast manager */
	private LocalBroadcastManager broadcastManager = null;

	/** Expander of the playlist currently being expanded */
	private volatile PlaylistExpander expander;

	/** Loader used to load or save the playlist file */
	private volatile PlaylistLoader fileStore;

	/** If this has been true, then the user has asked to cancel */
	private volatile boolean cancelled;

	/** Current status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Constructor */
	public Audio142428_PlaylistManager() {
		// The name is given to the worker thread on which onHandleIntent runs, one intent at a
		// time.
		super("Audio142428_PlaylistManager");
	}

	/**
	 * Loads a saved playlist from the given file and hands it to the audio service. Assumes loads can be done on the
	 * 'work' thread.
	 * 
	 * @param maxAgeMillis Expiry age: the file is only used if it is no older than this; 0 or less accepts any age
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		Playlist playlist = null;
		fileStore = new PlaylistLoader();
		if (fileStore != null) {
			try {
				// Time we check against to decide if older than X ago
				long now = System.currentTimeMillis();
				// Try to read the file, this will exception if not possible
				fileStore.load(this, fileName);
				// Age is measured from the time taken before loading. With a positive
				// maxAgeMillis, a future timestamp or one older than the limit is STALE; for
				// example, a one-day limit rejects a file saved 25 hours ago. A cancelled or
				// failed load that throws nothing leaves the status unchanged and returns null.
				if (!fileStore.isCancelled() && !fileStore.isFailed()) {
					// Get the age of the opened file vs. now
					long tdiff = now - fileStore.timestamp;
					// Too old and don't want stale files?
					if (maxAgeMillis > 0 && (tdiff < 0 || tdiff > maxAgeMillis)) {
						// User doesn't want stale files
						setStatus(PlaylistStatus.STALE);
					} else {
						// Create the playlist from the loaded data
						playlist = fileStore.toPlaylist(this);
						// Was able to read the data successfully
						setStatus(PlaylistStatus.FRESH);
						// Hand the playlist to the audio service
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnf) {
				// FileNotFoundException is an IOException, so this catch must stay before the
				// general one.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Attempts to save a playlist to the given filename
	 * 
	 * @param playlist Playlist to save
	 * @param fileName Name of file to save playlist to
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		// A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
		// touching any file.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			fileStore = new PlaylistLoader(playlist);
			// Give up if there is no file store to save with
			if (fileStore == null) {
				return;
			}
			try {
				fileStore.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast what we just saved
				Intent intent = new Intent();
				intent.setAction(Audio142428_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Audio142428_PlaylistManager.BROADCAST_CATEGORY);
				intent.putExtra(Audio142428_PlaylistManager.EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/** Set the current status and save it to the preferences */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		final SharedPreferences sp = this.getSharedPreferences("com.velrano.bdounIka3.Audio142428"
				+ ".PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast that there has been a problem with an operation. You must already know the reason why the operation
	 * failed, but this tells other parts of our app that the playlist has failed to load/save/expand.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		// EXTRA_STATUS comes from this.status, so callers must call setStatus with the failure
		// state first.
		Intent intent = new Intent();
		intent.setAction(Audio142428_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Audio142428_PlaylistManager.BROADCAST_CATEGORY);
		intent.putExtra(Audio142428_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (fileName != null) {
			intent.putExtra(Audio142428_PlaylistManager.EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(Audio142428_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		// These checks read the stored status, so they work from any context without binding to
		// the service.
		return Audio142428_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = Audio142428_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = Audio142428_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Create the broadcast manager as we use this to notify clients
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Cancel loading if it's running and we are not saving
		if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
			// onDestroy runs on the main thread while onHandleIntent may still be running on the
			// worker; the volatile fields make these writes visible there.
			fileStore.state = PlaylistLoader.LoadState.CANCELLED;
		}
		// Cancel expanding if it's running
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		// Really destroy
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// How stale a saved file is allowed to be before it is considered expired
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						Audio142428_PlaylistManager.MAX_PLAYLIST_AGE_MILLISECS);
				// If there is anything wrong with the filename, then bail out
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					// maxAgeMillis defaults to one day (86400000 ms) when the extra is missing;
					// createLoadIntent passes 0 to accept any age.
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Did the loading get cancelled?
					if (cancelled
							|| (fileStore != null && fileStore.isCancelled() || (expander != null && expander.isCancelled()))) {
						// Cancellation is checked before the null result, so a cancelled load
						// reports BROADCAST_ERROR with CANCELLED_LOADING rather than NOT_LOADED.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					// Did the local load fail?
					if (playlist == null) {
						// A null playlist covers STALE, NOT_FOUND, ERROR_LOADING and a quiet
						// failure that leaves LOADING; EXTRA_STATUS tells them apart.
						Intent reply = new Intent();
						reply.setAction(Audio142428_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						reply.addCategory(Audio142428_PlaylistManager.BROADCAST_CATEGORY);
						reply.putExtra(Audio142428_PlaylistManager.EXTRA_STATUS, status.name());
						reply.putExtra(Audio142428_PlaylistManager.EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(reply);
					} else {
						// Loaded OK, so broadcast that the load has occurred
						if (playlist != null) {
							Intent reply = new Intent();
							reply.setAction(Audio142428_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							reply.addCategory(Audio142428_PlaylistManager.BROADCAST_CATEGORY);
							// The static playlist is replaced before the broadcast, so a receiver
							// reading getCurrentPlaylist gets this one.
							Audio142428_PlaylistManager.currentPlaylist = playlist;
							// Tell the receiver where this playlist came from
							reply.putExtra(Audio142428_PlaylistManager.EXTRA_FILENAME, fileName);
							reply.putExtra(Audio142428_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.playlistId);
							broadcastManager.sendBroadcast(reply);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The playlist to expand
				final Playlist unexpandedPlaylist = Audio142428_PlaylistManager.currentPlaylist;
				String playlistId = null;
				// save needs EXTRA_SAVE_AFTER_EXPANDING true and a non-empty filename. A null
				// filename passes that test and then ends in ERROR_SAVING inside savePlaylist.
				boolean save = false;
				Playlist expandedPlaylist = null;
				if (unexpandedPlaylist != null) {
					playlistId = unexpandedPlaylist.playlistId;
					// Playlist files and titles from application
					final int filesResId = intent.getIntExtra(Audio142428_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Audio142428_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descResId = intent.getIntExtra(Audio142428_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(Audio142428_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					// Name of the file to save the expanded playlist to
					final String fileName = intent.getStringExtra(Audio142428_PlaylistManager.EXTRA_FILENAME);
					// Only save if the filename isn't empty
					save = !"".equals(fileName)
							&& intent.getBooleanExtra(Audio142428_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					// Did the expanding get cancelled?
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.playlistId);
						return;
					} else {
						// Expand the playlist from the resource lists
						if (unexpandedPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								expander = new PlaylistExpander(unexpandedPlaylist.playlistId, unexpandedPlaylist.title);
								if (expander != null) {
									// Each ID must name a string array; getStringArray throws
									// Resources.NotFoundException for 0 or an unknown ID.
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descResId);
									final String[] types = resources.getStringArray(typesResId);
									expander.shuffleMode = unexpandedPlaylist.shuffleMode;
									expander.folder = unexpandedPlaylist.folder;
									expander.repeatMode = unexpandedPlaylist.repeatMode;
									expander.className = unexpandedPlaylist.className;
									expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
								}
							}
						}
					}
					// Did the expanding get cancelled?
					if (expander != null && expander.isCancelled()) {
						// This is checked again after expansion, since onStartCommand can cancel
						// the expander from the main thread while addTracks runs.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent reply = new Intent();
							reply.setAction(Audio142428_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							reply.addCategory(Audio142428_PlaylistManager.BROADCAST_CATEGORY);
							// Replaced before the broadcast, as in the load path, so receivers see
							// the expanded playlist.
							Audio142428_PlaylistManager.currentPlaylist = expandedPlaylist;
							reply.putExtra(Audio142428_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
							broadcastManager.sendBroadcast(reply);
						}
						// Save the expanded playlist if asked to
						if (save) {
							// Saving runs after the EXPANDED broadcast and moves the stored status
							// on to SAVING, then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no current playlist to expand, so playlistId is still null in the
					// error broadcast.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Save the current playlist to the given file
				final Playlist currentPlaylist = Audio142428_PlaylistManager.currentPlaylist;
				// The filename
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Cancel is handled here, on the main thread, because onHandleIntent runs queued intents
		// one at a time and would reach this one only after the running job ends.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Nothing shown clears this flag, so it stays set for any intents this instance
				// still handles.
				cancelled = true;
				if (fileStore != null) {
					fileStore.state = PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
