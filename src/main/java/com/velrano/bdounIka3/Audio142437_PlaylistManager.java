/*
 * Loads, expands and saves playlists on the IntentService worker thread, one request intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * action: LOAD reads a file through Playlist.PlaylistLoader and checks its age, EXPAND builds a
 * new playlist from the static currentPlaylist plus four string-array resources and can then save
 * it, and SAVE writes currentPlaylist to a file. Each step records a PlaylistStatus in a volatile
 * field and also commits it to SharedPreferences, so the static readStatus and is* helpers can
 * read progress from other components. CANCEL is handled on the main thread in onStartCommand,
 * which flags the loader, the expander and the cancelled field. The worker checks those flags
 * after loading or expanding.
 */
package com.velrano.bdounIka3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.velrano.bdounIka3.PlaylistStatus.*;

/**
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio142437_PlaylistManager extends IntentService {
	/**
	 * Request actions dispatched by onHandleIntent; CANCEL is acted on in onStartCommand instead.
	 */
	private static final String ACTION_LOAD = 	"com.velrano.bdounIka3.Audio142437.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.velrano.bdounIka3.Audio142437.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = 	"com.velrano.bdounIka3.Audio142437.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =	"com.velrano.bdounIka3.Audio142437.PlaylistManager.action.CANCEL";

	private static final String ACTION_BROADCAST_PREFIX ="com.velrano.bdounIka3.Audio142437.PlaylistManager.broadcast.";

	/**
	 * Result actions sent through LocalBroadcastManager, so only receivers in this process get
	 * them.
	 */
	static final String ACTION_BROADCAST_PLAYLIST_LOADED = 			ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = 		ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = 		ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String ACTION_BROADCAST_PLAYLIST_SAVED = 			ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String ACTION_BROADCAST_ERROR = 					ACTION_BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_FILENAME = 				"com.velrano.bdounIka3.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = 		"com.velrano.bdounIka3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = 			"com.velrano.bdounIka3.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 			"com.velrano.bdounIka3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 	"com.velrano.bdounIka3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 		"com.velrano.bdounIka3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 	"com.velrano.bdounIka3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_BROADCAST_STATUS = 		"com.velrano.bdounIka3.PlaylistManager.extra.STATUS";
	/**
	 * Holds the same string as EXTRA_FILENAME, so request and result intents carry the filename
	 * under one key.
	 */
	private static final String EXTRA_BROADCAST_FILENAME = 		"com.velrano.bdounIka3.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_BROADCAST_PLAYLIST_ID =	"com.velrano.bdounIka3.PlaylistManager.extra.PLAYLIST_ID";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Written only through setStatus, which also persists it; broadcastError sends its name to
	 * receivers.
	 */
	private volatile PlaylistStatus	status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand and onDestroy cancel these on the main thread while the
	 * worker uses them.
	 */
	private volatile Playlist.PlaylistLoader fileStore;	// used to save/load playlist to/from local file
	private volatile Playlist.PlaylistExpander expander;	// used to expand playlist

	/**
	 * Static, so a loaded or expanded playlist outlives this service instance and a later EXPAND
	 * or SAVE request can use it.
	 */
	private static Playlist currentPlaylist;

	public Audio142437_PlaylistManager() {
		super("Audio142437_PlaylistManager");
	}

	/**
	 * ACTION_* and ACTION_BROADCAST_* strings both begin with this prefix; the EXTRA_* keys do
	 * not.
	 */
	public static String getActionPrefix() {
		return "com.velrano.bdounIka3.Audio142437.PlaylistManager.";
	}
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise valueOf parses the name that
	 * setStatus wrote.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.velrano.bdounIka3.Audio142437.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
	 * gets the 86400000 ms (24 hour) default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio142437_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename );
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}

	/**
	 * commit() writes synchronously, so a readStatus on another thread sees the new value as soon
	 * as this returns.
	 */
	private void setStatus( PlaylistStatus s ) {
		status = s;
		SharedPreferences prefs = getSharedPreferences("com.velrano.bdounIka3.Audio142437.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
	}
	/* *
	 * Save playlist
	 **/
	private void savePlaylist(Playlist p, String filename) {
		// Missing playlist or empty filename fails at once with ERROR_SAVING and an error
		// broadcast.
		if ((p == null) || (filename == null) || ("".equals(filename))) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(SAVING);
		// Kept in fileStore, but while status is SAVING onDestroy does not cancel it.
		fileStore = new Playlist.PlaylistLoader(p);
		if (fileStore != null) {
			try {
				fileStore.save(this, filename);
				setStatus(SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_BROADCAST_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/* *
	 * Load playlist from disk
	 **/
	private Playlist loadPlaylist(String path, long maxAgeMillisecs) {
		Playlist playlist = null;
		fileStore = new Playlist.PlaylistLoader();
		if (fileStore != null) {
			long now, age = 0;
			try {
				// The time is taken before the load, so the age is measured from when loading
				// began.
				now = System.currentTimeMillis();
				fileStore.load(this, path);
				// When the loader reports it was cancelled or failed, playlist stays null and the
				// status stays as the caller set it (LOADING).
				if (!fileStore.isCancelled() && !fileStore.isFailed()) {
					age = (now - fileStore.timestamp);
					// With maxAge 86400000 and a file stamped 90000000 ms before now, age 90000000
					// exceeds it, so the result is STALE and null; a timestamp in the future (age
					// < 0) is also stale, and maxAge 0 skips this test.
					if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
						setStatus(STALE);
						return null;
					}
					playlist = fileStore.toPlaylist(this);
					setStatus(FRESH);
					// AudioService is told before onHandleIntent stores the playlist in
					// currentPlaylist and broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException subclass, so it must be caught first to
				// get NOT_FOUND instead of ERROR_LOADING.
				setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Sends the current status name, so callers set the specific error status first and receivers
	 * can tell the failures apart.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_BROADCAST_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_BROADCAST_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_BROADCAST_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * These read the persisted status rather than the field, so callers need no reference to the
	 * running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == LOADING || s == EXPANDING );
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == SAVING || s == EXPANDING );
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager, so it must exist before onHandleIntent runs; onCreate
		// runs first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a pending or running load is cancelled by setting
		// its state directly.
		if (status != SAVING) {
			if ((fileStore != null) &&
				(fileStore.isPending() || fileStore.isRunning())) {
				fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((expander != null) &&
			(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileStore != null) fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus( LOADING );
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Uses 24 hours when the extra is absent; createLoadIntent always supplies 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				if ((filename != null) && ( ! "".equals(filename))) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				} else {
					setStatus( ERROR_LOADING );
					broadcastError(filename, null);
					return;
				}

				// Cancellation wins over any result; the expander is checked too because fields
				// persist across intents handled by this instance.
				if ( cancelled || (fileStore != null && fileStore.isCancelled())  || ((expander != null) && expander.isCancelled())) {
					setStatus( CANCELLED_LOADING );
					broadcastError(filename, null);
				} else if (playlist == null) {
					// Carries the status that loadPlaylist left, for example STALE, NOT_FOUND,
					// ERROR_LOADING or LOADING.
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_BROADCAST_STATUS, status.name());
					broadcast.putExtra(EXTRA_BROADCAST_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				} else if (playlist != null) {
					// notify receipt of playlist
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only after a successful load.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_BROADCAST_FILENAME, filename);
					broadcast.putExtra(EXTRA_BROADCAST_PLAYLIST_ID, playlist.playlistId);
					broadcastManager.sendBroadcast(broadcast);
				}

			} else if (ACTION_EXPAND.equals(action)) {

				Playlist inputPlaylist = null;
				Playlist outputPlaylist = null;

				setStatus(EXPANDING);
				// Depends on an earlier load or setCurrentPlaylist; if none has happened, the
				// request ends with ERROR_EXPANDING.
				inputPlaylist = currentPlaylist;
				String inputPlaylistId = "";

				if (inputPlaylist != null) {
					inputPlaylistId = inputPlaylist.playlistId;
					// Defaults to 0 when absent, so the caller must supply all four resource ids
					// for getStringArray below.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.playlistId);
						return;
					} else {
						if ((inputPlaylist != null) && ((null != getResources()))) {
							// The new expander keeps the input's id, title, folder and play modes,
							// so only the track list changes.
							expander = new Playlist.PlaylistExpander(inputPlaylist.playlistId, inputPlaylist.title);
							if (expander != null) {
								String[] files = getResources().getStringArray(filesResId);
								String[] titles = getResources().getStringArray(titlesResId);
								String[] descriptions = getResources().getStringArray(descriptionsResId);
								String[] trackTypes = getResources().getStringArray(trackTypesResId);

								expander.folder = inputPlaylist.folder;
								expander.shuffleMode = inputPlaylist.shuffleMode;
								expander.repeatMode = inputPlaylist.repeatMode;
								expander.className = inputPlaylist.className;
								// The four arrays are passed together to addTracks, which receives
								// files, titles, descriptions and track types in that order.
								outputPlaylist = expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// Picks up a cancel that onStartCommand or onDestroy issued while the tracks
					// were being built.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylistId);
						return;
					}
					if (outputPlaylist != null) {
						setStatus(EXPANDED);
						AudioService.onPlaylistExpanded(outputPlaylist);
						if (outputPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// From here a SAVE request writes the expanded playlist rather than
							// the loaded one.
							currentPlaylist = outputPlaylist;
							broadcast.putExtra(EXTRA_BROADCAST_PLAYLIST_ID, outputPlaylist.playlistId);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Runs after the EXPANDED broadcast, so receivers see EXPANDED before
						// SAVED or an error.
						if (saveAfterExpanding) {        // save to disk so it can be loaded later
							savePlaylist(outputPlaylist, filename);
						}
					} else {
						setStatus(ERROR_EXPANDING);
						broadcastError(null, inputPlaylistId);
					}

				} else {
					// inputPlaylist was null = some error
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {

				// savePlaylist sets SAVING again, or ERROR_SAVING if it has no playlist or
				// filename.
				setStatus(SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if ( ACTION_CANCEL.equals(action) ) {
				// cancellation is handled in onStartCommand
			}
		}
	}

}
