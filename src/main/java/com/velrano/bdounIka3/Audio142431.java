/*
 * Shows audio tracks and plays them through a bound AudioService, while a bound AudioCacheService
 * tracks downloaded copies and Audio142431_PlaylistManager loads, expands and saves the list in
 * the background. The manager answers with local broadcasts. PlaylistManagerReceiver takes the
 * manager's list, and merge and the player connection reconcile it with the list the service
 * already holds. onStart binds both services and registers three receivers, and onStop saves,
 * unbinds, unregisters and drops cached control views. Shuffle and repeat modes persist in a named
 * preferences file, and the list position in the activity's own preferences.
 */
package com.velrano.bdounIka3;

import android.Manifest;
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
 * Activity that plays a list of audio tracks.
 */
public class Audio142431 extends AndromoActivity implements
        View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackContextMenuListener {

    // Context menu groups
    private static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * Group ids of the track context menu. onTrackContextMenu adds each entry with the track
     * position as its item id, so onContextItemSelected takes the action from getGroupId and the
     * track from getItemId.
     */
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_CACHE = 12;
    private static final int CONTEXT_MENU_CANCEL = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_RESUME = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART = 18;
    private static final int CONTEXT_MENU_CLEAR = 19;

    // Permission request codes
    private static final int REQUEST_SET_RINGTONE_PERMISSIONS = 1;
    /**
     * Codes 1 to 3 each stand for one sound type: ensureStoragePermission and
     * onRequestPermissionsResult map them to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM. REQUEST_WRITE_SETTINGS_PERMISSIONS is the startActivityForResult code for the
     * system write-settings screen, and onActivityResult recognises the return by it.
     */
    private static final int REQUEST_SET_NOTIFICATION_SOUND_PERMISSIONS = 2;
    private static final int REQUEST_SET_ALARM_SOUND_PERMISSIONS = 3;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSIONS = 50;

    // Dialog identifiers
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for showDialog and removeDialog. onCreateDialog builds the dialog and onPrepareDialog
     * fills it before it is shown.
     */
    static final int DIALOG_PROGRESS_RESOLVE_INFO = 3;

    /**
     * -1 until onCreate fetches the app name resource.
     */
    int appNameRes = -1;
    private static boolean firstLaunch = true;
    /** Checks whether the parent activity can be reached. */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /** Most recent rotation */
    private int rotation;

    // Background color of the media controls
    private int toolbarColor;

    // Pending permission request
    private int permissionRequestCode = -1;
    /**
     * Together with permissionRequestCode, this remembers which sound request waits on a
     * permission, and -1 in both means nothing is pending. ensureStoragePermission and
     * requestWriteSettingsPermission set the pair. Any cancel, a denial of write-settings access
     * and every onRequestPermissionsResult clear it.
     */
    private int pendingTrack = -1;

    /** Media player */
    private PlayerType playerType = PlayerType.STREAM;

    /** Broadcast Receivers */
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null. onStop
     * unregisters it and sets the field back to null, so a non-null field means a registration is
     * in place.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /** Music Service */
    private AudioService audioService;
    /**
     * cacheConnection sets these when the cache service connects. cacheService stays set after a
     * disconnect; only cacheBound and cacheController are reset.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Fetched in onCreate and used for every receiver registration, so the receivers hear only
     * broadcasts sent through the local broadcast manager inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Background reconciliation of cache entries; onStop cancels a running task and clears the
     * field.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills its rows, and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View infoView; // track information view
    /**
     * Set when a lookup starts and cleared when showTrackInfo runs or the lookup is cancelled.
     * onSaveInstanceState stores it as GettingTrackInfo, so a recreated activity knows a lookup
     * was under way.
     */
    AudioItem pendingItem; // item for which info is being retrieved
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is saved with the instance state
     * and reapplied by a posted scrollTo in onPrepareDialog once the dialog has laid out.
     */
    int infoScrollY;
    /**
     * infoTitle through infoDescription hold the texts of the info dialog. showTrackInfo sets
     * them, onPrepareDialog shows each row only when its text is non-empty, and the saved instance
     * state carries them across recreation.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The running metadata lookup, kept so that the progress dialog's cancel listener and
     * onDestroy can cancel it; showTrackInfo and clearPendingLookup drop it.
     */
    TrackInfoLoader resolveTask;
    /**
     * Compared with stream URIs by differsFromLastBadUri, and saved under "LastBad7Html".
     */
    volatile String lastBadUri;

    /** List of tracks */
    private boolean playlistExpandable; // is the playlist dynamic and expandable?
    /**
     * Set when startRefreshSpin runs before onCreateOptionsMenu has found the refresh item, so
     * that the spin starts once the menu exists; saved as StartProgressWhenActionReady.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True only on a fresh start that was not launched from a notification. The first of
     * onServiceConnected and refreshAdapter to have both a list and a service consumes it.
     */
    private boolean shouldAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * True while the info dialog is meant to be up. Both dialog buttons clear it, showTrackInfo
     * sets it, and onCreate restores it from the saved state.
     */
    boolean showingTrackInfo;
    /**
     * Created in onCreate. refreshAdapter installs the adapter and scrolls layoutManager to the
     * saved row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown on this screen. It may be a different object from the service's list; matches
     * decides whether the two count as the same list, and isPlaylistActive is built on that test.
     */
    private Playlist playlist;

    // late binding to media controller widgets
    private CacheServiceHandle cacheController;
    /**
     * Looked up lazily. updateControls looks seekBar up again on every call, and onStop sets
     * seekBar and titleView back to null so that the views are fetched again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    // late binding to toolbar items
    private MenuItem refreshItem;
    /**
     * refreshItem is the menu item that spins during expansion. It is null while the menu is not
     * built or has no refresh item.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // color to use for Toolbar icons
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tints for the media controls: accentColor for active icons and text, inactiveColor for
     * shuffle and repeat when they are off. applyToolbarColors recomputes both.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * One Toast is reused by showToast, so a new message replaces the text of the same toast
     * object instead of creating another.
     */
    private Toast toast = null;

    /**
     * serviceBound turns true when the player connects. serviceBinding turns true when bindService
     * is called and stays true until onStop. onStart binds only when both are false, and onStop
     * unbinds when either is true, which keeps bind and unbind calls paired.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Enabled track actions
    private boolean ringtoneEnabled = true;
    /**
     * Enable flags for the per-track actions and the share menu item, read by onTrackContextMenu,
     * onContextItemSelected and onCreateOptionsMenu.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The text last passed to setTrackTitle, kept even when the title view is missing. Several
     * handlers compare it with the no_track string to decide whether to overwrite or clear the
     * title. It is saved as StatusText.
     */
    private String statusText;

    /** Visibility to apply on the next blink of the current time view. */
    private boolean blinkVisible = false;

    /** Handler for posting track info updates. */
    private final Handler handler = new Handler();

    /** Automatically play on a specific track? */
    private int autoPlayTrack = -1;

    /** Connect to the service that will play audio in background. */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // Binding the player yields a ServiceBinder whose reference supplies the service; the
            // code below still checks audioService for null before each use.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;

            // update custom controls
            updateControls();

            // start blinker if service is in paused state
            if (audioService != null) {
                // The receivers are unregistered between onStop and onStart, so on reconnection
                // the paused state is read from the service itself to restart the blinking time.
                if (isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // set up service to play the current list
            if (playlist != null) {
                if (audioService != null) {
                    Playlist loaded = audioService.getPlaylist();
                    // If the service holds a non-empty list that does not match, neither branch
                    // below runs. The service keeps its own list, isPlaylistActive stays false and
                    // the controls keep showing no track.
                    if ((loaded != null) && (loaded.size() != 0)) {
                        if (playlist.matches(loaded)) {
                            // lists are equivalent: use the loaded list
                            playlist = loaded;
                            // Once the service's object is adopted, later changes to playlist,
                            // such as shuffle order and current index, act on the very list the
                            // service plays.
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);

                            // update adapter
                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                // An adapter that is already set must show the adopted object, so
                                // that row states follow the service's list.
                                adapter.setPlaylist(loaded);
                            }
                        }
                    }
                    else {
                        // The service had no list or an empty one, so it takes this activity's
                        // list, with start position 0 and autostart off as in playTrack.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                    }
                    // autoPlayTrack, taken from the launching Intent, wins over shouldAutoPlay.
                    // Both are cleared so that a later reconnect after onStop and onStart does not
                    // start playback again. refreshAdapter consumes the same pair, whichever first
                    // has both a list and a service, and as there autoplay never interrupts.
                    boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !isPlaylistActive());
                    if (autoPlayTrack >= 0) {
                        if (mayPlay) {
                            // Example: launched with AutoPlayTrack 3 while the service is stopped,
                            // playTrack(3) runs. If the service is playing, or is paused on this
                            // same list, nothing starts, but both flags are still cleared.
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        shouldAutoPlay = false;
                    }
                    else if (shouldAutoPlay) {
                        if (mayPlay) {
                            playTrack(0);
                        }
                        shouldAutoPlay = false;
                    }
                }
            }

            // set the shuffle and repeat controls correctly
            updateShuffleIcon(getShuffleMode());
            // getShuffleMode and getRepeatMode read the saved preferences, so after each
            // connection the icons show the stored choice.
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared. audioService keeps its last value and serviceBinding stays
            // set, so onStart does not bind again until onStop has run.
            serviceBound = false;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** Connect to the service that will cache audio files. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // Same binder contract as the player connection. get() must not return null here,
            // since mergeFile is called on the result directly.
            cacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheBound = true;

            // initialize the service
            cacheService.mergeFile("audio_cache.dat");
            // cacheConnection is bound again on every onStart, so both calls repeat after each
            // return to the foreground.
            cacheService.setCurrent("Audio142431_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cacheController = null;
        }
    };

    /** Blinks the current time while playback is paused. */
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            // Toggles on each tick. blinkVisible starts false, so the first tick hides the time and
            // the next one shows it. A tick before currentTimeView has been looked up does
            // nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Updates playing progress bar. */
    private Runnable progressUpdater = new Runnable() {
        // updateControls starts this while playing. Each run moves the seek bar and time to the
        // service's position, and it posts itself again on the seek bar one second later only
        // while the service is playing, so pausing or stopping ends the cycle.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    // A position of -1 means the service has none to report, and the time text
                    // then falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Recheck every second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles broadcasts.
         *
         * @param context The Context
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are ignored while the service plays some other list, so they never move
            // this screen's seek bar or title.
            if (!isPlaylistActive()) return;

            if ("com.velrano.bdounIka3.broadcast.STATE_CHANGED".equals(action)) {
                // Audio state changed
                final String stateString = intent.getStringExtra("com.velrano.bdounIka3.extra.STATE");
                intent.getIntExtra("com.velrano.bdounIka3.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a null or unknown name, so the STATE extra must hold one
                // of the PlaybackState names.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        // Preparing audio
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already counts as playing for the buttons, so the pause button
                        // shows while the track loads.
                        updatePlayPause(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // Stopped state
                        if (seekBar == null) {
                            // onStop sets seekBar to null, so a stop that arrives before
                            // updateControls has run again looks the bar up here.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPause(false);
                        stopBlink();
                        // Example: after a stop the title Song A is blanked, while a title that
                        // reads no_track, or a null statusText, is left as it is.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Resume playback
                        updateControls();
                        // updateControls reads the duration again and restarts progressUpdater,
                        // whose cycle ended when playback paused or stopped.
                        updatePlayPause(true);
                        stopBlink();
                        break;
                    case Paused:
                        // Paused state
                        updatePlayPause(false);
                        if (blinker != null) {
                            // Paused is the only state that starts the blinker; each other state
                            // handled above stops it.
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Update all visible items
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every visible row is rebound after any state broadcast.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.velrano.bdounIka3.broadcast.POSITION_CHANGED".equals(action)) {
                // Track position updated during seek
                if (seekBar != null) {
                    // The SEEK_POSITION extra defaults to 0, so a broadcast without it moves the
                    // bar to the start and shows the time for position 0.
                    final int position = intent.getIntExtra("com.velrano.bdounIka3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.velrano.bdounIka3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.velrano.bdounIka3.extra.NOW_PLAYING_TEXT");
                // Example: an empty or null text shows no_track. A text sent while the service is
                // stopped shows as empty, unless statusText is null or already reads no_track, in
                // which case the text is shown.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    // If the audio service is stopped, clear the status text
                    title = (statusText != null) && !statusText.equals(getString(R.string.no_track)) ? "" : title;
                }
                setTrackTitle(title);
            }
            else if ("com.velrano.bdounIka3.broadcast.ERROR".equals(action)) {
                // Error updating player
                String errorMessage = intent.getStringExtra("com.velrano.bdounIka3.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Handles broadcasts.
         *
         * @param context The Context
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.velrano.bdounIka3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone has been set
            }
            else if ("com.velrano.bdounIka3.SetRingtoneService.ERROR".equals(action)) {
                // Error setting ringtone
            }
        }
    }

    /**
     * Applies the manager's answers. A loaded or expanded list replaces playlist, a missing saved
     * list triggers expansion, and an expansion error stops the refresh spin.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles broadcasts.
         *
         * @param context The Context
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            boolean restartPlayback;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            if ("com.velrano.bdounIka3.Audio142431.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Save (possibly active) list state
                restartPlayback = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                // The saved modes are copied onto the new list below, so a reload does not change
                // shuffle or repeat.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // Playlist has been loaded
                Playlist loadedPlaylist = Audio142431_PlaylistManager.getCurrentPlaylist();
                // The manager's current list is static shared state; when it is null, nothing here
                // changes.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Set the playlist repeat and shuffle mode
                    // to the mode that was previously active
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // merge hands the new list to the service when the service holds none or a
                    // matching one, and moves the current index to the track the service is on. A
                    // service on a different list keeps its own.
                    merge(playlist);

                    // update items
                    refreshAdapter();

                    // update shuffle and repeat controls
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // save the loaded playlist
                    savePlaylist();

                    // Give the player the new list when it was active
                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // The controls and the blinker are refreshed, since isPlaylistActive now
                    // compares the service's list with the new list object.
                    updateControls();

                    if (audioService != null) {
                        if (isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.velrano.bdounIka3.Audio142431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist has not been loaded so expand it
                expandPlaylist();
            }
            else if ("com.velrano.bdounIka3.Audio142431.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Save (possibly active) list state
                restartPlayback = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // Playlist has been expanded
                Playlist loadedPlaylist = Audio142431_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Set the playlist repeat and shuffle mode
                    // to the mode that was previously active
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    merge(playlist);

                    // update items
                    refreshAdapter();

                    // update shuffle and repeat controls
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Give the player the new list when it was active
                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Playlist is completely refreshed
                stopRefreshSpin();
            }
            else if ("com.velrano.bdounIka3.Audio142431.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist has been saved
            }
            else if ("com.velrano.bdounIka3.Audio142431.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Error updating playlist
                String statusString = intent.getStringExtra("com.velrano.bdounIka3.PlaylistManager.extra.STATUS");
                // A missing status is ignored; valueOf throws if the extra holds a name that
                // PlaylistStatus does not have.
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        default:
                            break;

                        // Only an expansion error stops the refresh spin; save and load errors
                        // change nothing on screen.
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entry for each track with the files on disk and, when the
     * player is bound, with what it is playing. doInBackground returns whether any entry changed,
     * and onPostExecute then rebinds the rows. The activity field must be set before execute,
     * because doInBackground reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio142431 activity;

        /**
         * Override this method to perform a computation on a background thread. The specified
         * parameters are the parameters passed to {@link #execute}
         * by the caller of this task.
         *
         * @param params The parameters of the task.
         * @return A result, defined by the subclass of this task.
         * @see #onPostExecute
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without a list or a bound cache service the task changes nothing and returns false.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Both cache preferences are read once per run. With caching off, hasCachedFile is
                // never asked, and every entry counts as having no file.
                boolean cacheEnabled = AudioCachePrefs.isEnabled();
                boolean autoDownload = AudioCachePrefs.canDownload();
                if (activity.audioService != null) {
                    // sync items with connected audio service
                    boolean activePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    final AudioItem activeItem = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The loop checks isCancelled before each track, so a cancel from onStop ends
                    // it early; AsyncTask then calls onCancelled instead of onPostExecute.
                    for (int j = 0, length = activity.playlist.size(); (j < length) && !isCancelled(); ++j) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            final String itemUri = item.uri;
                            final boolean isActiveItem = item.isSameAs(activeItem);
                            // Only tracks that the cache service knows are reconciled here; the
                            // step for the active track below runs for every track.
                            if (activity.cacheService.isAvailable(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                // keep marks a custom-cached entry. Such an entry loses that mark
                                // when its file is missing, and also whenever caching is off.
                                if (cacheItem.keep) {
                                    // custom-cached file
                                    // check for bad custom-cached item
                                    boolean exists = cacheEnabled && activity.hasCachedFile(itemUri);
                                    if (!exists) {
                                        // it's a bad file, remove it from recognition as custom-cached file
                                        activity.cacheService.markDownloaded(itemUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    // It's been downloaded, we need to update its state to match reality
                                    boolean exists = cacheEnabled && activity.hasCachedFile(itemUri);
                                    // A completed download found on disk becomes a custom-cached
                                    // entry, and one whose file is gone is reset to NONE. Either
                                    // way the entry changed, so changed is set
                                    // unconditionally.
                                    if (exists) {
                                        activity.cacheService.markDownloaded(itemUri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.status;
                                // When queued tracks may download on their own, queued items that
                                // are cacheable and not live are queued again.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable()) {
                                        if (!item.stream.isLive()) {
                                            activity.cacheService.enqueueDownload(item.uri);
                                        }
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // The item is not the one playing, so set it to stopped
                                    if (!(activePlaylist && isActiveItem)) {
                                        // Example: track 2, still marked PLAYING from an earlier
                                        // session while the service plays track 5 of this list, is
                                        // set to STOPPED. If the service plays another list, every
                                        // playing or streaming mark in this list becomes STOPPED.
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The track the service is on takes its mark from the service: playing
                            // while streaming gives STREAMING, other playing gives PLAYING, and
                            // paused gives PAUSED. In any other state its entry is left alone.
                            if (activePlaylist && isActiveItem) {
                                // Set active track to right cache state
                                CacheItem.CacheState cacheState = null;
                                if (activity.audioService.isPlaying()) {
                                    cacheState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                if (cacheState != null) {
                                    activity.cacheService.setStatus(itemUri, cacheState);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // just sync items against cached files
                    for (int j = 0, length = activity.playlist.size(); (j < length) && !isCancelled(); ++j) {
                        // Without a bound player only the on-disk checks run, the same two checks
                        // as in the branch above.
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.cacheService.isAvailable(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                if (cacheItem.keep) {
                                    // custom-cached file
                                    // check for bad custom-cached item
                                    boolean exists = cacheEnabled && activity.hasCachedFile(itemUri);
                                    if (!exists) {
                                        // it's a bad file, remove it from recognition as custom-cached file
                                        activity.cacheService.markDownloaded(itemUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = cacheEnabled && activity.hasCachedFile(itemUri);
                                    if (exists) {
                                        activity.cacheService.markDownloaded(itemUri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed so that the untyped AsyncTask can hand the flag to onPostExecute.
            return Boolean.valueOf(changed);
        }

        /**
         * Runs on the UI thread after {@link #cancel(boolean)} is invoked and
         * {@link #doInBackground(Object[])} has finished.
         */
        @Override
        protected final void onCancelled() {
            // ignore it
        }

        /**
         * Runs on the UI thread after {@link #doInBackground(Object[])}. The
         * specified result is the value returned by {@link #doInBackground(Object[])}.
         *
         * @param result The result of the operation computed by {@link #doInBackground(Object[])}.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task, an unchanged result or a missing list view leads to no rebind.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                // Update cache state for all visible items
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds a share text for one track and wraps it in the listening_to string. Example: title A,
     * artist B and year 1999 give A (B, 1999); title A with only album C gives A (C); a remote
     * item adds a space and its uri. Without a title the uri alone is used, and with neither the
     * listening_to string gets an empty argument.
     */
    private String nowPlayingText(AudioItem item) {
        String formatted = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean haveArtist = (artist != null) && (artist.length() > 0);
            boolean haveAlbum = (album != null) && (album.length() > 0);
            boolean haveYear = (year != null) && (year.length() > 0);
            // The bracket lists whichever of artist, album and year are non-empty, in that order,
            // separated by commas.
            if (haveArtist || haveAlbum || haveYear) {
                formatted = title + " (";
                if (haveArtist) {
                    formatted += artist;
                    if (haveAlbum) {
                        formatted += ", " + album;
                    }
                    if (haveYear) {
                        formatted += ", " + year;
                    }
                }
                else if (haveAlbum) {
                    formatted = formatted + album;
                    if (haveYear) {
                        formatted += ", " + year;
                    }
                }
                else if (haveYear) {
                    formatted = formatted + year;
                }
                formatted = formatted + ")";
            }
            else {
                formatted = title;
            }
            if (item.isRemote()) {
                if (formatted.length() > 0) {
                    formatted += " ";
                }
                formatted += item.uri;
            }
        }
        else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            formatted = item.uri;
        }
        return getString(R.string.listening_to, formatted);
    }

    /** Checks the storage write permission before setting a sound. */
    private void ensureStoragePermission(int requestCode, int track) {
        // The pending request is recorded first, because the rationale dialog's buttons and
        // onRequestPermissionsResult read permissionRequestCode and pendingTrack later rather than
        // these arguments.
        permissionRequestCode = requestCode;
        pendingTrack = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the user sees it first. Only the OK button goes
            // on to request the permission; Cancel, any other button or dismissing the dialog
            // drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show an explanation, then request the permission
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // cancel operation
                                permissionRequestCode = -1;
                                pendingTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // try again
                                ActivityCompat.requestPermissions(Audio142431.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            default:
                                // cancel operation
                                permissionRequestCode = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // cancel operation
                        permissionRequestCode = -1;
                        pendingTrack = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onClick, onCancel);
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // set ringtone, already have permission
            switch (requestCode) {
                // The permission is already held, so the sound is set straight away and the
                // pending request is cleared below.
                case REQUEST_SET_RINGTONE_PERMISSIONS:
                    setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND_PERMISSIONS:
                    setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND_PERMISSIONS:
                    setRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Asks the manager to load the saved list file, passing maxAge in milliseconds. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass 86400000, which is 24 hours,
     * or 0.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.velrano.bdounIka3.Audio142431.PlaylistManager.action.LOAD", null, this, Audio142431_PlaylistManager.class);
        intent.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.FILENAME", "Audio142431_playlist.json");
        intent.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Ends a lookup and opens the info dialog. The lookup fields are cleared at once, and the
     * dialog work is posted to handler, which was created with the activity, so that work runs on
     * the activity's thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        resolveTask = null;
        pendingItem = null;
        if (handler != null) {
            final Audio142431 activity = this;
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than only dismissed, so the next
                    // lookup builds it afresh with its cancel listener.
                    activity.removeDialog(DIALOG_PROGRESS_RESOLVE_INFO);
                    String infoShoutcast = "";
                    String infoTitle;
                    if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
                        String newline = System.getProperty("line.separator");
                        // Example: item title Song with stream title Live gives Song, two line
                        // separators, then Live; an empty stream title leaves just Song.
                        infoTitle = (shoutcastInfo.getStreamTitle().length() > 0) ? item.title + newline + newline + shoutcastInfo.getStreamTitle() : item.title;
                        // The stream lines give status, current and unique listeners, peak,
                        // maximum and bitrate, each but the last ending in a line separator; a
                        // status of 0 reads as offline.
                        infoShoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        infoShoutcast += getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline;
                        infoShoutcast += getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline;
                        infoShoutcast += getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline;
                        infoShoutcast += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    else {
                        infoTitle = item.title;
                    }
                    activity.infoTitle = infoTitle;
                    activity.infoShoutcast = infoShoutcast;
                    // Artist, album and year are blanked on every call, so those rows stay hidden
                    // in the info dialog.
                    activity.infoArtist = "";
                    activity.infoAlbum = "";
                    activity.infoYear = "";
                    activity.infoDescription = item.description;
                    // The scroll returns to the top for each new lookup; only a recreated dialog
                    // gets a saved offset back.
                    activity.infoScrollY = 0;
                    activity.showingTrackInfo = true;
                    activity.showDialog(DIALOG_TRACK_INFO);
                    activity.differsFromLastBadUri(item.uri);
                }
            });
        }
    }

    // Steps of showTrackInfo, also called by Audio142431$17 and $18.
    void clearPendingLookup() {
        resolveTask = null;
        pendingItem = null;
    }

    void resetInfoScroll() {
        infoScrollY = 0;
    }

    /** The dialog's state is saved in onSaveInstanceState; nothing to do here. */
    void saveTrackInfoDialogState() {
    }

    /**
     * SEQUENTIAL and any unlisted mode set the plain shuffle drawable with the inactive tint.
     * SHUFFLE keeps the current drawable and tints it with the accent color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both lists, then to the icon, the saved preference and an optional
     * toast. The local list is shuffled first, and the service's list is shuffled only if its
     * order then differs. Example: when the service plays this very object, the local shuffle has
     * already reordered it, hasSameOrder holds, and it is not shuffled twice. Turning shuffle off
     * only sets the mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String shuffleMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist activePlaylist;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }
        else {
            activePlaylist = null;
        }
        if (activePlaylist != null) {
            // Update active playlist
            activePlaylist.shuffleMode = shuffleMode;

            // Ensure active playlist is shuffled with respect to the local playlist
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = (playlist != null) ? !activePlaylist.hasSameOrder(playlist) : true;
                if (shuffle) {
                    activePlaylist.shuffle();
                }
            }
        }

        // Update controls
        updateShuffleIcon(shuffleMode);

        // Update saved mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // PLAYLIST_MODE is the key that getShuffleMode reads back.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Show toast
        if ((shuffleMessage != null) && (shuffleMessage.length() > 0)) {
            showToast(shuffleMessage);
        }
    }

    /**
     * ONE_TRACK gets the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both with
     * the accent tint. OFF and any other mode show the plain drawable with the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes a repeat mode to the service and the local list, then updates the icon, saves the
     * mode under REPEAT_MODE and shows repeatString if it is non-empty. The options menu passes
     * null, so it changes the mode without a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatString) {

        // Update audio service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Update local playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update controls
        updateRepeatIcon(repeatMode);

        // Save change
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show message
        if ((repeatString != null) && (repeatString.length() > 0)) {
            showToast(repeatString);
        }
    }

    /**
     * Shows a two-button confirm dialog. Dismissing it with back or a touch outside reaches
     * onCancel rather than onClick, so callers clear their pending state in both.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);

        // The same listener handles both buttons
        builder.setPositiveButton(android.R.string.ok, onClick);
        builder.setNegativeButton(android.R.string.cancel, onClick);

        builder.setOnCancelListener(onCancel);

        builder.create().show();
    }

    /**
     * Shows pause while playback is active on this list and play otherwise. Example: the service
     * plays another list and active is true, yet isPlaylistActive is false, so play shows.
     */
    private void updatePlayPause(boolean active) {
        // Enable/disable button states
        boolean playEnabled = active && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playEnabled) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playEnabled) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean differsFromLastBadUri(String s) {
        // True only for a non-null value that differs from lastBadUri; null never counts as
        // different.
        return (s != null) && !s.equals(lastBadUri);
    }

    /**
     * Records the pending sound, then explains that the app needs to change system settings. OK
     * opens the system screen for this package, and its return reaches onActivityResult under
     * REQUEST_WRITE_SETTINGS_PERMISSIONS, which continues with the storage check.
     */
    private void requestWriteSettingsPermission(int requestCode, int track) {
        // show an explanation and ask the user to grant the permission
        permissionRequestCode = requestCode;
        pendingTrack = track;
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Cancel operation
                        permissionRequestCode = -1;
                        pendingTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the system settings screen
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package data URI makes the settings screen open on this app's own
                        // entry.
                        intent.setData(Uri.parse("package:com.velrano.bdounIka3"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSIONS);
                        break;
                    default:
                        // cancel operation
                        permissionRequestCode = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                // cancel operation
                permissionRequestCode = -1;
                pendingTrack = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onClick, onCancel);
    }

    /** Merges the loaded playlist with the one the audio service is playing. */
    private void merge(Playlist loaded) {
        // Nothing happens without a bound service or a loaded list.
        if ((audioService != null) && (loaded != null)) {
            Playlist active = audioService.getPlaylist();
            if (active != null) {
                Playlist.resetCounters();
                // The playing position needs carrying over only when the service is not already on
                // this list. A service on a different list (not matches) keeps that list, and
                // the method returns before setPlaylist below.
                if (!active.isIdenticalTo(playlist)) {
                    if (!active.matches(loaded)) {
                        return;
                    }
                    // Example: the service's list says index 4 but the service is on another item.
                    // The item is then looked up in loaded, first by item and then by uri; if
                    // neither finds it, index stays -1, isValidIndex fails and loaded keeps its
                    // own current index.
                    int index = active.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSameTrack(active.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOfItem(current);
                            if (index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The service's state is copied onto the list, and saveListState later stores it.
                loaded.playbackState = audioService.getState();
            }
            // Also reached when the service has no list at all; the loaded list is then installed
            // as it is. The start position is reset with every hand-over, as at every setPlaylist
            // call in this class.
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    /** Returns whether the cache service holds an existing file for the given track URI. */
    boolean hasCachedFile(String uri) {
        // False for a null or empty uri, or without a bound cache service. Otherwise the cache
        // service maps the URI to a file that must exist.
        return (cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getFilePath(uri)).exists();
    }

    private void showToast(String str) {
        // Null or empty text shows nothing.
        if ((str != null) && (str.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(str);
                toast.show();
            }
        }
    }

    /**
     * Computes the accent and inactive colors, then tints the media controls. A color of -1 means
     * none was supplied: the accent becomes the text color for the toolbar theme's primary color,
     * and stays as it was when no toolbar theme is found. inactiveColor is the accent itself
     * unless a toolbar theme lets ThemeUtils derive it from the primary color.
     */
    private void applyToolbarColors(int color) {
        // Apply the appropriate accent color
        if (color == -1) {
            // Default color
            int toolbarTheme = ThemeUtils.findToolbarTheme(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int primaryColor = ThemeUtils.getPrimaryColor(this, toolbarTheme);
                accentColor = ThemeUtils.getTextColorOn(primaryColor);
            }
        }
        else {
            // Supplied color
            accentColor = color;
        }

        // Shuffle and repeat icons use a color derived from the accent color
        inactiveColor = accentColor;
        int toolbarTheme = ThemeUtils.findToolbarTheme(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int primaryColor = ThemeUtils.getPrimaryColor(this, toolbarTheme);
            inactiveColor = ThemeUtils.getInactiveColor(primaryColor, accentColor);
        }

        // Each control is looked up afresh and skipped when it is absent from the layout.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView headerTextView = (TextView) findViewById(R.id.track_title);
        if (headerTextView != null) {
            headerTextView.setTextColor(accentColor);
        }
        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(accentColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // Here shuffle and repeat get the inactive tint; updateShuffleIcon and
            // updateRepeatIcon give the accent to an active mode when they next run.
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        timeTextView = (TextView) findViewById(R.id.time_total);
        if (timeTextView != null) {
            timeTextView.setTextColor(accentColor);
        }
    }

    /**
     * Starts SetRingtoneService for one track after a chain of checks, each failure ending in a
     * toast: external storage mounted, a list present, a valid index with an item, the item not a
     * live stream, and for the ringtone type a phone-capable device. Example: an alarm sound on a
     * device without telephony passes, but a ringtone on it does not.
     */
    private void setRingtone(int track, int ringtoneType) {

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }
                if (item != null) {
                    if (item.stream.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneCapable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Fire an Intent to set the ringtone in the background
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The item, the list's folder and the RingtoneManager type are all the service
                    // gets from here.
                    intent.putExtra("com.velrano.bdounIka3.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.velrano.bdounIka3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.velrano.bdounIka3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /** Plays the given track through the audio service. */
    private void playTrack(int position) {
        // Plays one track through the service. The local current index moves first, even if the
        // checks below then stop playback. The service gets this list and a play intent for the
        // index; if it is not bound yet, bindService is called with the same intent and the
        // controls refresh on connection instead of here.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (((adapter != null) ? adapter.getItem(position) : null) != null && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velrano.bdounIka3.extra.TRACK_INDEX", position);
            startService(intent);
            // titleView is dropped so that the next setTrackTitle looks the view up again.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(String title) {
        // statusText records the title even when the view is not found.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /** Start the service that will expand the playlist. */
    private void expandPlaylist() {

        // Starts expansion. A list built from this screen's path, modes and class name becomes the
        // manager's current list before the service starts, and the intent names the resource
        // arrays holding the track files, titles, descriptions and types. The manager is asked to
        // save after expanding, and answers with PLAYLIST_EXPANDED or an ERROR status.
        Intent intent = new Intent("com.velrano.bdounIka3.Audio142431.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio142431_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio142431/playlist_605138_503402_142431";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio142431_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio142431_track_files);
        intent.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio142431_track_titles);
        intent.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio142431_track_descriptions);
        intent.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio142431_track_types);
        intent.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.FILENAME", "Audio142431_playlist.json");
        intent.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // start the refresh spinner
        startRefreshSpin();
    }

    /**
     * Shows playlist in the list view, creating the adapter on first use and otherwise swapping
     * its list. It then scrolls to the row saved by saveListState, or 0 if none, and consumes the
     * auto-play flags in the same way as the player connection.
     */
    private void refreshAdapter() {
        // Ignore this action if the view doesn't exist
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio142431);
                recyclerView.setAdapter(adapter);
            }
            else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Get the list state
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Scroll to the saved list index
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Start over on playlist
            if (playlist != null) {
                if (audioService != null) {
                    if (autoPlayTrack >= 0) {
                        boolean match = playlist.matches(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        shouldAutoPlay = false;
                    }
                    else if (shouldAutoPlay) {
                        boolean match = playlist.matches(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                            playTrack(0);
                        }
                        shouldAutoPlay = false;
                    }
                }
            }
        }
    }

    /**
     * Shuffle and repeat live in this named file, apart from getPreferences, which holds the list
     * row and play state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.velrano.bdounIka3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved repeat mode, or OFF when none is saved; valueOf throws if the stored text
     * is not a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            // Set repeat mode from local playlist or audio service
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Returns the saved shuffle mode, or SEQUENTIAL when none is saved; valueOf throws if the
     * stored text is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            // Set shuffle mode from local playlist or audio service
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the list's
     * playback state and current index. Example: with rows 3 to 9 fully on screen it stores 3,
     * which refreshAdapter later scrolls to.
     */
    private void saveListState() {

        // Get list state
        if (layoutManager != null) {
            int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visiblePosition == RecyclerView.NO_POSITION) {
                visiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Save list index
                    editor.putInt("listIndex", visiblePosition);
                    if (playlist != null) {
                        // Save current playing state
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * This screen's list counts as active when the service's list matches it; the receivers, the
     * controls and several menu actions act only then.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the result is
     * true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                canWrite = false;
            }
        }
        return canWrite;
    }

    /**
     * True when no TelephonyManager is available; otherwise false only for PHONE_TYPE_NONE.
     */
    private boolean isPhoneCapable() {
        boolean phoneCapable = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            // phone-capable if the phone type is not NONE
            phoneCapable = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return phoneCapable;
    }

    /**
     * Without the menu item the spin is deferred, and onCreateOptionsMenu starts it because
     * progressWhenReady is set.
     */
    private void startRefreshSpin() {
        progressWhenReady = (refreshItem == null);
        if (refreshItem != null) {
            // Start the refresh spin
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Also clears the deferred request, so a menu built later does not spin.
     */
    private void stopRefreshSpin() {
        // Stop the refresh spin
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. With no service or
     * another list playing, everything resets to 0:00 and no_track and the rows are rebound.
     * Otherwise a prepared track sets the bar's maximum, position and times and starts
     * progressUpdater while playing, and an unprepared one zeroes the bar. The seek listener is
     * installed anew on each call.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isPlaylistActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPause(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                // Update all visible items
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Enable the seek bar
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                // Set the seekbar to the maximum duration
                seekBar.setMax(audioService.getDuration());
                // The service's text replaces the title only when none is shown yet or the title
                // reads no_track, so an error or status text stays.
                if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                    // Set the title of the current track
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Set the seekbar to current progress and time
                String currentTime = "0:00";
                int currentPos = audioService.getPosition();
                if (currentPos != -1) {
                    seekBar.setProgress(currentPos);
                    currentTime = TimeFormatter.format(currentPos);
                }
                else {
                    seekBar.setProgress(0);
                }
                setCurrentTime(currentTime);

                // Set the total time
                String totalTime = "0:00";
                int duration = audioService.getDuration();
                // A duration of -1 leaves the total at 0:00.
                if (duration != -1) {
                    totalTime = TimeFormatter.format(duration);
                }
                setTotalTime(totalTime);

                // Check back in a second to update the progress indicator
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // Listen for changes from the user
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek; progress that this class sets itself arrives
                    // with fromUser false.
                    if (fromUser) {
                        if (audioService != null) {
                            // A drag while another list plays moves only the time text.
                            if (isPlaylistActive()) {
                                // Update the service
                                audioService.seekTo(progress);
                            }

                            // Update the current time view
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Update the play-pause button
            updatePlayPause(audioService.isPlaying());
        }
    }

    /**
     * Hands playlist to the manager as its current list before the save starts, since the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        // Save changes to the Playlist
        Intent intent = new Intent("com.velrano.bdounIka3.Audio142431.PlaylistManager.action.SAVE", null, this, Audio142431_PlaylistManager.class);
        intent.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.FILENAME", "Audio142431_playlist.json");
        Audio142431_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to their names; any other value throws, and setRingtone
     * passes only these three.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int id = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    private void stopBlink() {
        // The time view is made visible again, so stopping during the hidden phase of a blink does
        // not leave the time hidden.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lower-cases the type name and appends a suffix, giving audio_event.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Called when an item is clicked.
     *
     * @param position The position of the item clicked.
     */
    @Override
    public final void onTrackClick(int position) {
        // Ignore click on missing items
        if (position < 0) {
            // A negative position means no track. Any other position goes to playTrack, which
            // checks the adapter for an item.
            return;
        }

        // Handle single click to play
        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Called when a context menu is requested.
     *
     * @param menu     A menu to populate as the context menu.
     * @param position The position of the item clicked.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int position) {

        // Positions outside the list get no menu. Every entry carries the position as its item id;
        // the info entry needs an actual item, and the ringtone entry also a phone-capable device.
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && isPhoneCapable()) {
            menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio142431_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
     * Return from the write-settings screen. If access was granted and a sound request waits, it
     * continues to the storage permission check; if not, the request is dropped. Every result also
     * reaches the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSIONS) {
            if (canWriteSettings()) {
                // If the permission has been granted and there's a waiting request, check whether
                // external storage permission remains
                if ((permissionRequestCode != -1) && (pendingTrack != -1)) {
                    ensureStoragePermission(permissionRequestCode, pendingTrack);
                }
            }
            else {
                // Settings permission denied, clear any pending request
                permissionRequestCode = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(final View v) {
        // Dispatches the control buttons. Play hands the list to the service and plays its current
        // index, or index 0 without a list.
        if (v != null) {
            final int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.velrano.bdounIka3.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.velrano.bdounIka3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev) {
                // While this list is not active, previous and next only move the local current
                // index and rebind the rows; nothing starts playing.
                if (isPlaylistActive()) {
                    // Move back to the previous item
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    // Move forward to the next item
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, starting from the
                // saved mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String shuffleText;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    shuffleText = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    shuffleText = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffleMode, shuffleText);
            }
            else if (viewId == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                String repeatText;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        repeatText = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, repeatText);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        repeatText = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, repeatText);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        repeatText = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, repeatText);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * This method is called whenever an item in the context menu is selected.
     *
     * @param item The menu item that was selected.
     * @return true if the item selection was handled.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Item ids hold track positions, and an id of -1 is passed to the base class.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Check for context menu on the track list
        int groupId = item.getGroupId();
        switch (groupId) {
            case CONTEXT_MENU_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.stream.isLive();
                        // The info entry only records the item and opens the progress dialog;
                        // onPrepareDialog then starts the lookup.
                        pendingItem = audioItem;
                        showDialog(DIALOG_PROGRESS_RESOLVE_INFO);
                    }
                }
                break;
            case CONTEXT_MENU_RINGTONE:
                // Set ringtone
                if (ringtoneEnabled) {
                    // Setting any sound needs write-settings access first and storage permission
                    // second. Without the first, requestWriteSettingsPermission asks for it and
                    // onActivityResult resumes the chain.
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_SET_RINGTONE_PERMISSIONS, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE_PERMISSIONS, position);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:
                // Set notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_SET_NOTIFICATION_SOUND_PERMISSIONS, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND_PERMISSIONS, position);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM:
                // Set alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_SET_ALARM_SOUND_PERMISSIONS, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND_PERMISSIONS, position);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    // Get the now playing description
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The share text comes from nowPlayingText and falls back to the app
                            // name when it is empty.
                            String nowPlaying = nowPlayingText(audioItem);

                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                            }

                            // Start a share action with the text
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case CONTEXT_MENU_DOWNLOAD:
                // Download the track, then play it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    boolean validAudioItem = (audioItem != null) && audioItem.isCacheable();
                    if (validAudioItem && !audioItem.stream.isLive()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so it is
                        // not matched with an earlier pending intent for an equal intent.
                        int requestId = IdGenerator.next();
                        String trackName = audioItem.title;
                        // The play intent is kept for after the download: it names the track, the
                        // playlist id, the manager's action prefix, the title if any, and a
                        // pending intent that reloads the saved list file.
                        Intent playIntent = new Intent("com.velrano.bdounIka3.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.velrano.bdounIka3.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.velrano.bdounIka3.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.velrano.bdounIka3.extra.PLAYLIST_ID", playlist.playlistId);
                        }
                        playIntent.putExtra("com.velrano.bdounIka3.extra.PLAYLIST_MANAGER_PREFIX", Audio142431_PlaylistManager.getActionPrefix());
                        if ((trackName != null) && !trackName.isEmpty()) {
                            playIntent.putExtra("com.velrano.bdounIka3.extra.TITLE", trackName);
                        }
                        Intent listIntent = Audio142431_PlaylistManager.loadIntent(this, "Audio142431_playlist.json");
                        playIntent.putExtra("com.velrano.bdounIka3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), listIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound, the download starts through it.
                            // Otherwise a DOWNLOAD intent with AUTOPLAY true starts the service
                            // and carries the pending play intent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playPendingIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.velrano.bdounIka3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.velrano.bdounIka3.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.velrano.bdounIka3.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.velrano.bdounIka3.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cacheIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CACHE:
                // Start download operation via the cache service
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    boolean validAudioItem = (audioItem != null) && audioItem.isCacheable();
                    if (validAudioItem && !audioItem.stream.isLive()) {
                        // Caching only queues the download. With the service unbound, the DOWNLOAD
                        // intent carries AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.velrano.bdounIka3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velrano.bdounIka3.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.velrano.bdounIka3.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CANCEL:
                // Cancel download operation via the cache service
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_RESUME:
                // Play via audio service
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the list's current track while the service plays this
            // list; for any other row nothing happens.
            case CONTEXT_MENU_PAUSE:
                // Pause the current track
                if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // Update service
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    // Pause service
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_STOP:
                // Stop the current track
                if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // Update service
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    // Stop service
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_RESTART:
                // Restart the track from the beginning
                if ((audioService != null) && (playlist != null)) {
                    // Restart on the current track of the playing list seeks to 0 and zeroes its
                    // cached progress. On any other row only the cached progress is zeroed, which
                    // needs the cache service. The rows are rebound when either happened.
                    boolean updated = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // Update service
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        // Update cache service
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        updated = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        updated = true;
                    }
                    if (updated) {
                        // Update adapter
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CLEAR:
                // Delete the file via the cache service
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletion goes through the bound service when there is one, and otherwise
                        // through a DELETE intent.
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.velrano.bdounIka3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velrano.bdounIka3.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above returns true, including ones whose checks did nothing.
        return true;
    }

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState If the activity is being re-initialized after previously being shut down, then this Bundle
     *                           contains the data it most recently supplied. Otherwise it is null.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Call parent
        super.onCreate(savedInstanceState);

        // onStart registers all three receivers with this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio142431_activity_title);

        // The media controls come from a ViewStub inflated here; with NO_ID the inflated root
        // keeps the id from its own layout.
        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        if (controlsView != null) {
            // Inflate the media controls
            controlsView.setLayoutResource(R.layout.music_controls);
            controlsView.setInflatedId(View.NO_ID);
            View inflatedView = controlsView.inflate();
            if (inflatedView == null) {
                controlsView.setVisibility(View.GONE);
            }
        }

        // Each control button is wired to onClick only if it is present in the layout.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton skipBack = (ImageButton) findViewById(R.id.prev);
        if (skipBack != null) {
            skipBack.setOnClickListener(this);
        }
        ImageButton skipForward = (ImageButton) findViewById(R.id.next);
        if (skipForward != null) {
            skipForward.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The layout must contain the recycler, since it is used here and in several handlers
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // grab the app name resource
        if (appNameRes == -1) {
            // -1 means the app name resource has not been fetched yet.
            appNameRes = AppInfo.getAppNameRes(this);
        }

        // restore any other state
        boolean showingInfo = false;
        // Restores the info dialog state, the title, and the refresh and expandability flags saved
        // by onSaveInstanceState.
        if (savedInstanceState != null) {
            // restore any info dialog in progress
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup under way counts as showing info, which makes onCreate load the saved list
            // with a maximum age of 0 below.
            if (pendingItem != null) {
                showingInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // restore the title
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown at once; setTrackTitle records it in statusText again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // get refresh action progress state
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // auto play on a specific track?
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // "AutoPlayTrack" picks a track to start on a fresh start, and -1 means none.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            // fromNotification suppresses the first-track auto-play.
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh start from the launcher sets shouldAutoPlay, while a recreation or a
        // start from the notification does not.
        shouldAutoPlay = (savedInstanceState == null) && !fromNotification;

        // Only while the manager is idle does onCreate choose the list source. An expandable list
        // is loaded from its file; otherwise the list is built here from the resource arrays.
        if (!Audio142431_PlaylistManager.isLoadingOrExpanding(this)) {
            // The playlist has not been set up
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio142431_track_types, R.array.Audio142431_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The maximum age is 24 hours normally, and 0 while an info dialog or lookup is
                // being restored.
                loadPlaylist(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
            }
            else {
                // Build the playlist from the resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio142431/playlist_605138_503402_142431";
                // addTracks reads the files, titles, descriptions and types arrays for this
                // screen.
                Playlist.PlaylistExpander tracks = builder.addTracks(this, R.array.Audio142431_track_files,
                        R.array.Audio142431_track_titles,
                        R.array.Audio142431_track_descriptions,
                        R.array.Audio142431_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.className = getClass().getName();
                // The built list is shown right away; no manager broadcast follows in this branch.
                playlist = tracks.build();
                refreshAdapter();
            }
        }
        else {
            // While the manager is loading or expanding, expandability is recomputed only on a
            // fresh start; after recreation the saved flags stand. This branch does not assign
            // playlist: the manager's broadcast brings it.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio142431_track_types, R.array.Audio142431_track_files);
                needRefresh = playlistExpandable;
            }
            // A running expansion is shown by the refresh spin, deferred until the menu exists.
            if (Audio142431_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // Applies theme-derived tints now; onToolbarSwatchReady may replace them later.
        applyToolbarColors(-1);
    }

    /**
     * Builds the managed dialogs. The info dialog inflates infoView, and OK and cancel both clear
     * showingTrackInfo so that state saving no longer records it. The progress dialog's cancel
     * stops a running lookup, clears pendingItem and removes the dialog so that the next lookup
     * builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_PROGRESS_RESOLVE_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (resolveTask != null) {
                            resolveTask.cancel(true);
                            resolveTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS_RESOLVE_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Pins share to the bar with its icon, or removes it. The refresh item stays only when
     * needRefresh is set, and a spin requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpin();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again once the base class reports the delayed ad load.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any lookup and drops the service reference; the binding itself is undone in onStop.
     */
    @Override
    protected void onDestroy() {
        if (resolveTask != null) {
            resolveTask.cancel(true);
            resolveTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // The current-track item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Save the list position and expand the playlist again
                saveListState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat items need a list and are otherwise left to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.share: {
                // Get the now playing description
                String nowPlaying = "";
                // The share text prefers the service's now-playing text when a track is prepared,
                // adding the uri of a remote item. Otherwise the list's current item is formatted,
                // and with neither the app name is used.
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if ((current != null) && current.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + current.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = nowPlayingText(playlist.getCurrentItem());
                }
                String text = (nowPlaying.length() == 0) ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes)) : nowPlaying;

                // Start a share action with the text
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                // start the service to handle the "stop" action
                if (audioService != null) {
                    // Stop counts as handled even without a service.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            // process the parent options menu items
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Called when the activity goes into the background.
     */
    @Override
    protected void onPause() {
        // The list row is saved each time the activity leaves the foreground.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Prepare a dialog for display.
     *
     * @param id     The dialog identifier
     * @param dialog The dialog
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Fills the managed dialogs before each showing.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Set title
                if (showingTrackInfo) {
                    if (infoView != null) {
                        TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            titleText.setText((infoTitle != null) && (infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title));
                        }
                        View artistHeading = infoView.findViewById(R.id.artist_heading);
                        View artistLine = infoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
                        if ((infoArtist != null) && (infoArtist.length() > 0)) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(infoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }
                        View albumHeading = infoView.findViewById(R.id.album_heading);
                        View albumLine = infoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
                        if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(infoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }
                        View yearHeading = infoView.findViewById(R.id.year_heading);
                        View yearLine = infoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
                        if ((infoYear != null) && (infoYear.length() > 0)) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(infoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
                        if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(infoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }
                        View descriptionHeading = infoView.findViewById(R.id.description_heading);
                        View descriptionLine = infoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
                        if ((infoDescription != null) && (infoDescription.length() > 0)) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(infoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so that it runs after the dialog has
                                    // laid out the description.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, infoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_PROGRESS_RESOLVE_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // The metadata source depends on the item: live streams use OnlineInfoTask,
                    // assets use AssetInfoTask on a file descriptor, and everything else uses
                    // FileInfoTask. Every failure still ends in showTrackInfo with empty info,
                    // which also closes the progress dialog.
                    if (item.stream.isLive()) {
                        // A stream URI equal to lastBadUri is not queried; its dialog opens with
                        // empty stream info.
                        if (differsFromLastBadUri(item.uri)) {
                            pendingItem = item;
                            // Prepare the info task
                            StreamInfoCallback callback = new StreamInfoCallback() {
                                @Override
                                public void callback(StreamInfo streamInfo) {
                                    showTrackInfo(item, streamInfo.shoutcastInfo);
                                }
                            };
                            OnlineInfoTask task = new OnlineInfoTask(callback);
                            resolveTask = task;
                            task.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        StreamInfoCallback callback = new StreamInfoCallback() {
                            @Override
                            public void callback(StreamInfo streamInfo) {
                                showTrackInfo(item, streamInfo.shoutcastInfo);
                            }
                        };
                        if (item.isAsset()) {
                            // Prepare the metadata task
                            AssetInfoTask task = new AssetInfoTask(callback);
                            resolveTask = task;
                            try {
                                // Example: folder music and uri a.mp3 give the asset path
                                // music/a.mp3; with no folder, the uri is used as it is.
                                String path = item.uri;
                                String folder = playlist.folder;
                                if ((folder != null) && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                // Resolve track info in background
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(path);
                                task.execute(fileDescriptor);
                            }
                            catch (IOException ioe) {
                                // A missing asset clears the lookup and posts showTrackInfo with
                                // empty info, so the progress dialog closes and an info dialog
                                // with just the title opens.
                                ioe.printStackTrace();
                                resolveTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Resolve track info in background
                            FileInfoTask task = new FileInfoTask(callback);
                            resolveTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else {
                    // Without a pending item there is nothing to look up, so the progress dialog
                    // is removed by a post that runs after this preparation returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS_RESOLVE_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Prepares the options menu by checking the current shuffle and repeat modes.
     *
     * @param menu The menu.
     * @return the result of the parent implementation.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Shuffle mode
        MenuItem shuffleParentItem = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu items that match the saved modes; an unknown repeat mode checks the
        // off item.
        if (shuffleParentItem != null) {
            SubMenu shuffleMenu = shuffleParentItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        // Repeat mode
        MenuItem repeatParentItem = menu.findItem(R.id.repeat_mode);
        if (repeatParentItem != null) {
            SubMenu repeatMenu = repeatParentItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatOn = R.id.repeat_mode_off;
                switch (repeatMode) {
                    default:
                    case OFF:
                        break;
                    case ONE_TRACK:
                        repeatOn = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatOn = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(repeatOn);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handle the results of the permission grant attempt
        switch (requestCode) {
            case REQUEST_SET_RINGTONE_PERMISSIONS:
                // An empty grantResults, which Android delivers when the request is interrupted,
                // counts as denied.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // OK, permission granted
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                // else permission was not granted: nothing to do
                break;
            case REQUEST_SET_NOTIFICATION_SOUND_PERMISSIONS:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // OK, permission granted
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                // else permission was not granted: nothing to do
                break;
            case REQUEST_SET_ALARM_SOUND_PERMISSIONS:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // OK, permission granted
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                // else permission was not granted: nothing to do
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, whether granted or not.
        permissionRequestCode = -1;
        pendingTrack = -1;
    }

    /**
     * Called when the stopped activity is started again.
     */
    @Override
    protected void onRestart() {
        // Only expandable lists resume here. Status EXPANDED starts a new expansion, SAVED reloads
        // the file with a 24-hour maximum age, and any other status does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            // Expandable playlist, continue from where the playlist manager left off
            PlaylistStatus status = Audio142431_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when an activity is restored to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called when the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called to save the activity state before the activity is killed.
     *
     * @param outState A Bundle in which to place any state information you wish to save.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Saves the same keys that onCreate restores. The scroll offset is read only while the
        // info dialog is showing and its view exists, and pendingItem is stored only while a
        // lookup is under way.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (infoView != null) {
                View scrollView = infoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    infoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", infoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        // Keep track of Action-Bar menu item state
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Called when the activity is becoming visible to the user.
     */
    @Override
    protected void onStart() {
        // Reads the player type preference again on each start.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if (!serviceBound && !serviceBinding) {
            // Save the binding state
            serviceBinding = true;

            // The player is bound only when it is neither bound nor binding, since both flags last
            // until onStop; BIND_AUTO_CREATE creates the service if it is not running.
            Intent bindIntent = new Intent("com.velrano.bdounIka3.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.velrano.bdounIka3.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unbind in every onStop.
        bindService(new Intent("com.velrano.bdounIka3.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register broadcast audioReceiver
        if (audioReceiver == null) {
            // Local broadcasts from the player: state, now-playing text, position, track and
            // error.
            IntentFilter updateFilter = new IntentFilter("com.velrano.bdounIka3.broadcast.STATE_CHANGED");
            updateFilter.addAction("com.velrano.bdounIka3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            updateFilter.addAction("com.velrano.bdounIka3.broadcast.POSITION_CHANGED");
            updateFilter.addAction("com.velrano.bdounIka3.broadcast.TRACK_CHANGED");
            updateFilter.addAction("com.velrano.bdounIka3.broadcast.ERROR");

            // Use default filter so Intent needs only setAction(), not setDataAndType()
            updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, updateFilter);
            }
        }

        // Register broadcast receivers
        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.velrano.bdounIka3.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.velrano.bdounIka3.SetRingtoneService.ERROR");
            // Use default filter so Intent needs only setAction(), not setDataAndType()
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.velrano.bdounIka3.Audio142431.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.velrano.bdounIka3.Audio142431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.velrano.bdounIka3.Audio142431.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.velrano.bdounIka3.Audio142431.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.velrano.bdounIka3.Audio142431.PlaylistManager.broadcast.ERROR");
            // Use default filter so Intent needs only setAction(), not setDataAndType()
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Update the player controls to the current state
        updateControls();
    }

    /**
     * Called when the activity is no longer visible to the user, but still exists in memory.
     */
    @Override
    protected void onStop() {
        // Saves an expandable list unless the manager is already saving or expanding, then undoes
        // the cache task, bindings and receivers set up since onStart.
        super.onStop();

        // Save potentially updated playlist
        if (playlistExpandable && !Audio142431_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel cache task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the service
        if (serviceBound || serviceBinding) {
            // A completed or a pending binding is undone here. serviceBinding is reset with it so
            // that onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The cache connection is unbound on every stop, paired with the bind in each onStart.
        unbindService(cacheConnection);

        // Unregister broadcast receivers
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so that the next start looks them up again.
        titleView = null;
        seekBar = null;

        // Stopping the spin also clears progressWhenReady.
        stopRefreshSpin();
    }

    /**
     * Called when the toolbar palette is ready.
     *
     * @param color     The palette color
     * @param textColor The color for the media control icons and text
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {

        // A color of -1 means no palette color, and the controls keep their background. textColor
        // is passed on as it is, and a -1 there makes applyToolbarColors use the theme.
        if (color != -1) {
            toolbarColor = color;

            // Apply the color to the media controls
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the content view of the activity.
     */
    @Override
    protected void setContentView() {
        // The layout set here supplies the views that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

}
