/*
 * Shows one fixed audio playlist as a list with transport controls, and drives playback through a
 * bound AudioService, mostly by sending it action intents. onCreate either builds the playlist at
 * once from resource arrays, or asks Audio142428_PlaylistManager to load or expand it from a JSON
 * file; that answer comes back as a local broadcast to PlaylistManagerReceiver, which adopts the
 * list and hands it to the service. onStart binds the playback and cache services and registers
 * three local receivers, and onStop undoes each of these. Playback broadcasts update the seek bar,
 * title and buttons only while the service holds a playlist matching this one, as
 * isPlayingThisPlaylist decides. Shuffle and repeat modes live in shared preferences and are
 * mirrored into both the local and the service's playlist.
 */
package com.velrano.bdounIka3;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every control button and as the adapter's track-click and
 * context-menu listener; refreshList creates the adapter with this activity passed three times.
 */
public class Audio142428 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackContextMenuListener {
	private static boolean keepSearchData = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it with the key
	 * material.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * -1 until onCreate resolves the app-name string resource; the share paths pass it to
	 * AppInfo.getAppName for their fallback text.
	 */
	int appNameRes = -1;
	private Playlist playlist;
	/**
	 * Request code (1 to 3) and track index of a ringtone request, kept across the permission
	 * dialog or the write-settings screen. -1 in either means nothing is pending, and each outcome
	 * path resets both to -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;
	/**
	 * Set by playbackConnection once bound and cleared in onDestroy. Methods test it for null
	 * before use, since clicks and broadcasts can arrive before binding completes.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private Audio142428.PlaylistManagerReceiver playlistReceiver;
	private Audio142428.SetRingtoneReceiver ringtoneReceiver;
	private Audio142428.CacheSyncTask cacheSyncTask;
	private CacheServiceHandle cacheController;
	private Toast toast = null;
	private int activeColor;
	private int inactiveColor;
	/**
	 * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
	 * serviceBinding marks a bind request already sent, which stops onStart from binding twice;
	 * only onStop clears it.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	private int toolbarColor;
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean shareOption;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Phase of the paused-time blink: the runnable shows the label when true, hides it when false,
	 * then flips the flag.
	 */
	private boolean blinkVisible;
	/**
	 * Created with the activity, so runnables posted to it run on the activity's thread; the
	 * info-lookup callbacks use it to reach the UI.
	 */
	private final Handler handler;
	/**
	 * Last title set through setTitleText. It is saved as StatusText and compared with the
	 * no_track string to decide whether the service's text may replace it.
	 */
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private Runnable progressUpdater;
	private View infoView;
	/**
	 * Contents of the track-info dialog (id 2), filled by fillStreamInfo or by the metadata
	 * callback. All are saved across re-creation so the dialog can be rebuilt; infoScrollY is the
	 * description's scroll offset.
	 */
	int infoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * True while the info dialog counts as shown. When restored in onCreate, it also makes the
	 * playlist load ask for a maximum age of 0.
	 */
	boolean showingTrackInfo;
	private PlayerType playbackType;
	/**
	 * Item whose info lookup is running; non-null means dialog 3 is up. It is saved as a
	 * Parcelable so the lookup can start again after re-creation.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup task; cancelled by the progress dialog's cancel listener and in
	 * onDestroy.
	 */
	TrackInfoLoader infoTask;
	private int lastRotation;
	/**
	 * URI that isNewUri treats as not new, so that live stream is shown without an online stats
	 * fetch; it persists under the key LastBad7Html.
	 */
	volatile String lastBadUri;
	private boolean playlistExpandable;
	/**
	 * pendingAutoPlay asks for track 0 on a fresh launch not opened from the notification.
	 * autoPlayTrack holds the AutoPlayTrack extra, with -1 meaning none.
	 */
	private boolean pendingAutoPlay;
	private int autoPlayTrack;
	/**
	 * Set when the platform asks to retain state across a configuration change, and cleared again
	 * in onPause.
	 */
	private boolean configRetained;
	/**
	 * Codes 1 to 3 serve three roles at once: pendingRingtoneType values, permission request
	 * codes, and the context-menu group ids 1 to 3 that onContextItemSelected matches. Changing
	 * one breaks the mapping in onRequestPermissionsResult and requestRingtoneSet.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Activity request code for the system write-settings screen, checked in onActivityResult and
	 * distinct from the ringtone codes.
	 */
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
	/**
	 * The refresh action item, kept only while refreshPending is true; expandRefresh and
	 * collapseRefresh animate it.
	 */
	private MenuItem refreshItem;
	/**
	 * progressPending records a spinner wanted before the options menu exists, which
	 * onCreateOptionsMenu then starts. refreshPending keeps the refresh item in the menu and is
	 * true for expandable playlists. Both survive re-creation.
	 */
	private boolean progressPending;
	private boolean refreshPending;
	private BlinkHandler blinkHandler;
	private ServiceConnection playbackConnection;
	private ServiceConnection cacheConnection;
	/**
	 * Local broadcasts from the playback, ringtone and playlist-manager services arrive through
	 * this manager. Receivers are registered in onStart and unregistered in onStop.
	 */
	private LocalBroadcastManager localBroadcast;

	/**
	 * Only sets defaults and builds listeners, because no views exist yet. Both colors get their
	 * real values from applyColors at the end of onCreate, and lastRotation and autoPlayTrack
	 * start at -1, meaning unset.
	 */
	public Audio142428() {
		this.activeColor = 0xDFFFFFFF;
		this.inactiveColor = 0xDFFFFFFF;
		this.ringtoneEnabled = true;
		this.notificationEnabled = true;
		this.alarmEnabled = true;
		this.shareEnabled = true;
		this.shareOption = true;
		this.blinkVisible = false;
		this.handler = new Handler();
		this.playbackType = PlayerType.STREAM;
		this.lastRotation = -1;
		this.autoPlayTrack = -1;
		// Playback binding. On connect it reconciles the two playlists: a matching non-empty
		// service list replaces the local one so both share one instance; an empty or missing one
		// receives the local list; a different non-empty one is left playing untouched.
		this.playbackConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				// The binder carries a reference to the service instance; audioService is tested
				// for null right after, before any use.
				Audio142428.this.audioService = (AudioService)((ServiceBinder)service).reference.get();
				Audio142428.this.serviceBound = true;
				Audio142428.this.refreshControls();
				// Resumes the blinking time label when reconnecting to a paused session of this
				// playlist.
				if (Audio142428.this.audioService != null && Audio142428.this.isPlayingThisPlaylist() && Audio142428.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio142428.this.blinkHandler != null) {
					Audio142428.this.blinkHandler.start();
				}
				if (Audio142428.this.playlist != null && Audio142428.this.audioService != null) {
					Playlist servicePlaylist = Audio142428.this.audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (Audio142428.this.playlist.matches(servicePlaylist)) {
							Audio142428.this.playlist = servicePlaylist;
							// Resets the service's start position and turns its auto-start off
							// before the autoplay decision below.
							Audio142428.this.audioService.startPosition = 0;
							Audio142428.this.audioService.setAutoStart(false);
							AudioListAdapter adapter = (AudioListAdapter)Audio142428.this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						// The service had nothing to play, so it adopts this screen's list without
						// starting playback.
						Audio142428.this.audioService.setPlaylist(Audio142428.this.playlist);
						Audio142428.this.audioService.startPosition = 0;
						Audio142428.this.audioService.setAutoStart(false);
					}

					// An explicit AutoPlayTrack from the launch intent wins over the plain
					// first-launch autoplay. Both flags are cleared so playback starts once per
					// launch, whichever of this callback or refreshList gets there first. As in
					// refreshList, autoplay never interrupts audio already running.
					boolean mayPlay = Audio142428.this.audioService.isStopped() || Audio142428.this.audioService.isPaused() && !Audio142428.this.isPlayingThisPlaylist();
					// For example, a launch with AutoPlayTrack 4 plays index 4 while the service
					// is stopped. If the service is playing this or another list, nothing starts,
					// but the request is still consumed.
					if (Audio142428.this.autoPlayTrack >= 0) {
						if (mayPlay) {
							Audio142428.this.playTrack(Audio142428.this.autoPlayTrack);
						}
						Audio142428.this.autoPlayTrack = -1;
						Audio142428.this.pendingAutoPlay = false;
					} else if (Audio142428.this.pendingAutoPlay) {
						if (mayPlay) {
							Audio142428.this.playTrack(0);
						}
						Audio142428.this.pendingAutoPlay = false;
					}
				}

				// The indicators follow the saved preferences rather than the service's list, and
				// are redrawn after every connect.
				Audio142428.this.updateShuffleIndicator(Audio142428.this.getShuffleMode());
				Audio142428.this.updateRepeatIndicator(Audio142428.this.getRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				// Only the flag is cleared; audioService keeps its last reference until onDestroy.
				Audio142428.this.serviceBound = false;
			}
		};
		// Cache binding. Menu actions use cacheService directly when it is set, and otherwise send
		// intents to AudioCacheService.
		this.cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				Audio142428.this.cacheService = (AudioCacheService)((ServiceBinder)service).reference.get();
				Audio142428.this.cacheBound = true;
				Audio142428.this.cacheService.mergeFile("audio_cache.dat");
				Audio142428.this.cacheService.setCurrent("Audio142428_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				Audio142428.this.cacheBound = false;
				Audio142428.this.cacheController = null;
			}
		};
		// Toggles the current-time label on and off while playback is paused
		this.blinkHandler = new BlinkHandler(new Runnable() {
			@Override
			public final void run() {
				if (Audio142428.this.currentTimeView != null) {
					if (Audio142428.this.blinkVisible) {
						Audio142428.this.currentTimeView.setVisibility(View.VISIBLE);
					} else {
						Audio142428.this.currentTimeView.setVisibility(View.INVISIBLE);
					}
					// INVISIBLE keeps the label's space, so the layout does not jump while
					// blinking.
					Audio142428.this.blinkVisible = !Audio142428.this.blinkVisible;
				}

			}
		});
		// Polls the service once a second while it plays. Each run copies the position into the
		// seek bar and label, and reposts itself only if still playing, so a pause or stop ends
		// the loop until refreshControls starts it again.
		this.progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (Audio142428.this.audioService != null && Audio142428.this.seekBar != null) {
					int position = Audio142428.this.audioService.getPosition();
					// -1 means the service has no position; the label then shows 0:00.
					if (position != -1) {
						Audio142428.this.seekBar.setProgress(position);
						Audio142428.this.setCurrentTime(TimeFormatter.format(position));
					} else {
						Audio142428.this.seekBar.setProgress(position);
						Audio142428.this.setCurrentTime("0:00");
					}

					if (Audio142428.this.audioService.isPlaying()) {
						Audio142428.this.seekBar.postDelayed(Audio142428.this.progressUpdater, 1000L);
					}

				}
			}
		};
	}

	/**
	 * Builds the share text for one item: the title, then any artist, album and year in
	 * parentheses joined by commas, then the URI for remote items, all wrapped in the listening_to
	 * string. For example, title Song, album LP and year 1999 give Song (LP, 1999). A missing
	 * title falls back to the bare URI; with neither, the format gets an empty argument.
	 */
	private String describeItem(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title = title + " (";
					if (hasArtist) {
						title = title + artist;
						if (hasAlbum) {
							title = title + ", " + album;
						}

						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasAlbum) {
						title = title + album;
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasYear) {
						title = title + year;
					}

					title = title + ")";
				}

				// Remote items also carry their URI, after a space.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title = title + " ";
					}

					title = title + item.uri;
				}

				text = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}

		return this.getString(R.string.listening_to, text);
	}

	/**
	 * Ignores negative positions and otherwise plays the tapped index.
	 */
	@Override
	public final void onTrackClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		this.playTrack(trackIndex);
		getEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Return from the system write-settings screen (code 50). The permission is read again rather
	 * than taken from resultCode. If it is now granted, the held request continues through
	 * requestRingtoneSet, which may still ask for storage permission; otherwise the pending
	 * request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
		if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
			if (this.canWriteSettings()) {
				if (this.pendingRingtoneType != -1 && this.pendingItemIndex != -1) {
					this.requestRingtoneSet(this.pendingRingtoneType, this.pendingItemIndex);
				}
			} else {
				this.pendingRingtoneType = -1;
				this.pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, returnedIntent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control bar. Play hands this playlist to the service and starts it at the list's
	 * current index; pause and stop only send actions. Previous and next go to the service when it
	 * holds this playlist, and otherwise just move the local cursor and redraw, so the highlighted
	 * row changes without sound.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;
					// Intents are addressed to the bound service's own class with its own action
					// strings, plus a PLAYER_TYPE extra of 0.
					Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int trackIndex = 0;
					if (this.playlist != null) {
						trackIndex = this.playlist.getCurrentIndex();
					}
					// With no playlist, the index sent stays 0.
					playIntent.putExtra("com.velrano.bdounIka3.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.velrano.bdounIka3.extra.PLAYER_TYPE", 0);
					this.startService(playIntent);
					getEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(stopIntent);
				}
			} else {
				Intent intent;
				if (id == R.id.prev) {
					if (this.isPlayingThisPlaylist()) {
						intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					} else if (this.playlist != null) {
						this.playlist.previous();
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				} else if (id == R.id.next) {
					if (this.isPlayingThisPlaylist()) {
						intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					} else if (this.playlist != null) {
						this.playlist.next(Playlist.TrackAdvance.MANUAL);
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				} else if (id == R.id.indicator_shuffle) {
					// Shuffle toggles between its two modes; setShuffleMode shows the message as a
					// toast.
					Playlist.ShuffleMode mode = this.getShuffleMode();
					if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
						this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
					} else {
						this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
					}
				} else if (id == R.id.indicator_repeat) {
					// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step
					// per press.
					Playlist.RepeatMode mode = this.getRepeatMode();
					switch(mode) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					default:
						break;
					}
				}
			}
		}

	}

	/**
	 * Builds the per-track menu. Group ids carry the action: Menu.FIRST, which is 1, for ringtone,
	 * then 2 for notification, 3 for alarm, 4 for share and 6 for info. Item ids carry the track
	 * index, which onContextItemSelected reads back. Info appears only when the item exists, and
	 * the ringtone entry also needs a device with telephony.
	 */
	@Override
	public final void onTrackContextMenu(ContextMenu menu, int trackIndex) {
		if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
			AudioItem item = this.playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(Menu.FIRST + 5, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneEnabled && this.hasPhoneService()) {
				menu.add(Menu.FIRST, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationEnabled) {
				menu.add(Menu.FIRST + 1, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmEnabled) {
				menu.add(Menu.FIRST + 2, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareEnabled) {
				menu.add(Menu.FIRST + 3, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}

	}

	/**
	 * Dispatches on group id, using the item id as the track index; -1 and unknown groups go to
	 * super. Groups 1 to 4 and 6 come from onTrackContextMenu. Groups 11 to 19 are cache and
	 * playback actions: play after download, download, cancel download, play, pause, stop, restart
	 * from zero, and delete the cached copy.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			Intent shareIntent = null;
			Intent intent;
			switch(item.getGroupId()) {
			case 1:
				if (this.ringtoneEnabled) {
					// Ringtone types need WRITE_SETTINGS first. Without it, the user is sent to
					// the settings screen and the request resumes in onActivityResult.
					if (this.canWriteSettings()) {
						this.requestRingtoneSet(REQUEST_SET_RINGTONE, position);
					} else {
						this.requestWriteSettings(REQUEST_SET_RINGTONE, position);
					}
				}
				break;
			case 2:
				if (this.notificationEnabled) {
					if (this.canWriteSettings()) {
						this.requestRingtoneSet(REQUEST_SET_NOTIFICATION_SOUND, position);
					} else {
						this.requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, position);
					}
				}
				break;
			case 3:
				if (this.alarmEnabled) {
					if (this.canWriteSettings()) {
						this.requestRingtoneSet(REQUEST_SET_ALARM_SOUND, position);
					} else {
						this.requestWriteSettings(REQUEST_SET_ALARM_SOUND, position);
					}
				}
				break;
			case 4:
				if (this.shareEnabled) {
					// Share starts an ACTION_SEND activity with plain text built by describeItem.
					AudioItem selectedItem = null;
					if (this.playlist != null) {
						selectedItem = this.playlist.getItem(position);
						if (selectedItem != null) {
							String desc = this.describeItem(selectedItem);
							if (desc.length() == 0) {
								desc = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameRes));
							}

							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", desc);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						this.startActivity(shareIntent);
					}
				}
				break;
			// Stores the item and shows the progress dialog; the lookup itself starts in
			// onPrepareDialog for id 3.
			case 6:
				if (this.playlist != null) {
					AudioItem selection = this.playlist.getItem(position);
					if (selection != null) {
						boolean isLive = selection.stream.isLive();
						this.trackInfoItem = selection;
						this.showDialog(3);
					}
				}
				break;
			default:
				switch(item.getGroupId()) {
				// Play after download. The service intent that will play this index is built with
				// the playlist id, manager prefix, optional title, and a PendingIntent that
				// reloads the playlist JSON. It is wrapped as a PendingIntent and handed to the
				// cache download as its autoplay action. Live or non-cacheable items are skipped.
				case 11:
					if (this.playlist != null) {
						AudioItem selectedItem = this.playlist.getItem(position);
						if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.stream.isLive()) {
							// Each PendingIntent takes its request code from IdGenerator.next.
							// With flags 0, the platform returns the existing PendingIntent for an
							// equal intent and code, so a reused code would hand the cache an
							// older play intent.
							int code = IdGenerator.next();
							String itemTitle = selectedItem.title;
							Intent playIntent = new Intent("com.velrano.bdounIka3.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.velrano.bdounIka3.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.velrano.bdounIka3.extra.PLAYER_TYPE", 0);
							if (this.playlist != null) {
								playIntent.putExtra("com.velrano.bdounIka3.extra.PLAYLIST_ID", this.playlist.playlistId);
							}

							playIntent.putExtra("com.velrano.bdounIka3.extra.PLAYLIST_MANAGER_PREFIX", Audio142428_PlaylistManager.getActionPrefix());
							if (itemTitle != null && !itemTitle.isEmpty()) {
								playIntent.putExtra("com.velrano.bdounIka3.extra.TITLE", itemTitle);
							}

							Intent loadIntent = Audio142428_PlaylistManager.createLoadIntent(this, "Audio142428_playlist.json");
							playIntent.putExtra("com.velrano.bdounIka3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, code, playIntent, 0);
							if (pendingIntent != null) {
								// Uses the bound cache service directly; otherwise the same
								// request goes to AudioCacheService as a DOWNLOAD intent with the
								// autoplay extras.
								if (this.cacheService != null) {
									this.cacheService.download(selectedItem.uri, false, true, pendingIntent);
								} else {
									Intent downloadIntent = new Intent("com.velrano.bdounIka3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.velrano.bdounIka3.extra.FROM_URI", selectedItem.uri);
									downloadIntent.putExtra("com.velrano.bdounIka3.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.velrano.bdounIka3.extra.AUTOPLAY_INTENT", pendingIntent);
									this.startService(downloadIntent);
								}
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}

							getEventName();
							this.getActivityTitleForAnalytics();
						}
					}
					break;
				// Plain download: queued on the bound cache, or sent as a DOWNLOAD intent with
				// AUTOPLAY false.
				case 12:
					if (this.playlist != null) {
						AudioItem selectedItem = this.playlist.getItem(position);
						if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.stream.isLive()) {
							if (this.cacheService != null) {
								this.cacheService.enqueueDownload(selectedItem.uri);
							} else {
								intent = new Intent("com.velrano.bdounIka3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.velrano.bdounIka3.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.velrano.bdounIka3.extra.AUTOPLAY", false);
								this.startService(intent);
							}
						}
					}
					break;
				// Cancelling needs the bound cache; without it nothing happens.
				case 13:
					if (this.playlist != null && this.cacheService != null) {
						AudioItem selectedItem = this.playlist.getItem(position);
						if (selectedItem != null) {
							this.cacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					this.playTrack(position);
					getEventName();
					this.getActivityTitleForAnalytics();
					break;
				// Pause and stop act only when the service holds this playlist and this index is
				// its current track, so a menu on another row never interrupts playback.
				case 16:
					if (this.audioService != null && this.playlist != null) {
						boolean needPause = false;
						boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
						if (samePlaylist && this.playlist.isCurrentIndex(position)) {
							needPause = true;
						}

						if (needPause) {
							this.audioService.startPosition = 0;
							this.audioService.setAutoStart(false);
							intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
							this.startService(intent);
						}
					}
					break;
				case 17:
					if (this.audioService != null && this.playlist != null) {
						boolean needStop = false;
						boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
						if (samePlaylist && this.playlist.isCurrentIndex(position)) {
							needStop = true;
						}

						if (needStop) {
							this.audioService.startPosition = 0;
							this.audioService.setAutoStart(false);
							intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
							this.startService(intent);
						}
					}
					break;
				// Restart from zero. The current track is sought to 0 and its cached progress
				// reset. Another track only has its cached progress reset, which needs the cache.
				// Rows are redrawn whenever something changed.
				case 18:
					if (this.audioService != null && this.playlist != null) {
						boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
						boolean needRefresh;
						if (samePlaylist && this.playlist.isCurrentIndex(position)) {
							this.audioService.startPosition = 0;
							this.audioService.setAutoStart(false);
							this.audioService.seekTo(0);
							if (this.cacheService != null) {
								this.cacheService.setProgress(this.playlist.getUri(position), 0);
							}

							needRefresh = true;
						} else if (this.cacheService != null) {
							this.cacheService.setProgress(this.playlist.getUri(position), 0);
							needRefresh = true;
						} else {
							needRefresh = false;
						}

						if (needRefresh) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached copy through the bound cache or with a DELETE intent.
				case 19:
					if (this.playlist != null) {
						AudioItem selectedItem = this.playlist.getItem(position);
						if (selectedItem != null) {
							if (this.cacheService != null) {
								this.cacheService.deleteCached(selectedItem.uri);
							} else {
								Intent delIntent = new Intent("com.velrano.bdounIka3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								delIntent.putExtra("com.velrano.bdounIka3.extra.FROM_URI", selectedItem.uri);
								this.startService(delIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
				}
			}

			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Sets up controls and list, restores saved dialog and playlist state, then picks how the
	 * playlist arrives. The service is not bound here; onStart does that, and later
	 * onServiceConnected or the playlist receiver joins the two lists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcast = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio142428_activity_title);
		ViewStub controlStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated layout keep its own id instead of taking the stub's.
			controlStub.setInflatedId(View.NO_ID);
			View controls = controlStub.inflate();
			if (controls == null) {
				controlStub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton miscButton = (ImageButton)this.findViewById(R.id.prev);
		if (miscButton != null) {
			miscButton.setOnClickListener(this);
		}

		miscButton = (ImageButton)this.findViewById(R.id.next);
		if (miscButton != null) {
			miscButton.setOnClickListener(this);
		}

		miscButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (miscButton != null) {
			miscButton.setOnClickListener(this);
		}

		miscButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (miscButton != null) {
			miscButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		// The list's own size does not depend on its contents, which lets RecyclerView skip a
		// layout pass on adapter changes.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// Resolved once; -1 means not yet looked up.
		if (this.appNameRes == -1) {
			this.appNameRes = AppInfo.getAppNameRes(this);
		}

		boolean showDialog = false;
		boolean gettingTrackInfo = false;
		// The dialog flag, pending lookup item, dialog texts, title and refresh flags come back
		// under the same keys that onSaveInstanceState writes.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showDialog = this.showingTrackInfo;
			this.lastBadUri = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.trackInfoItem != null) {
				gettingTrackInfo = true;
			}

			this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.infoYear = savedInstanceState.getString("TrackInfoYear");
			this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTitleText(this.statusText);
			}

			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = this.getIntent();
		if (intent != null) {
			// The launch intent's track plays on a fresh start only, not when the screen is re-created.
			this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		this.pendingAutoPlay = savedInstanceState == null && !fromNotification;
		// When the playlist manager is idle, Playlist.isExpandable decides the source. Expandable
		// playlists load asynchronously from the JSON file, and the result arrives in
		// PlaylistManagerReceiver. Others are built synchronously from the resource arrays.
		if (!Audio142428_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio142428_track_types, R.array.Audio142428_track_files);
			if (this.playlistExpandable) {
				this.refreshPending = true;
				// 86,400,000 ms is 24 hours. With a restored info dialog or a pending lookup, the
				// load asks for a maximum age of 0 instead.
				long maxAgeMillisecs = showDialog || gettingTrackInfo ? 0L : 86400000L;
				this.requestLoad(maxAgeMillisecs);
			} else {
				// Non-expandable lists are built from the parallel resource arrays of files,
				// titles, descriptions and types under a fixed path, with the saved shuffle and
				// repeat modes, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio142428/playlist_605138_503402_142428";
				expander = expander.addTracks(this, R.array.Audio142428_track_files, R.array.Audio142428_track_titles, R.array.Audio142428_track_descriptions, R.array.Audio142428_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = this.getShuffleMode();
				expander.repeatMode = this.getRepeatMode();
				expander.className = this.getClass().getName();
				this.playlist = expander.build();
				this.refreshList();
			}
		} else {
			// The manager is already busy, so its result will arrive as a broadcast; a fresh start
			// only recomputes expandability.
			if (savedInstanceState == null) {
				this.refreshPending = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio142428_track_types, R.array.Audio142428_track_files);
			}

			// The menu does not exist yet, so expandRefresh only sets progressPending for
			// onCreateOptionsMenu to act on.
			if (Audio142428_PlaylistManager.isExpanding(this)) {
				this.expandRefresh();
			}
		}

		// Hardware volume keys control the music stream while this screen is shown.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}

		// -1 asks applyColors to derive colors from the toolbar theme; onToolbarSwatchReady
		// repeats this with the sampled text color.
		this.applyColors(-1);
	}

	/**
	 * Managed dialogs: id 2 shows track info, and id 3 is the progress dialog while info is
	 * fetched. onPrepareDialog fills or starts them each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		case 2:
			this.infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true).setView(this.infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialogInterface, int which) {
					// Closing clears showingTrackInfo, so the saved state and onPrepareDialog stop
					// treating the dialog as shown.
					Audio142428.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					Audio142428.this.showingTrackInfo = false;
				}
			}).create();
		case 3:
			ProgressDialog d = new ProgressDialog(this);
			d.setMessage(this.getString(R.string.getting_track_info));
			d.setIndeterminate(true);
			// Cancelling the progress dialog stops the lookup and removes dialog 3, so the next
			// showDialog(3) builds a fresh one.
			d.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (Audio142428.this.infoTask != null) {
						Audio142428.this.infoTask.cancel(true);
						Audio142428.this.infoTask = null;
						Audio142428.this.trackInfoItem = null;
						Audio142428.this.removeDialog(3);
					}

				}
			});
			return d;
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Share is pinned to the action bar when shareOption is set. The refresh item exists only for
	 * expandable playlists, and a spinner requested before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareOption) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.refreshPending) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.progressPending) {
				this.expandRefresh();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info lookup and drops the service reference; unbinding already happened in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}

		this.trackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Share prefers the service's now-playing text, ignoring the no_track placeholder, and appends
	 * the URI of a remote current item. Without a prepared service it describes the local current
	 * item, and if the text is still empty it uses the app name. Refresh saves the scroll position
	 * and re-expands the playlist from its sources.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
		case R.id.share:
			String text = "";
			if (this.audioService != null && this.audioService.isPrepared()) {
				String mediaTitle = this.audioService.getNowPlayingText();
				if (mediaTitle != null && mediaTitle.length() > 0 && !mediaTitle.equals(this.getString(R.string.no_track))) {
					text = this.getString(R.string.listening_to, mediaTitle);
				}

				AudioItem nowPlaying = this.audioService.getCurrentItem();
				if (nowPlaying != null && nowPlaying.isRemote()) {
					if (text.length() > 0) {
						text = text + " ";
					}

					text = text + nowPlaying.uri;
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				text = this.describeItem(this.playlist.getCurrentItem());
			}

			if (text.length() == 0) {
				text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameRes));
			}

			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", text);
			this.startActivity(intent);
			handled = true;
			break;
		case R.id.stop:
			if (this.audioService != null) {
				Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				this.startService(serviceIntent);
			}

			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			this.saveListIndex();
			this.expandPlaylist();
			getEventName();
			this.getActivityTitleForAnalytics();
			handled = true;
			break;
		// Shuffle items leave handled false, so super.onOptionsItemSelected still sees them and
		// decides the return value.
		case R.id.shuffle_mode_off:
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		// Repeat items count as handled only when a playlist exists.
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		default:
			break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}

			return false;
		} else {
			return true;
		}
	}

	/**
	 * Each time the screen leaves the foreground, saves the scroll position and playback snapshot
	 * and clears configRetained.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.saveListIndex();
		this.configRetained = false;
	}

	/**
	 * For dialog 2, each section (artist, album, year, stream stats, description) shows its
	 * heading, rule and text only when its string is non-empty, and is set to GONE otherwise, so a
	 * reused dialog never keeps stale sections.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.infoView != null) {
				TextView textView = (TextView)this.infoView.findViewById(R.id.title_text);
				if (textView != null) {
					String text = this.infoTitle;
					// An empty title shows the track_has_no_title string.
					if (text == null || text.length() <= 0) {
						text = this.getString(R.string.track_has_no_title);
					}

					textView.setText(text);
				}

				View heading = this.infoView.findViewById(R.id.artist_heading);
				View line = this.infoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)this.infoView.findViewById(R.id.artist_text);
				if (this.infoArtist != null && this.infoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(this.infoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				heading = this.infoView.findViewById(R.id.album_heading);
				line = this.infoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)this.infoView.findViewById(R.id.album_text);
				if (this.infoAlbum != null && this.infoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(this.infoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				heading = this.infoView.findViewById(R.id.year_heading);
				line = this.infoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)this.infoView.findViewById(R.id.year_text);
				if (this.infoYear != null && this.infoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(this.infoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				heading = this.infoView.findViewById(R.id.shoutcast_heading);
				line = this.infoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)this.infoView.findViewById(R.id.shoutcast_text);
				if (this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(this.infoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				heading = this.infoView.findViewById(R.id.description_heading);
				line = this.infoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)this.infoView.findViewById(R.id.description_text);
				if (this.infoDescription != null && this.infoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(this.infoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView sv = (ScrollView)this.infoView.findViewById(R.id.scrollview);
						if (sv != null) {
							// Posted so the scroll runs after the dialog lays out, restoring the
							// offset saved in onSaveInstanceState.
							sv.post(new Runnable() {
								@Override
								public final void run() {
									sv.scrollTo(0, Audio142428.this.infoScrollY);
								}
							});
						}

						return;
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}

				return;
			}
		} else if (id == 3) {
			// Starts the lookup the progress dialog stands for. Live streams fetch listener stats
			// online only when the URI differs from lastBadUri, and otherwise show the entry without
			// stats. Other items read tag metadata from an asset or a file.
			final AudioItem mediaItem = this.trackInfoItem;
			if (mediaItem != null) {
				if (mediaItem.stream.isLive()) {
					if (this.isNewUri(mediaItem.uri)) {
						this.trackInfoItem = mediaItem;
						OnlineInfoTask.Listener statsListener = new OnlineInfoTask.Listener() {
							@Override
							public void onStatsLoaded(ShoutcastInfo stats) {
								Audio142428.this.showStreamInfo(mediaItem, stats);
							}
						};
						OnlineInfoTask onlineTask = new OnlineInfoTask(statsListener);
						this.infoTask = onlineTask;
						// The online task gets the stream URI, and its listener passes the stats
						// to showStreamInfo.
						onlineTask.execute(new String[]{mediaItem.uri});
						return;
					}

					// The URI equals lastBadUri, so the dialog opens with the empty sentinel and
					// no stats section.
					this.showStreamInfo(mediaItem, ShoutcastInfo.empty());
					return;
				}

				this.trackInfoItem = mediaItem;
				InfoListener metadataListener = new InfoListener() {
					@Override
					public void onTrackInfo(final TrackInfo metadata) {
						// Posting through handler runs all dialog changes on the activity's
						// thread, whichever thread the task calls back on.
						if (Audio142428.this.handler != null) {
							Audio142428.this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Audio142428.this.removeDialog(3);
									Audio142428.this.infoTask = null;
									Audio142428.this.trackInfoItem = null;
									Audio142428.this.infoTitle = mediaItem.title;
									if (metadata != null) {
										Audio142428.this.infoAlbum = metadata.album;
										Audio142428.this.infoArtist = metadata.artist;
										Audio142428.this.infoYear = metadata.year;
										Audio142428.this.infoShoutcast = "";
										// A comment tag in the file wins over the playlist
										// description, and the stream section is always empty for
										// files.
										Audio142428.this.infoDescription = metadata.comment != null ? metadata.comment : mediaItem.description;
									} else {
										Audio142428.this.infoAlbum = "";
										Audio142428.this.infoArtist = "";
										Audio142428.this.infoYear = "";
										Audio142428.this.infoShoutcast = "";
										Audio142428.this.infoDescription = mediaItem.description;
									}

									Audio142428.this.infoScrollY = 0;
									Audio142428.this.showingTrackInfo = true;
									Audio142428.this.showDialog(2);
								}
							});
						}
					}
				};
				if (mediaItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
					this.infoTask = assetTask;

					try {
						String path = mediaItem.uri;
						String folder = this.playlist.folder;
						// Assets live under the playlist's folder when it has one: folder music
						// and uri a.mp3 open music/a.mp3.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
						assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						this.infoTask = null;
						this.trackInfoItem = null;
						if (this.handler != null) {
							this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Audio142428.this.removeDialog(3);
								}
							});
						}

						return;
					}
				}

				FileInfoTask fileTask = new FileInfoTask(metadataListener);
				this.infoTask = fileTask;
				fileTask.execute(new String[]{mediaItem.uri});
				return;
			}

			// With no item to look up, dialog 3 is removed at once.
			if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio142428.this.removeDialog(3);
					}
				});
			}
		}

	}

	/**
	 * Checks the radio items matching the saved shuffle and repeat modes in their submenus; any
	 * repeat mode other than ONE_TRACK or ALL_TRACKS checks the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu shuffleMenu = menuItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode mode = this.getShuffleMode();
				MenuItem modeItem = shuffleMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu repeatMenu = menuItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode mode = this.getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch(mode) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				MenuItem modeItem = repeatMenu.findItem(itemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the pending type from requestRingtoneSet, mapped here to the
	 * RingtoneManager type. Only a first result of PERMISSION_GRANTED proceeds. Pending state is
	 * cleared on every path, including codes handed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean granted;
		switch(requestCode) {
		case REQUEST_SET_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				granted = true;
			} else {
				granted = false;
			}

			if (granted) {
				this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_SET_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				granted = true;
			} else {
				granted = false;
			}

			if (granted) {
				this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_SET_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				granted = true;
			} else {
				granted = false;
			}

			if (granted) {
				this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		this.pendingRingtoneType = -1;
		this.pendingItemIndex = -1;
	}

	/**
	 * Coming back to a stopped screen with an expandable list re-reads the manager's stored
	 * status. EXPANDED expands again, SAVED reloads with a one-day maximum age, and other statuses
	 * do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio142428_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillisecs = 86400000L;
				this.requestLoad(maxAgeMillisecs);
			}
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Records that the activity is being kept for a configuration change; onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves everything onCreate reads back. The description's scroll offset is read from the live
	 * dialog and saved only while the dialog is shown; otherwise the restore defaults it to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}

		outState.putString("LastBad7Html", this.lastBadUri);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.infoView != null) {
			View sv = this.infoView.findViewById(R.id.scrollview);
			if (sv != null) {
				this.infoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", this.infoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.infoTitle);
		outState.putString("TrackInfoAlbum", this.infoAlbum);
		outState.putString("TrackInfoArtist", this.infoArtist);
		outState.putString("TrackInfoYear", this.infoYear);
		outState.putString("TrackInfoShoutcast", this.infoShoutcast);
		outState.putString("TrackInfoDescription", this.infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
		outState.putBoolean("NeedRefreshAction", this.refreshPending);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * serviceBinding stops a second bind while the first is still pending. BIND_AUTO_CREATE
	 * creates the service if needed.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The player type is re-read from preferences on each start.
		this.playbackType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent playIntent = new Intent("com.velrano.bdounIka3.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.velrano.bdounIka3.extra.PLAYER_TYPE", 0);
			this.bindService(playIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start and unbound in onStop.
		this.bindService(new Intent("com.velrano.bdounIka3.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is created and registered only if absent, and onStop unregisters and nulls
		// it, so a start and stop pair registers each once.
		if (this.audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.velrano.bdounIka3.broadcast.STATE_CHANGED");
			filter.addAction("com.velrano.bdounIka3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.velrano.bdounIka3.broadcast.POSITION_CHANGED");
			filter.addAction("com.velrano.bdounIka3.broadcast.TRACK_CHANGED");
			filter.addAction("com.velrano.bdounIka3.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.localBroadcast.registerReceiver(this.audioReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.velrano.bdounIka3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.velrano.bdounIka3.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcast.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.velrano.bdounIka3.Audio142428.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.velrano.bdounIka3.Audio142428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.velrano.bdounIka3.Audio142428.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.velrano.bdounIka3.Audio142428.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.velrano.bdounIka3.Audio142428.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.localBroadcast.registerReceiver(this.playlistReceiver, filter);
			}
		}

		// Redraws the controls from whatever the service reports now, or resets them if not yet
		// bound; onServiceConnected repeats this once bound.
		this.refreshControls();
	}

	/**
	 * Mirror of onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding it, cancels the cache sync, unbinds, and unregisters the receivers. It also
	 * forgets the cached title and seek bar views, so refreshControls looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Audio142428_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Either flag means bindService was called, so unbindService is needed.
		if (this.serviceBound || this.serviceBinding) {
			this.unbindService(this.playbackConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		this.unbindService(this.cacheConnection);

		if (this.audioReceiver != null) {
			this.localBroadcast.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.localBroadcast.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.localBroadcast.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		this.titleView = null;
		this.seekBar = null;
		this.collapseRefresh();
	}

	/**
	 * -1 means no sampled color: the control bar keeps its background, but the text colors are
	 * still applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int sampledColor, int toolbarTextColor) {
		if (sampledColor != -1) {
			this.toolbarColor = sampledColor;
			LinearLayout buttons = (LinearLayout)this.findViewById(R.id.music_controls);
			if (buttons != null) {
				buttons.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyColors(toolbarTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Stores the pending request, then needs WRITE_EXTERNAL_STORAGE. Without it, a rationale
	 * dialog comes first when the platform suggests one, otherwise the system prompt appears
	 * directly; the type is the request code so onRequestPermissionsResult can resume. With the
	 * permission, the sound is set at once and the pending state cleared.
	 */
	private void requestRingtoneSet(int type, int itemIndex) {
		this.pendingRingtoneType = type;
		this.pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			String message;
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				message = this.getString(R.string.file_save_permission_request);
				this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The permission request code is the pending type, which
							// onRequestPermissionsResult maps back. -1 is the positive button;
							// anything else drops the request.
							ActivityCompat.requestPermissions(Audio142428.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio142428.this.pendingRingtoneType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							Audio142428.this.pendingRingtoneType = -1;
							Audio142428.this.pendingItemIndex = -1;
						}

					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio142428.this.pendingRingtoneType = -1;
						Audio142428.this.pendingItemIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			}
		} else {
			switch(type) {
			case REQUEST_SET_RINGTONE:
				this.setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				this.setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM_SOUND:
				this.setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
			}

			this.pendingRingtoneType = -1;
			this.pendingItemIndex = -1;
		}

	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; dismissing
	 * with back goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		(new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the pending request and asks whether to open the system screen that grants
	 * WRITE_SETTINGS to this package. OK launches it for result code 50; any other outcome clears
	 * the request.
	 */
	private void requestWriteSettings(int type, int itemIndex) {
		this.pendingRingtoneType = type;
		this.pendingItemIndex = itemIndex;
		String message = this.getString(R.string.write_settings_permission_request);
		this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				Intent intent;
				switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
					intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.velrano.bdounIka3"));
					Audio142428.this.startActivityForResult(intent, Audio142428.REQUEST_MANAGE_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					Audio142428.this.pendingRingtoneType = -1;
					Audio142428.this.pendingItemIndex = -1;
				}

			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio142428.this.pendingRingtoneType = -1;
				Audio142428.this.pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Before API level M (23), WRITE_SETTINGS is granted at install, so the runtime check applies
	 * only from M on.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Checks before handing off: external storage mounted, a playlist with a valid item, not a
	 * live stream, and for ringtones a device with telephony. The item, the playlist folder and
	 * the RingtoneManager type go to SetRingtoneService; each failed check shows a toast instead.
	 */
	private void setRingtone(int itemIndex, int type) {
		// mounted is the value of Environment.MEDIA_MOUNTED.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(itemIndex)) {
					item = this.playlist.getItem(itemIndex);
				}

				if (item != null) {
					if (item.stream.isLive()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!this.hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.velrano.bdounIka3.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.velrano.bdounIka3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.velrano.bdounIka3.SetRingtoneService.RINGTONE_TYPE", type);
					this.startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch(type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return this.getString(resId);
	}

	/**
	 * Aligns a playlist with the service's before handing it over. If the service holds a
	 * different instance of a matching list, the local cursor moves to the service's current
	 * track; a non-matching list returns with nothing changed. The service's playback state is
	 * copied, and the local list becomes the service's.
	 */
	private void syncPlaylist(Playlist localList) {
		if (this.audioService != null && localList != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.resetCounters();
				if (!servicePlaylist.isIdenticalTo(this.playlist)) {
					if (!servicePlaylist.matches(localList)) {
						return;
					}

					int serviceIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if its item is the track actually
					// playing. Otherwise the current item is searched in the local list, first as
					// an item, then by URI. For example, a track at service index 3 found at local
					// index 5 moves the cursor to 5.
					if (serviceIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(serviceIndex), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							serviceIndex = localList.indexOfItem(currentItem);
							if (serviceIndex == -1) {
								serviceIndex = localList.indexOfUri(currentItem.uri);
							}
						} else {
							serviceIndex = -1;
						}
					}

					// An index that was not found (-1) leaves the local cursor where it was.
					if (localList.isValidIndex(serviceIndex)) {
						localList.setCurrentIndex(serviceIndex);
					}
				}

				localList.playbackState = this.audioService.getState();
			}

			this.audioService.setPlaylist(localList);
			this.audioService.startPosition = 0;
		}

	}

	/**
	 * Asks the playlist manager to load the JSON file with the given maximum age; the outcome
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void requestLoad(long maxAgeMillisecs) {
		Intent loadIntent = new Intent("com.velrano.bdounIka3.Audio142428.PlaylistManager.action.LOAD", null, this, Audio142428_PlaylistManager.class);
		loadIntent.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.FILENAME", "Audio142428_playlist.json");
		loadIntent.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		this.startService(loadIntent);
	}

	/**
	 * Fills the info fields for a live stream. ShoutcastInfo.empty() is a sentinel compared by
	 * identity, meaning no stats. A non-empty song title goes under the station title after a
	 * blank line, e.g. "Radio One" + sep + sep + "Song". Artist, album and year are blanked so
	 * their sections hide.
	 */
	private static void fillStreamInfo(Audio142428 audio, AudioItem item, ShoutcastInfo stats) {
		String shoutcastText;
		if (stats != null && stats != ShoutcastInfo.empty()) {
			String separator = System.getProperty("line.separator");
			audio.infoTitle = stats.getStreamTitle().length() > 0 ? item.title + separator + separator + stats.getStreamTitle() : item.title;
			// The stats block has five lines: online or offline, current and unique listeners,
			// peak, maximum, and bitrate.
			shoutcastText = new StringBuilder()
					.append(audio.getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
					.append(audio.getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)).append(separator)
					.append(audio.getString(R.string.metadata_peak_listeners, stats.peakListeners)).append(separator)
					.append(audio.getString(R.string.metadata_max_listeners, stats.maxListeners)).append(separator)
					.append(audio.getString(R.string.metadata_bitrate, stats.bitrate)).toString();
		} else {
			audio.infoTitle = item.title;
			shoutcastText = "";
		}

		audio.infoShoutcast = shoutcastText;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoDescription = item.description;
	}

	/**
	 * Clears the lookup state at once, then on the activity's thread swaps the progress dialog for
	 * the info dialog filled by fillStreamInfo.
	 */
	void showStreamInfo(final AudioItem item, final ShoutcastInfo stats) {
		this.infoTask = null;
		this.trackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio142428.this.removeDialog(3);
					Audio142428.fillStreamInfo(Audio142428.this, item, stats);
					Audio142428.this.infoScrollY = 0;
					Audio142428.this.showingTrackInfo = true;
					Audio142428.this.showDialog(2);
					Audio142428.this.isNewUri(item.uri);
				}
			});
		}
	}

	/**
	 * A toolbarTextColor of -1 derives the active color from the toolbar theme's primary color;
	 * otherwise the given color is used. The inactive color is derived from the primary and active
	 * colors. Buttons and time labels get the active color, while shuffle and repeat start
	 * inactive until their update methods recolor them.
	 */
	private void applyColors(int toolbarTextColor) {
		if (toolbarTextColor == -1) {
			int toolbarResId = ThemeUtils.findToolbarTheme(this, R.attr.toolbar_theme);
			if (toolbarResId != 0) {
				this.activeColor = ThemeUtils.getTextColorOn(ThemeUtils.getPrimaryColor(this, toolbarResId));
			}
		} else {
			this.activeColor = toolbarTextColor;
		}

		this.inactiveColor = this.activeColor;
		int toolbarResId = ThemeUtils.findToolbarTheme(this, R.attr.toolbar_theme);
		if (toolbarResId != 0) {
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getPrimaryColor(this, toolbarResId), this.activeColor);
		}

		ImageView imageButton = (ImageView)this.findViewById(R.id.play);
		if (imageButton != null) {
			imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageButton = (ImageView)this.findViewById(R.id.pause);
		if (imageButton != null) {
			imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}

		textView = (TextView)this.findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}

		imageButton = (ImageView)this.findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageButton = (ImageView)this.findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageButton = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageButton = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)this.findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}

	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the inactive color; SHUFFLE keeps the current icon and
	 * turns it active.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			switch(mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = this.inactiveColor;
				break;
			case SHUFFLE:
				color = this.activeColor;
				break;
			default:
				shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Applies the mode to the local list, shuffling it for SHUFFLE, then to the service's list,
	 * which is shuffled only when its order differs from the local one. The mode is stored under
	 * PLAYLIST_MODE, where getShuffleMode reads it back.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (this.playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// With no local list, the service's list is always shuffled.
				boolean needShuffle = this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true;
				if (needShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}

		this.updateShuffleIndicator(mode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously, so an immediate getShuffleMode sees the new value.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * OFF shows the plain repeat icon in the inactive color, ONE_TRACK shows the repeat-one icon
	 * active, and ALL_TRACKS shows the plain icon active.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;
			switch(mode) {
			case OFF:
				repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = this.inactiveColor;
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = this.activeColor;
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = this.activeColor;
				break;
			default:
				repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Sets the mode on the service and the local list, redraws the indicator, and stores the mode
	 * under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		this.updateRepeatIndicator(mode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * One Toast is reused, so rapid taps replace its text instead of queueing several toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}

	}

	/**
	 * Label views are looked up lazily and cached; onStop clears titleView so the next call finds
	 * the current view.
	 */
	private void setCurrentTime(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}

	}

	/**
	 * Also records the text in statusText, which is saved and compared with no_track elsewhere.
	 */
	private void setTitleText(String text) {
		this.statusText = text;
		if (this.titleView == null) {
			this.titleView = (TextView)this.findViewById(R.id.track_title);
		}

		if (this.titleView != null) {
			this.titleView.setText(text);
		}

	}

	/**
	 * The argument means "should show as playing". Pause shows only when the
	 * argument is true and the service is on this playlist; otherwise play shows.
	 */
	private void updatePlayPause(boolean playing) {
		boolean showPause = playing && this.isPlayingThisPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	private void setTotalTime(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}

	}

	/**
	 * Brings the control bar in line with the service. When the service holds this playlist, the
	 * seek bar is enabled. For a prepared player, its range, position, times and (if no real title
	 * is shown) the title are set, and the one-second updater starts while playing. Otherwise
	 * every control resets to 0:00, no_track and the play button, blinking stops, and rows are
	 * redrawn.
	 */
	private void refreshControls() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.isPrepared()) {
					// The bar's maximum is the duration, so progress values share the units of
					// getPosition.
					int max = this.audioService.getDuration();
					this.seekBar.setMax(max);
					if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTitleText(this.audioService.getNowPlayingText());
					}

					int seekPos = this.audioService.getPosition();
					String timeText;
					if (seekPos != -1) {
						this.seekBar.setProgress(seekPos);
						timeText = TimeFormatter.format(seekPos);
					} else {
						this.seekBar.setProgress(0);
						timeText = "0:00";
					}

					this.setCurrentTime(timeText);
					int duration = this.audioService.getDuration();
					if (duration != -1) {
						this.setTotalTime(TimeFormatter.format(duration));
					} else {
						this.setTotalTime("0:00");
					}

					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				// Only user drags seek, and only while this playlist is in the service; the label
				// follows the thumb either way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && Audio142428.this.audioService != null) {
							if (Audio142428.this.isPlayingThisPlaylist()) {
								Audio142428.this.audioService.seekTo(progress);
							}

							Audio142428.this.setCurrentTime(TimeFormatter.format(progress));
						}

					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				this.updatePlayPause(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPause(false);
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTitleText(this.getString(R.string.no_track));
				this.stopBlink();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * The playlist is placed in the manager's static slot before the SAVE intent starts the
	 * service; only the file name travels in the intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.velrano.bdounIka3.Audio142428.PlaylistManager.action.SAVE", null, this, Audio142428_PlaylistManager.class);
		intent.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.FILENAME", "Audio142428_playlist.json");
		Audio142428_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Shared preferences file for the shuffle and repeat modes. The scroll index and playback
	 * snapshot go instead to getPreferences, the activity's own file.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.velrano.bdounIka3.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF. The playlist and service fallbacks apply only if no
	 * preferences object is returned. A stored name that is not a RepeatMode makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}

		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same scheme for PLAYLIST_MODE, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}

		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Moves the local cursor, gives the playlist to the service, and sends a play action for that
	 * index. The adapter must return an item for the index, so an index outside the list plays
	 * nothing. titleView is dropped so the title is looked up afresh. If the binding was lost, the
	 * play intent also rebinds and onServiceConnected refreshes the controls; otherwise they
	 * refresh now.
	 */
	private void playTrack(int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}

		RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = ((AudioListAdapter)adapter).getItem(trackIndex);
		}

		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setAutoStart(false);
			Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			playIntent.putExtra("com.velrano.bdounIka3.extra.TRACK_INDEX", trackIndex);
			this.startService(playIntent);
			this.titleView = null;
			if (!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(playIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.refreshControls();
			}
		}

	}

	/**
	 * Creates the adapter on first use or gives it the current playlist, restores the scroll
	 * position saved by saveListIndex, and runs the one-shot autoplay if the service is already
	 * bound.
	 */
	private void refreshList() {
		if (this.recyclerView != null) {
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter == null) {
				adapter = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio142428);
				this.recyclerView.setAdapter(adapter);
			} else {
				AudioListAdapter audioAdapter = (AudioListAdapter)adapter;
				if (audioAdapter != null) {
					audioAdapter.setPlaylist(this.playlist);
				}
			}

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}

			if (this.playlist != null && this.audioService != null) {
				boolean isCurrent;
				if (this.autoPlayTrack >= 0) {
					isCurrent = this.playlist.matches(this.audioService.getPlaylist());
					// Same rule as in onServiceConnected: play only if stopped, or paused on
					// another list.
					if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
						this.playTrack(this.autoPlayTrack);
					}

					this.autoPlayTrack = -1;
					this.pendingAutoPlay = false;
				} else if (this.pendingAutoPlay) {
					isCurrent = this.playlist.matches(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
						this.playTrack(0);
					}

					this.pendingAutoPlay = false;
				}
			}

		}
	}

	/**
	 * Stops blinking and leaves the time label visible, whatever phase the blink ended on.
	 */
	private void stopBlink() {
		if (this.blinkHandler != null && this.currentTimeView != null) {
			this.blinkHandler.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Stores the first fully visible row, with NO_POSITION (-1) turned into 0, plus the playlist's
	 * playback state name and current index, in this activity's own preferences.
	 */
	private void saveListIndex() {
		if (this.layoutManager != null) {
			int completelyVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (completelyVisible == RecyclerView.NO_POSITION) {
				completelyVisible = 0;
			}

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", completelyVisible);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}

	}

	/**
	 * Returns audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Central gate: true only when both lists exist and the local one matches the service's;
	 * service broadcasts and control updates are ignored otherwise.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio142428_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * PHONE_TYPE_NONE means no telephony. A missing TelephonyManager is treated as having a
	 * phone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh action view as a progress indicator when the item exists; otherwise
	 * progressPending stays true so onCreateOptionsMenu starts it.
	 */
	private void expandRefresh() {
		boolean tryAnimation = true;
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			tryAnimation = false;
		}

		this.progressPending = tryAnimation;
	}

	/**
	 * Collapses the indicator and clears any deferred request.
	 */
	private void collapseRefresh() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}

		this.progressPending = false;
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays. An empty base list
	 * carrying path, source and saved modes goes into the manager's static slot, the arrays travel
	 * as resource ids, and the result is saved to the JSON file afterwards. The answer arrives as
	 * PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.velrano.bdounIka3.Audio142428.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio142428_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio142428/playlist_605138_503402_142428";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.className = this.getClass().getName();
		Audio142428_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio142428_track_files);
		intent.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio142428_track_titles);
		intent.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio142428_track_descriptions);
		intent.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio142428_track_types);
		intent.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.FILENAME", "Audio142428_playlist.json");
		intent.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.expandRefresh();
	}

	/**
	 * True for a non-null URI that differs from lastBadUri. A null URI is never new.
	 */
	private boolean isNewUri(String uri) {
		return uri != null && uri.equals(this.lastBadUri) == false;
	}

	/**
	 * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's list with the saved
	 * modes, align it with the service and show it; LOADED also saves it again. NOT_LOADED falls
	 * back to expanding from resources, SAVED is ignored, and ERROR collapses the indicator only
	 * for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Playlist loadedList;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			boolean updateService;
			String status;
			PlaylistStatus playlistStatus;
			if ("com.velrano.bdounIka3.Audio142428.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided against the old local list, before it is replaced. The service gets the
				// new list only if it had none or was on this same list, so another list keeps
				// playing; it can be true only with a bound service.
				updateService = false;
				if (Audio142428.this.audioService != null) {
					Playlist servicePlaylist = Audio142428.this.audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.matches(Audio142428.this.playlist)) {
						updateService = true;
					}
				}

				repeatMode = Audio142428.this.getRepeatMode();
				shuffleMode = Audio142428.this.getShuffleMode();
				loadedList = Audio142428_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					Audio142428.this.playlist = loadedList;
					Audio142428.this.playlist.repeatMode = repeatMode;
					Audio142428.this.playlist.shuffleMode = shuffleMode;
					Audio142428.this.syncPlaylist(Audio142428.this.playlist);
					Audio142428.this.refreshList();
					Audio142428.this.updateShuffleIndicator(Audio142428.this.getShuffleMode());
					Audio142428.this.updateRepeatIndicator(Audio142428.this.getRepeatMode());
					Audio142428.this.savePlaylist();
					if (updateService) {
						Audio142428.this.audioService.setPlaylist(Audio142428.this.playlist);
						Audio142428.this.audioService.startPosition = 0;
					}

					Audio142428.this.refreshControls();
					if (Audio142428.this.audioService != null && Audio142428.this.isPlayingThisPlaylist() && Audio142428.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio142428.this.blinkHandler != null) {
						Audio142428.this.blinkHandler.start();
					}
				}
			} else {
				Playlist servicePlaylist;
				if ("com.velrano.bdounIka3.Audio142428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					Audio142428.this.expandPlaylist();
				} else if ("com.velrano.bdounIka3.Audio142428.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
					updateService = false;
					if (Audio142428.this.audioService != null) {
						servicePlaylist = Audio142428.this.audioService.getPlaylist();
						if (servicePlaylist == null || servicePlaylist.matches(Audio142428.this.playlist)) {
							updateService = true;
						}
					}

					repeatMode = Audio142428.this.getRepeatMode();
					shuffleMode = Audio142428.this.getShuffleMode();
					loadedList = Audio142428_PlaylistManager.getCurrentPlaylist();
					if (loadedList != null) {
						Audio142428.this.playlist = loadedList;
						Audio142428.this.playlist.repeatMode = repeatMode;
						Audio142428.this.playlist.shuffleMode = shuffleMode;
						Audio142428.this.syncPlaylist(Audio142428.this.playlist);
						Audio142428.this.refreshList();
						Audio142428.this.updateShuffleIndicator(Audio142428.this.getShuffleMode());
						Audio142428.this.updateRepeatIndicator(Audio142428.this.getRepeatMode());
						if (updateService) {
							Audio142428.this.audioService.setPlaylist(Audio142428.this.playlist);
							Audio142428.this.audioService.startPosition = 0;
						}
					}

					Audio142428.this.collapseRefresh();
				} else if (!"com.velrano.bdounIka3.Audio142428.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
					if ("com.velrano.bdounIka3.Audio142428.PlaylistManager.broadcast.ERROR".equals(action)) {
						status = intent.getStringExtra("com.velrano.bdounIka3.PlaylistManager.extra.STATUS");
						if (status != null) {
							playlistStatus = PlaylistStatus.valueOf(status);
							// valueOf throws for a status name that is not a PlaylistStatus.
							switch(playlistStatus) {
							case ERROR_LOADING:
							case ERROR_SAVING:
							default:
								break;
							case ERROR_EXPANDING:
								Audio142428.this.collapseRefresh();
							}

						}
					}
				}
			}

		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.velrano.bdounIka3.SetRingtoneService.RINGTONE_SET".equals(action)) {
				;
			} else if ("com.velrano.bdounIka3.SetRingtoneService.ERROR".equals(action)) {
				;
			}

		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reacts to the playback service's local broadcasts, but only while the service is on this
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Audio142428.this.isPlayingThisPlaylist()) {
				;
			} else if ("com.velrano.bdounIka3.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.velrano.bdounIka3.extra.STATE");
				int playerType = intent.getIntExtra("com.velrano.bdounIka3.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				// Paused shows play and starts the blink. Playing re-runs refreshControls, which
				// restarts the progress updater, and shows pause. Stopped resets bar and time and
				// blanks a real title. Preparing shows the service's text and the pause button,
				// with the time reset.
				switch(state) {
				case Paused:
					Audio142428.this.updatePlayPause(false);
					if (Audio142428.this.blinkHandler != null) {
						Audio142428.this.blinkHandler.start();
					}
					break;
				case Playing:
					Audio142428.this.refreshControls();
					Audio142428.this.updatePlayPause(true);
					Audio142428.this.stopBlink();
					break;
				case Stopped:
					if (Audio142428.this.seekBar == null) {
						Audio142428.this.seekBar = (SeekBar)Audio142428.this.findViewById(R.id.seekbar);
					}

					if (Audio142428.this.seekBar != null) {
						Audio142428.this.seekBar.setProgress(0);
					}

					Audio142428.this.setCurrentTime("0:00");
					Audio142428.this.updatePlayPause(false);
					Audio142428.this.stopBlink();
					if (Audio142428.this.statusText != null && !Audio142428.this.statusText.equals(Audio142428.this.getString(R.string.no_track))) {
						Audio142428.this.setTitleText("");
					}
					break;
				case Preparing:
					if (Audio142428.this.audioService != null) {
						Audio142428.this.setTitleText(Audio142428.this.audioService.getNowPlayingText());
					}

					Audio142428.this.updatePlayPause(true);
					Audio142428.this.stopBlink();
					if (Audio142428.this.seekBar != null) {
						Audio142428.this.seekBar.setProgress(0);
					}

					Audio142428.this.setCurrentTime("0:00");
					break;
				default:
					break;
				}

				// Rows are redrawn after every state change, so the playing row's mark follows the
				// state.
				RecyclerView.Adapter adapter = Audio142428.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.velrano.bdounIka3.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio142428.this.seekBar != null) {
					// A missing position extra counts as 0.
					int position = intent.getIntExtra("com.velrano.bdounIka3.extra.SEEK_POSITION", 0);
					Audio142428.this.seekBar.setProgress(position);
					Audio142428.this.setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.velrano.bdounIka3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.velrano.bdounIka3.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					// While stopped, a new text is blanked if a real title is already shown; empty
					// or missing text becomes no_track.
					if (Audio142428.this.audioService != null && Audio142428.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio142428.this.statusText != null && !Audio142428.this.statusText.equals(Audio142428.this.getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = Audio142428.this.getString(R.string.no_track);
				}

				Audio142428.this.setTitleText(nowPlayingText);
			} else if (!"com.velrano.bdounIka3.broadcast.TRACK_CHANGED".equals(action) && "com.velrano.bdounIka3.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.velrano.bdounIka3.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio142428.this.setTitleText(errorMessage);
				}
			}

		}
	}

	/**
	 * Background pass that reconciles each playlist item's cache record with the files on disk and
	 * with the service's playback, returning whether anything changed. onPostExecute then redraws
	 * the rows. The loop checks isCancelled on each item, so the cancel in onStop ends it early.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Activity whose playlist and services the pass reads; it must be set before execute,
		 * since doInBackground dereferences it.
		 */
		Audio142428 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist list = this.activity.playlist;
			boolean changed = false;
			if (list != null && this.activity.cacheService != null) {
				// Network type and download permission are read once per pass.
				boolean isWifi = ConnectivityChecker.isWifi();
				boolean canDownload = AudioCachePrefs.canDownload();
				if (this.activity.audioService != null) {
					boolean playingThisPlaylist = this.activity.isPlayingThisPlaylist();
					AudioItem currentItem;
					if (playingThisPlaylist) {
						currentItem = this.activity.audioService.getCurrentItem();
						changed = false;
					} else {
						currentItem = AudioItem.empty();
						changed = false;
					}

					int count = this.activity.playlist.size();

					for(int i = 0; i < count && !this.isCancelled(); ++i) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean matchedCurrent = item.isSameAs(currentItem);
							String fileName;
							File file;
							CacheItem cacheItem;
							if (this.activity.cacheService.isAvailable(uri)) {
								cacheItem = this.activity.cacheService.getItem(uri);
								// Kept items are marked not downloaded unless, on Wi-Fi, their
								// file name is set and the file exists.
								if (cacheItem.keep) {
									boolean ok = false;
									if (isWifi && this.activity.cacheService != null) {
										fileName = cacheItem.fileName;
										boolean hasFileName = fileName != null && fileName.length() > 0;
										if (hasFileName) {
											file = new File(this.activity.cacheService.getFilePath(uri));
											ok = file.exists();
										}
									}

									if (!ok) {
										this.activity.cacheService.markDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
									boolean ok = false;
									if (isWifi && this.activity.cacheService != null) {
										fileName = cacheItem.fileName;
										boolean hasFileName = fileName != null && fileName.length() > 0;
										if (hasFileName) {
											file = new File(this.activity.cacheService.getFilePath(uri));
											ok = file.exists();
										}
									}

									if (ok) {
										this.activity.cacheService.markDownloaded(uri, true);
									} else {
										this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState status = cacheItem.status;
								// Queued items are queued again when downloads are allowed, except
								// live or non-cacheable ones. An item marked playing or streaming
								// that is not the service's current track is set to STOPPED.
								if (canDownload && status == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.stream.isLive()) {
										this.activity.cacheService.enqueueDownload(item.uri);
									}
								} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									boolean stop = !playingThisPlaylist || !matchedCurrent;
									if (stop) {
										this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (playingThisPlaylist && matchedCurrent) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}

									changed = true;
								} else if (this.activity.audioService.isPaused()) {
									this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound playback service, only the file checks run.
					int count = this.activity.playlist.size();

					for(int i = 0; i < count && !this.isCancelled(); ++i) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							String fileName;
							File file;
							CacheItem cacheItem;
							if (this.activity.cacheService.isAvailable(uri)) {
								cacheItem = this.activity.cacheService.getItem(uri);
								if (cacheItem.keep) {
									boolean ok = false;
									if (isWifi && this.activity.cacheService != null) {
										fileName = cacheItem.fileName;
										boolean hasFileName = fileName != null && fileName.length() > 0;
										if (hasFileName) {
											file = new File(this.activity.cacheService.getFilePath(uri));
											ok = file.exists();
										}
									}

									if (!ok) {
										this.activity.cacheService.markDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
									boolean ok = false;
									if (isWifi && this.activity.cacheService != null) {
										fileName = cacheItem.fileName;
										boolean hasFileName = fileName != null && fileName.length() > 0;
										if (hasFileName) {
											file = new File(this.activity.cacheService.getFilePath(uri));
											ok = file.exists();
										}
									}

									if (ok) {
										this.activity.cacheService.markDownloaded(uri, true);
									} else {
										this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			} else if (this.activity.playlist != null && this.activity.cacheService == null) {
				;
			}

			return Boolean.valueOf(changed);
		}

		/**
		 * A cancelled task or a null result leaves the list untouched.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean boolResult = (Boolean)result;
			if (!this.isCancelled() && boolResult != null) {
				if (boolResult && this.activity.recyclerView != null) {
					RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}

		}
	}
}
