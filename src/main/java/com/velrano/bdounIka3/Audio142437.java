/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, while an
 * AudioCacheService handles downloads of individual tracks. The playlist is either built at once
 * from resource arrays, or loaded and expanded by Audio142437_PlaylistManager through
 * started-service intents whose results come back as local broadcasts. onStart binds both services
 * and registers the three receivers, and onStop saves the playlist, unbinds and unregisters, so
 * the two must stay paired. The playlist field, the bound service and the autoplay flags are
 * shared: whichever of refreshAdapter or onServiceConnected first sees both a playlist and a
 * service consumes the pending autoplay. Context menu groups route "set as" requests through the
 * write-settings and storage permission flows, carrying the request in pendingRequestCode and
 * pendingTrackIndex.
 */
package com.velrano.bdounIka3;

import android.Manifest;
import android.app.Activity;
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
 * Passed as `this` three times to AudioListAdapter in refreshAdapter, so the activity receives the
 * control-button clicks, the row clicks and the context-menu creation for every row.
 */
public class Audio142437 extends AndromoActivity implements View.OnClickListener,
    AudioListAdapter.TrackClickListener, AudioListAdapter.TrackContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
     * using the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Obtained in onCreate; all three receivers are registered and unregistered through it, so
     * they only see broadcasts sent inside this app process.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * A non-null receiver field means it is currently registered: onStart creates and registers a
     * receiver only while its field is null, and onStop unregisters it and sets the field back to
     * null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set by onToolbarSwatchReady and painted as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * True when Playlist.isExpandable reports that the track resource arrays need expanding. When
     * true, the playlist goes through the manager service: it is loaded or expanded on start,
     * saved in onStop and rechecked in onRestart. The value survives re-creation under
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. refreshAdapter or
     * onServiceConnected clears it, whichever first has both a playlist and a bound service, so
     * autoplay runs at most once.
     */
    private boolean autoPlayPending;
    /**
     * Set to true when a non-configuration instance is retained, and reset in each onPause.
     */
    private boolean retainingConfig;
    /**
     * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills its fields and
     * onSaveInstanceState reads the description scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's description ScrollView. It is reset to 0 whenever new
     * info is loaded and restored after re-creation, then applied in a posted runnable.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 shows. showTrackInfo or the TrackInfoLoader listener
     * fills them, and they are saved to the instance state so the dialog can be refilled after
     * re-creation; a null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched while progress dialog 3 is up. It is parcelled as
     * "GettingTrackInfo", and a restored value marks track info as restoring in onCreate. It is
     * cleared when the info arrives, on cancel and in onDestroy.
     */
    AudioItem pendingTrack;
    /**
     * Last text passed to setTitleText, kept even when no title view exists. Several checks
     * compare it with R.string.no_track to decide whether the title may be cleared or overwritten.
     */
    private String statusText;
    /**
     * The running info task, whichever kind onPrepareDialog started. Cancelling dialog 3 and
     * onDestroy both cancel it; the info listeners clear it when they finish.
     */
    TrackInfoLoader pendingTask;
    /**
     * Uri of the last live stream whose statistics came back null. differsFromLast compares
     * against it so the same stream is not queried again. It is saved under "LastBad7Html" and
     * declared volatile, so a write made on another thread is visible to readers.
     */
    volatile String lastBadUri;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action found in onCreateOptionsMenu. It stays null until the menu exists and
     * when the menu drops the refresh entry; start and stop of the refresh animation depend on it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation requested before refreshItem existed, and is saved across
     * re-creation as "StartProgressWhenActionReady".
     */
    private boolean refreshAnimationPending;
    /**
     * Whether the options menu keeps the refresh item. It is set only for expandable playlists and
     * saved as "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * True while track info dialog 2 is meant to be visible. Its OK and cancel listeners clear it,
     * and onCreate uses it to load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Cancelled with interruption and dropped in onStop, so a cache sync never runs across a stop.
     */
    private CacheSyncTask cacheTask;
    /**
     * The list shown in the RecyclerView. It can be replaced by the manager's loaded or expanded
     * instance, or by the service's own instance when the two match, after which both refer to the
     * same object.
     */
    private Playlist playlist;
    private CacheServiceHandle cacheController;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Taken from the binder's reference when the connection comes up. It is null before binding
     * and after onDestroy, which is why almost every use checks it first.
     */
    private AudioService audioService;
    /**
     * The seekBar and title view are looked up lazily; onStop nulls both so the next refresh looks
     * them up in the current layout again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name, looked up once in onCreate; -1 means not yet known.
     */
    int appNameRes = -1;

    // Pending "set as" request: the sound type and the track index
    private int pendingRequestCode = -1;
    /**
     * Both values are -1 when no request is pending. They are set together and cleared together
     * after the request finishes, is refused or is cancelled.
     */
    private int pendingTrackIndex = -1;

    // -------------------------------------------------------------------------
    // PLAYBACK

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reused by showToast, so quick messages replace the text of one Toast instead of creating a
     * new one each time.
     */
    private Toast toast = null;

    /**
     * Both colours are overwritten by applyThemeColors in onCreate and again when the toolbar
     * swatch arrives; the indicators tint with them.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound is set in the connection callback. bindRequested is set before bindService, so
     * onStart does not bind a second time while a connection is pending; onStop unbinds when
     * either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both the creation of the context-menu entries and the handling of the
     * matching groups.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Flipped by each blink step to alternate the current-time view between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that owns the views;
     * dialog and info work is posted here.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Read from the default display in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack", read only on a fresh start; -1
     * means none. Once consumed it goes back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binder and reconciles the service's playlist with the local one
     * before any autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is cast to ServiceBinder, and the service comes from its reference.
            audioService = (AudioService)((ServiceBinder)service).reference.get();
            serviceBound = true;

            // Make sure title bar and play/pause button show the correct icons
            refreshPlaybackUi();
            // A service paused on this very playlist makes the current-time text blink.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                // Make current position indicator blink
                if (blinkHelper != null)
                    blinkHelper.start();
            }

            // Make sure service playlist is set
            if (playlist != null && audioService != null)
            {
                // Get the playlist maintained by the service
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist means nothing is queued yet. The local
                // playlist is handed over with startPosition 0 and autoplay off, so binding alone
                // never starts playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // Playlist not set yet - set it now
                    audioService.setPlaylist(playlist);
                    // startPosition 0 and autostart off are set after every hand-over, so the
                    // service starts from the beginning of a track and waits for an explicit play.
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                else
                {
                    // When the playlists match, the activity adopts the service's instance, so the
                    // current index and state the service tracks show up in the list; a
                    // non-matching service playlist, which belongs to other playback, is left
                    // untouched.
                    if (playlist.matches(servicePlaylist))
                    {
                        // Use the playlist maintained by the service
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        // The adapter is switched to the same object, so the rows reflect the
                        // service's current track.
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit AutoPlayTrack from the launching intent wins over the generic
                // autoplay of track 0. Both flags are cleared so a later reconnect does not start
                // playback again. As in refreshAdapter, autoplay starts only when the service is
                // stopped, or paused on a different playlist.
                boolean mayPlay = audioService.isStopped() ||
                    (audioService.isPaused() && !isPlayingCurrentPlaylist());
                // mayPlay example: a service paused on another playlist gives mayPlay true, so the
                // requested track starts here; a pause on this playlist gives false and only the
                // flags are cleared.
                if (autoPlayTrack >= 0)
                {
                    if (mayPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Start playback
                    if (mayPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are refreshed after binding, because the shuffle and repeat lookups
            // can fall back to the service's values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service binder; it is unbound unconditionally in onStop, matching the
     * unconditional bind in onStart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Same binder pattern as playback: cast to ServiceBinder, and the service comes from
            // its reference.
            cacheService = (AudioCacheService)((ServiceBinder)service).reference.get();
            cacheBound = true;
            // Calls mergeFile on the shared cache data before setCurrent switches the service to
            // this activity's own cache file; the two calls run in this order.
            cacheService.mergeFile("audio_cache.dat");
            cacheService.setCurrent("Audio142437_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // cacheController is dropped together with the cache service connection.
            cacheController = null;
        }
    };

    // -------------------------------------------------------------------------

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Every broadcast is dropped unless the service plays this playlist, so playback started
     * elsewhere does not move this screen's seek bar, title or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.velrano.bdounIka3.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.velrano.bdounIka3.extra.STATE");

                // The STATE extra must be the name of a PlaybackState constant; valueOf throws for
                // a null or unknown name.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Stopped:
                        // The seek bar may have been nulled by onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared on stop only when it does not already show the
                        // no-track text; otherwise the no-track message stays visible.
                        if (statusText != null && statusText.equals(
                            getString(R.string.no_track)) == false)
                        {
                            setTitleText("");
                        }
                        break;

                    // While preparing, the buttons already show pause, and the position reads 0:00
                    // until playback reports progress.
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // refreshPlaybackUi sets the seek bar maximum and the total time, and
                        // starts the one-second progress updates.
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // On pause the play button comes back and the position starts blinking;
                        // stopBlinking in the other states ends the blinking.
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null)
                            blinkHelper.start();

                        break;
                }

                // Update the adapter (to set the "playing" icon)
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.velrano.bdounIka3.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position is in milliseconds, on the same scale as the seek bar maximum
                    // set from getDuration; for example, 83000 shows as the time TimeFormatter
                    // gives for 83 seconds.
                    int milliseconds = intent.getIntExtra(
                        "com.velrano.bdounIka3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(milliseconds);
                    setCurrentTimeText(TimeFormatter.format(milliseconds));
                }
            }
            else if ("com.velrano.bdounIka3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra(
                    "com.velrano.bdounIka3.extra.NOW_PLAYING_TEXT");

                // A null or empty now-playing text becomes the no-track string, which later lets
                // refreshPlaybackUi overwrite the title.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    // Don't show the now playing text while stopped
                    if (audioService != null &&
                        audioService.getState() ==
                            AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        statusText.equals(
                            getString(R.string.no_track)) == false)
                    {
                        // A stopped service with a real title on screen gets an empty title rather
                        // than stale now-playing text.
                        text = "";
                    }
                }

                setTitleText(text);
            }
            else if ("com.velrano.bdounIka3.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.velrano.bdounIka3.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra(
                    "com.velrano.bdounIka3.extra.ERROR_MESSAGE");
                // An error message replaces the title only when one is present.
                if (message != null)
                    setTitleText(message);
            }
        }
    }
    // -------------------------------------------------------------------------
    // BlinkHandler is a utility class to blink TextView text.

    private BlinkHandler blinkHelper = new BlinkHandler(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // -------------------------------------------------------------------------
    // ProgressUpdater is Runnable to update the progress bar while playing

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null)
                return;

            if (seekBar == null)
                return;

            int seekPosition = audioService.getPosition();

            if (seekPosition != -1)
            {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
            else
            {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    // -------------------------------------------------------------------------
    // CONTENT PLAYING RELATED

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio142437_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    // -------------------------------------------------------------------------
    // MENU ITEM CLICK CALLBACKS

    private String getNowPlayingText(AudioItem item)
    {
        String title = "";
        if (item != null &&
            item.title != null && item.title.length() > 0)
        {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            title = item.title;
            if (hasAlbum || hasArtist || hasYear)
            {
                title += " (";

                if (hasAlbum)
                {
                    title += album;
                    if (hasArtist)
                        title += ", " + artist;
                    if (hasYear)
                        title += ", " + year;
                }
                else if (hasArtist)
                {
                    title += artist;
                    if (hasYear)
                        title += ", " + year;
                }
                else if (hasYear)
                {
                    title += year;
                }

                title += ")";
            }

            if (item.isRemote())
            {
                if (title.length() > 0)
                    title += " ";

                title += item.uri;
            }
        }
        else if (item != null && item.uri != null && item.uri.length() > 0)
        {
            title = item.uri;
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Stores the request, then asks for confirmation. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult resumes the request from the
     * stored fields. Cancel, dismissal or any other button clears them.
     */
    private void requestWriteSettingsPermission(final int type, final int position)
    {
        pendingRequestCode = type;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                            new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse(
                            "package:com.velrano.bdounIka3"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Request code 50 comes only from requestWriteSettingsPermission. The result code is not used:
     * the permission is checked directly, and the request continues only when both stored fields
     * are set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Result of the write settings screen
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Continue on registered action if we have one
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    // Goes through the storage-permission step next, which stores the same type
                    // and position again.
                    ensureWritePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // Every result, including code 50, is still passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The same listener handles both buttons and tells them apart by `which`; the cancel listener
     * covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener yesNoListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder =
            new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, yesNoListener)
        .setNegativeButton(android.R.string.cancel, yesNoListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    /**
     * type is 1, 2 or 3 for ringtone, notification sound or alarm sound, and position is the
     * track position. The type doubles as the runtime-permission request code, so
     * onRequestPermissionsResult maps it back, while the position waits in pendingTrackIndex.
     */
    private void ensureWritePermissionThenSet(final int type, final int position)
    {
        // Save the requested setting/options so that we can do it after
        // the user accepts the write to storage permission.
        pendingRequestCode = type;
        pendingTrackIndex = position;

        // Without storage permission the request waits; with it, the sound is set right away and
        // the pending fields are cleared.
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // A rationale dialog comes first when the system asks for one; its OK button requests
            // the permission using pendingRequestCode, which equals the type, as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio142437.this,
                                    new String[]
                                    {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    },
                                    pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // The request code is the type, 1 to 3, which onRequestPermissionsResult maps back
                // to a RingtoneManager type.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        }
        else
        {
            // We already have write permission
            switch (type)
            {
                // Save as ringtone
                case 1:
                    setTrackAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                // Save as notification sound
                case 2:
                    setTrackAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                // Save as alarm sound
                case 3:
                    setTrackAs(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected void setContentView()
    {
        // Calls the framework overload with the audio layout; it takes the place of the base
        // class's parameterless setContentView.
        setContentView(R.layout.audio_main);
    }

    // -------------------------------------------------------------------------
    // ON CREATE

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The controls stub is inflated before any button lookup, because play, pause, previous,
        // next and the indicators live in the inflated layout.
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio142437_activity_title);

        // Inflate the music controls layout in the music_controls ViewStub
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout file.
            musicControls.setInflatedId(View.NO_ID);
            // A failed inflate hides the stub, leaving the control lookups below to return null.
            if (musicControls.inflate() == null)
                musicControls.setVisibility(View.GONE);
        }

        // Initialize playback controls click listeners
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The recycler view is used without a null check, so audio_main must contain
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Set up a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameRes is looked up only once; -1 means not yet known.
        if (appNameRes == -1)
            appNameRes = AppInfo.getAppNameRes(this);

        boolean restoringTrackInfo = false;

        // Restore state if needed
        if (savedInstanceState != null)
        {
            // Restored values mirror the keys written in onSaveInstanceState; an info dialog that
            // was showing or still loading marks restoringTrackInfo.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
                restoringTrackInfo = true;

            // Track info values
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored status goes straight into the title view, so the title survives
            // rotation without waiting for the service.
            if (statusText != null)
                setTitleText(statusText);

            refreshAnimationPending =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check if we got an intent that tells us to start playing a specific
        // track in the playlist
        Intent intent = getIntent();

        boolean fromNotification = false;

        if (intent != null)
        {
            // The launch intent's track plays on a fresh start only, not on re-creation
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // If we're restoring instance state, we shouldn't autoplay
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // Ready the adapter
        if (!Audio142437_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Load the cached playlist if it can be expanded, otherwise build
            // it from the resources
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio142437_track_types, R.array.Audio142437_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day, passed as the max cache age; a max
                // age of 0 is passed instead while track info is showing or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ?
                    86400000L : 0L);
            }
            else
            {
                // A non-expandable playlist is built at once from the four resource arrays, with
                // this activity's class name and the saved modes, and shown right away.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.path = "Audio142437/playlist_605138_503402_142437";
                expander = expander.addTracks(this,
                    R.array.Audio142437_track_files, R.array.Audio142437_track_titles,
                    R.array.Audio142437_track_descriptions, R.array.Audio142437_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }
        else
        {
            // While the manager is busy, no new request is sent; the result arrives as a broadcast
            // once onStart registers playlistReceiver. On a fresh start the refresh action depends
            // on expandability.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio142437_track_types, R.array.Audio142437_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio142437_PlaylistManager.isExpanding(this))
            {
                // Starts the refresh animation, or, when the menu does not exist yet, leaves the
                // request pending for onCreateOptionsMenu.
                startRefreshAnimation();
            }
        }

        // This app is designed to control music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            displayRotation =  display.getRotation();

        // Apply the default theme colors
        applyThemeColors(-1);
    }

    /**
     * Asks the manager to read "Audio142437_playlist.json" if it is no older than maxAge
     * milliseconds. The answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent(
            "com.velrano.bdounIka3.Audio142437.PlaylistManager.action.LOAD", null, this,
            Audio142437_PlaylistManager.class);
        intent.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.FILENAME",
            "Audio142437_playlist.json");
        intent.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
     * scroll position saved by savePlaybackState, then runs any pending autoplay.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                new AudioListAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio142437));
        }
        else
        {
            AudioListAdapter adapter =
                (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null)
        {
            // Get the saved list index from preferences
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Autoplay needs both a playlist and a bound service; when the service is not connected
        // yet, the flags stay set and onServiceConnected uses them.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // Check if the audio service is holding the same playlist
                boolean samePlaylist =
                    playlist.matches(audioService.getPlaylist());

                // Autoplay starts when the service is stopped, or when it is paused on a
                // different playlist. A pause on this same playlist is left alone.
                if (audioService.isStopped() ||
                    (audioService.isPaused() &&
                    !samePlaylist))
                {
                    // Start playback
                    playTrack(autoPlayTrack);
                }

                // The requested track is cleared even when playback was not started, so a later
                // refresh never replays it.
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                // Check if the audio service is holding the same playlist
                boolean samePlaylist =
                    playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() &&
                    !samePlaylist))
                {
                    // Start playback
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    // -------------------------------------------------------------------------
    // REFRESH PLAYLIST

    private void expandPlaylist()
    {
        // Built on the application context, so the request does not reference this activity.
        Intent intent = new Intent(
            "com.velrano.bdounIka3.Audio142437.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio142437_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio142437/playlist_605138_503402_142437";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        // Set as current playlist in the playlist manager
        Audio142437_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio142437_track_files);
        intent.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio142437_track_titles);
        intent.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio142437_track_descriptions);
        intent.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio142437_track_types);
        intent.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.FILENAME",
            "Audio142437_playlist.json");
        intent.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    // Hands the given playlist to the audio service, keeping the current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // With no service playlist yet, the new one is handed over directly.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.resetCounters();
                // When the service already holds this same playlist instance, no index needs
                // recovering and only the state is copied.
                if (!servicePlaylist.isIdenticalTo(playlist))
                {
                    // A service playlist that does not match the new one belongs to other
                    // playback, so nothing is handed over.
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    // The service's index is reused only while it still points at the service's
                    // current item. Otherwise the current item is looked up in the new playlist,
                    // first as an item and then by uri. Example: the current item moved from
                    // position 2 to 4 after expansion, so the lookup finds 4; when neither lookup
                    // finds it, the index becomes -1 and is not applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index),
                        audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The new playlist takes the service's playback state before it is handed over, so
                // the row icons stay correct.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // -------------------------------------------------------------------------

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.velrano.bdounIka3.Audio142437.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field changes: the service gets the new playlist
                // afterwards only if it had none or was playing the old local one.
                boolean playService = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist)));

                // Get selected options
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio142437_PlaylistManager.getCurrentPlaylist();

                if (p != null)
                {
                    // Replace the playlist instance we're currently using with
                    // the one loaded from cache
                    playlist = p;

                    // Transfer the selected options to loaded playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Refresh adapter with the newly loaded playlist
                    refreshAdapter();

                    updateModeIndicators();

                    // Writes the loaded playlist back through the manager after the mode changes.
                    savePlaylist();

                    // Set service playlist
                    if (playService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update play/pause UI
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        // Make current position indicator blink
                        if (blinkHelper != null)
                            blinkHelper.start();
                    }
                }
            }
            else if ("com.velrano.bdounIka3.Audio142437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable cached playlist, so the playlist is rebuilt from the resources.
                expandPlaylist();
            }
            else if ("com.velrano.bdounIka3.Audio142437.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playService = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist)));

                // Get selected options
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio142437_PlaylistManager.getCurrentPlaylist();

                if (p != null)
                {
                    // Replace the playlist instance we're currently using with
                    // the expanded one
                    playlist = p;

                    // Transfer the selected options to expanded playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Refresh adapter with the newly expanded playlist
                    refreshAdapter();

                    updateModeIndicators();

                    // Set service playlist
                    if (playService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager had no playlist to give.
                stopRefreshAnimation();
            }
            else if ("com.velrano.bdounIka3.Audio142437.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.velrano.bdounIka3.Audio142437.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("com.velrano.bdounIka3.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // The STATUS extra must be a PlaylistStatus name. Loading and saving errors
                    // leave the screen as it is; only an expansion error stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved only when it came through the manager, and not while the manager
        // is saving or expanding.
        if (playlistExpandable == true &&
            !Audio142437_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind playback service connection
        if (serviceBound == true || bindRequested)
        {
            // Unbinding is skipped only when no bind was requested; both flags are reset so
            // onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Paired with the unconditional cache bind in onStart.
        unbindService(cacheConnection);

        // Unregister broadcast receivers
        if (audioReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister playlist manager receiver
        if (playlistReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Reset UI template variables
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The manager reads the playlist from its static current-playlist slot, so that slot is set
     * before the save intent goes out.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
            "com.velrano.bdounIka3.Audio142437.PlaylistManager.action.SAVE", null, this,
            Audio142437_PlaylistManager.class);
        intent.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.FILENAME",
            "Audio142437_playlist.json");
        Audio142437_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on every start, so a change made in another screen takes effect here.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the player service
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed; the connection callback then sets
            // audioService and syncs the playlist.
            Intent intent = new Intent("com.velrano.bdounIka3.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.velrano.bdounIka3.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start, with no flag check, matching the unconditional unbind in onStop.
        bindService(new Intent("com.velrano.bdounIka3.AudioCache.action.START", null, this,
            AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.velrano.bdounIka3.broadcast.STATE_CHANGED");
            filter.addAction("com.velrano.bdounIka3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velrano.bdounIka3.broadcast.POSITION_CHANGED");
            filter.addAction("com.velrano.bdounIka3.broadcast.TRACK_CHANGED");
            filter.addAction("com.velrano.bdounIka3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcast.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.velrano.bdounIka3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velrano.bdounIka3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.velrano.bdounIka3.Audio142437.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velrano.bdounIka3.Audio142437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velrano.bdounIka3.Audio142437.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velrano.bdounIka3.Audio142437.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velrano.bdounIka3.Audio142437.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcast.registerReceiver(playlistReceiver, filter);
        }

        // Refresh the playback UI
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only a manager-backed playlist is rechecked: a status of EXPANDED starts a new
        // expansion, SAVED reloads with a one-day max age, and any other status does nothing.
        if (playlistExpandable)
        {
            AdHelper.reset();
            PlaylistStatus status = Audio142437_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // State is written on every pause, so the list position survives the activity being killed
        // in the background.
        savePlaybackState();
        retainingConfig = false;
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, so 0 is stored.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEd = prefs.edit();
                if (prefsEd != null)
                {
                    prefsEd.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        // The playlist's state name and current index are stored with the list
                        // position; commit writes them synchronously.
                        prefsEd.putString("playerState",
                            playlist.playbackState.name());
                        prefsEd.putInt("currentTrack",
                            playlist.getCurrentIndex());
                    }

                    prefsEd.commit();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A pending track is saved only while its info is still loading.
        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);

        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog only while it shows; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View descriptionView = trackInfoView.findViewById(R.id.scrollview);
            if (descriptionView != null)
            {
                trackInfoScrollY = descriptionView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimationPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // -------------------------------------------------------------------------
    // Options menu

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.velrano.bdounIka3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads "PLAYLIST_MODE", defaulting to SEQUENTIAL. A stored name that is not a ShuffleMode
     * constant makes valueOf throw. The playlist and service fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String s = prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(s);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive colour. SHUFFLE keeps the current icon and
     * tints it with the active colour. Any other value resets the icon and tints it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button == null)
            return;

        int color;
        switch (mode)
        {
            case SEQUENTIAL:
                button.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;

            case SHUFFLE:
                color = activeColor;
                break;

            default:
                button.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the local playlist, then to the service's playlist, then stores it. The
     * service copy is shuffled only when it is not in the same order as the local one, as
     * hasSameOrder reports, so a shared instance that was just shuffled is not shuffled a second
     * time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || servicePlaylist.hasSameOrder(playlist) == false)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null)
            {
                prefsEd.putString("PLAYLIST_MODE", mode.name());
                prefsEd.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Reads "REPEAT_MODE", defaulting to OFF, with the same valueOf rule and the same fallbacks as
     * the shuffle lookup.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String s = prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(s);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * ONE_TRACK uses the repeat-one icon. OFF and ALL_TRACKS share the repeat icon and differ by
     * tint, with OFF inactive and ALL_TRACKS active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view == null)
            return;

        int color;
        switch (repeatMode)
        {
            case OFF:
                view.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;

            case ONE_TRACK:
                view.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;

            case ALL_TRACKS:
                view.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;

            default:
                view.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Pushes the mode to the service, the local playlist, the indicator and the preferences in
     * turn; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null)
            {
                prefsEd.putString("REPEAT_MODE", repeatMode.name());
                prefsEd.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is shown as an always-visible action with its own icon when enabled, and removed
        // from the menu otherwise.
        if (shareOptionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for playlists that can be refreshed. A refresh animation
        // requested before the menu existed starts here, and removing the item nulls refreshItem
        // so later start or stop calls find no item to change.
        if (needRefreshAction == true)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimationPending)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the base class overload that takes the inflater, with false as its last argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                shuffleItem = subMenu.findItem(id);
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);

            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // default is grouped with OFF, so an unexpected mode checks the "off" entry.
                switch (repeatMode)
                {
                    default:
                    case OFF:
                    {
                        id = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK:
                    {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }

                repeatItem = subMenu.findItem(id);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 are the types used as request codes. An empty grant array, as when the
        // request is interrupted, sets nothing. The track comes from pendingTrackIndex, and the
        // pending fields are cleared for every code.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Each entry's item id is the track position and its group id is the action, as
        // onTrackContextMenu adds them.
        int index = item.getItemId();
        if (index != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                case 1:
                {
                    if (ringtoneMenuEnabled)
                    {
                        // Writing system settings is checked first; without it the user is sent to
                        // the settings screen before the storage step.
                        if (canWriteSettings())
                            ensureWritePermissionThenSet(1, index);
                        else
                            requestWriteSettingsPermission(1, index);
                    }

                    return true;
                }

                case 2:
                {
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                            ensureWritePermissionThenSet(2, index);
                        else
                            requestWriteSettingsPermission(2, index);
                    }

                    return true;
                }

                case 3:
                {
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                            ensureWritePermissionThenSet(3, index);
                        else
                            requestWriteSettingsPermission(3, index);
                    }

                    return true;
                }

                case 4:
                {
                    if (shareMenuEnabled)
                    {
                        // The share text names the tapped row; a missing item or playlist shows an
                        // error toast and nothing is sent.
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                String title = getNowPlayingText(audioItem);
                                // Empty text falls back to the app name inside the listening_to
                                // string.
                                if (title.length() == 0)
                                {
                                    String stationName =
                                        AppInfo.getAppName(this, appNameRes);
                                    title = getString(R.string.listening_to,
                                        stationName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            }
                            else
                            {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }

                        // Send the intent if we have one
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }

                    return true;
                }

                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only cacheable, non-live items can be downloaded for playback.
                        if (audioItem != null &&
                            audioItem.isCacheable() == true &&
                            audioItem.stream.isLive() == false)
                        {
                            // The pending intent needs to get a unique ID on
                            // each call
                            int intentId = IdGenerator.next();
                            String trackTitle;

                            // Create an intent that will start the audio
                            // service in autoplay mode
                            String trackUri = audioItem.uri;
                            trackTitle = audioItem.title;
                            Intent service = new Intent(
                                "com.velrano.bdounIka3.audio.action.PLAY", null, this,
                                AudioService.class);
                            service.putExtra("com.velrano.bdounIka3.extra.TRACK_INDEX",
                                index);
                            service.putExtra("com.velrano.bdounIka3.extra.PLAYER_TYPE",
                                0);

                            if (playlist != null)
                            {
                                service.putExtra("com.velrano.bdounIka3.extra.PLAYLIST_ID",
                                    playlist.playlistId);
                            }

                            service.putExtra(
                                "com.velrano.bdounIka3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio142437_PlaylistManager.getActionPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty())
                            {
                                service.putExtra("com.velrano.bdounIka3.extra.TITLE",
                                    trackTitle);
                            }

                            // Add a pending service to load the playlist
                            Intent loadService = Audio142437_PlaylistManager.createLoadIntent(
                                this, "Audio142437_playlist.json");
                            PendingIntent loadIntent = PendingIntent.getService(
                                this, IdGenerator.next(), loadService, 0);
                            service.putExtra("com.velrano.bdounIka3.extra.PLAYLIST_LOAD_INTENT",
                                loadIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(
                                this, intentId, service, 0);

                            if (pendingIntent != null)
                            {
                                // With the cache service bound, the download is requested
                                // directly; otherwise a DOWNLOAD intent starts the cache service
                                // with the same autoplay pending intent.
                                if (cacheService != null)
                                {
                                    cacheService.download(trackUri, false,
                                        true, pendingIntent);
                                }
                                else
                                {
                                    // Queue the track for download and
                                    // automatic playback
                                    Intent intent = new Intent(
                                        "com.velrano.bdounIka3.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                    intent.putExtra(
                                        "com.velrano.bdounIka3.extra.FROM_URI",
                                        trackUri);
                                    intent.putExtra(
                                        "com.velrano.bdounIka3.extra.AUTOPLAY",
                                        true);
                                    intent.putExtra(
                                        "com.velrano.bdounIka3.extra.AUTOPLAY_INTENT",
                                        pendingIntent);

                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    return true;
                }

                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null &&
                            audioItem.isCacheable() == true &&
                            audioItem.stream.isLive() == false)
                        {
                            // Queues a download without playback, directly or through a DOWNLOAD
                            // intent with AUTOPLAY false.
                            if (cacheService != null)
                            {
                                cacheService.enqueueDownload(audioItem.uri);
                            }
                            else
                            {
                                // Create an intent to queue the track for
                                // download
                                String trackUri = audioItem.uri;
                                Intent intent = new Intent(
                                    "com.velrano.bdounIka3.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra(
                                    "com.velrano.bdounIka3.extra.FROM_URI",
                                    trackUri);
                                intent.putExtra(
                                    "com.velrano.bdounIka3.extra.AUTOPLAY",
                                    false);

                                startService(intent);
                            }
                        }
                    }

                    return true;
                }

                case 13:
                {
                    // Cancelling needs a bound cache service; without one the request does
                    // nothing.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    return true;
                }

                case 14:
                case 15:
                {
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }

                case 16:
                {
                    // Pause and stop act only when the service plays this playlist and the tapped
                    // row is its current track; any other row is ignored.
                    if (audioService != null && playlist != null)
                    {
                        boolean samePlaylist =
                            playlist.matches(audioService.getPlaylist());
                        if (samePlaylist == false ||
                            playlist.isCurrentIndex(index) == false)
                        {
                            return true;
                        }

                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        // Create an intent to pause the player
                        Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }

                    return true;
                }

                case 17:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean samePlaylist =
                            playlist.matches(audioService.getPlaylist());
                        if (samePlaylist == false ||
                            playlist.isCurrentIndex(index) == false)
                        {
                            return true;
                        }

                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        // Create an intent to stop the player
                        Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }

                    return true;
                }

                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean triggerUpdate = false;
                        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                        // Restarting the current track seeks to 0. Any other track only has its
                        // stored cache progress reset, which needs the cache service; either
                        // change redraws the list.
                        if (samePlaylist &&
                            playlist.isCurrentIndex(index))
                        {
                            // Start playback from the start
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            // Update priority if cache service is active
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(index), 0);

                            triggerUpdate = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(index), 0);

                            triggerUpdate = true;
                        }

                        if (triggerUpdate)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    return true;
                }

                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // Delete this item from cache
                            if (cacheService != null)
                            {
                                // Deletes directly when bound, otherwise through a DELETE intent
                                // to the cache service.
                                cacheService.deleteCached(audioItem.uri);
                            }
                            else
                            {
                                String trackUri = audioItem.uri;
                                Intent intent = new Intent(
                                    "com.velrano.bdounIka3.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra(
                                    "com.velrano.bdounIka3.extra.FROM_URI",
                                    trackUri);

                                startService(intent);
                            }
                        }
                    }

                    return true;
                }

                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // The track is stored before dialog 3 is shown, because
                            // onPrepareDialog reads pendingTrack to start the info fetch.
                            audioItem.stream.isLive();
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }

                    return true;
                }
            }

        }

        // Reached for id -1 or a group this class does not handle.
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.share:
            {
                // Share the playing track if there is one, else the
                // selected track
                String title = "";
                // A prepared service gives the share text: its now-playing text, ignoring the
                // no-track text, plus the current item's uri when the item is remote. Otherwise
                // the playlist's current item is used, and the app name when both are empty.
                if (audioService != null && audioService.isPrepared())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        trackTitle.equals(getString(R.string.no_track)) == false)
                    {
                        title = getString(R.string.listening_to, trackTitle);
                    }

                    // If the current audio item has an uri, add it to the
                    // share
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (title.length() > 0)
                            title += " ";

                        title += audioItem.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        title = getNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (title.length() == 0)
                {
                    String stationName =
                        AppInfo.getAppName(this, appNameRes);
                    title = getString(R.string.listening_to, stationName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                // handled stays false for the shuffle entries, so the base class also receives the
                // selection.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off:
            {
                // Repeat entries do nothing without a playlist, and then reach the base class.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved before expanding, so the rebuilt list reopens at
                // the same row.
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }
        }

        if (handled)
            return true;

        // Pass on to the parent
        if (super.onOptionsItemSelected(item))
            return true;

        // Couldn't handle option
        return false;
    }

    // -------------------------------------------------------------------------
    // TRACK CLICK METHODS

    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        AudioListAdapter adapter =
            (AudioListAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, so nothing is played before the adapter exists.
        AudioItem item = (adapter != null ? adapter.getItem(position) : null);

        if (item != null && audioService != null)
        {
            // Set the service playlist (in case it's not set yet)
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            // Create an intent to start the player
            Intent intent = new Intent(audioService.getPlayAction(),null,
                this, audioService.getClass());

            intent.putExtra("com.velrano.bdounIka3.extra.TRACK_INDEX", position);

            startService(intent);

            titleView = null;

            if (!serviceBound)
            {
                // Then bind to service so that we can control the playback
                // from this activity
                bindRequested = true;
                bindService(intent, playbackConnection,
                    Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    private void stopBlinking()
    {
        // Only stops when the time view exists; the view is forced visible in case it was
        // mid-blink.
        if (blinkHelper != null && currentTimeView != null)
        {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Syncs the controls with the service. For this playlist it enables seeking, sets the maximum
     * and total from the duration in milliseconds, shows the position and resumes the progress
     * updates. Otherwise it resets everything to 0:00 with the no-track title.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Update the seekbar
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view was not looked up yet, no status
                    // exists, or the status is the no-track text, so a custom title survives a
                    // refresh.
                    if (titleView == null ||
                        statusText == null ||
                        statusText.equals(
                            getString(R.string.no_track)))
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    String now = "";

                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        now = TimeFormatter.format(seekPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        now = "0:00";
                    }

                    setCurrentTimeText(now);

                    int duration = audioService.getDuration();
                    String total = "0:00";

                    // A duration of -1 means unknown and shows 0:00 as the total.
                    if (duration != -1)
                        total = TimeFormatter.format(duration);

                    setTotalTimeText(total);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Installed on each refresh. Only user drags seek, and only while the service
                // plays this playlist; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar bar,
                        int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                // audioService is known to be non-null in this branch.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Nothing is playing, so disable the seekbar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();

                // Update the adapter (to fix the "playing" icon)
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    // -------------------------------------------------------------------------
    // Track actions

    @Override
    public final void onTrackClick(int position)
    {
        // Negative positions, which the adapter can report for rows without a position, are
        // ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onTrackContextMenu(ContextMenu menu, int position)
    {
        // Group ids match the branches in onTrackContextMenu's counterpart, onContextItemSelected,
        // and the position is the item id. Only valid positions get a menu, and the track info
        // entry appears only when the item exists.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                // Set the context menu title as the item title
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with phone hardware.
            if (ringtoneMenuEnabled && isCellularDevice())
            {
                menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
            {
                menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    // -------------------------------------------------------------------------

    // Shows the pause button while the current playlist is playing, the play
    // button otherwise
    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only when playing and the service holds this playlist; for example,
        // playing=true with the service on another playlist still shows play.
        boolean showPause = (playing && isPlayingCurrentPlaylist());

        // Show/hide play/pause button
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (showPause == true)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (showPause == true)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // False while unbound or without a playlist; otherwise matches decides whether the service
        // holds this playlist.
        return (audioService != null &&
            playlist != null &&
            playlist.matches(audioService.getPlaylist()));
    }

    private void startRefreshAnimation()
    {
        // If the menu has not been created yet, the request is remembered in refreshAnimationPending.
        // onCreateOptionsMenu then starts the animation once the refresh item exists.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimationPending = false;
        }
        else
        {
            refreshAnimationPending = true;
        }
    }

    private void stopRefreshAnimation()
    {
        // Also clears the pending flag, so a later menu creation does not start an animation that
        // was already stopped.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        refreshAnimationPending = false;
    }

    @Override
    protected void onDestroy()
    {
        // The running info task is cancelled so its listener does not touch a destroyed activity.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    private boolean differsFromLast(String uri)
    {
        // A null uri counts as unchanged. Example: lastBadUri "a" with uri "b" returns true, so
        // "b" is queried; uri "a" returns false.
        if (uri == null)
            return false;

        return (uri.equals(lastBadUri) == false);
    }

    private boolean canWriteSettings()
    {
        boolean hasPermission = true;

        // Before API 23 writing settings needs no runtime grant, so the answer is always true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            hasPermission = Settings.System.canWrite(this);
        }

        return hasPermission;
    }

    private boolean cachedFileExists(String uri)
    {
        // False for a null or empty uri, or while no cache service is bound.
        return cacheService != null && uri != null && uri.length() > 0 &&
            new File(cacheService.getFilePath(uri)).exists();
    }

    private void setTotalTimeText(String text)
    {
        // The three text setters look their view up once and reuse it; a missing view silently
        // skips the text.
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTitleText(String text)
    {
        // The status is stored even without a view, so instance state and title checks still see
        // it.
        statusText = text;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(text);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads the content ad again once the base class signals a delayed ad load.
        AdHelper.loadContentAd(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        switch (v.getId())
        {
            // Play hands over the whole playlist and starts its current index, or 0 without a
            // playlist; a null service makes every button except prev and next do nothing.
            case R.id.play:
            {
                if (audioService != null)
                {
                    // Set the service playlist (in case it's not set yet)
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // Create an intent to start the player
                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                    intent.putExtra("com.velrano.bdounIka3.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.velrano.bdounIka3.extra.PLAYER_TYPE",
                        0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            case R.id.pause:
            {
                if (audioService != null)
                {
                    // Create an intent to pause the player
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    // Create an intent to stop the player
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.prev:
            {
                // Check if the audio service is playing the same playlist
                if (isPlayingCurrentPlaylist())
                {
                    // Create an intent to skip to previous track
                    Intent intent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }

                break;
            }

            case R.id.next:
            {
                if (isPlayingCurrentPlaylist())
                {
                    // Create an intent to skip to next track
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.TrackAdvance.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }

                break;
            }

            case R.id.indicator_shuffle:
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
                // state.
                if (getShuffleMode() ==
                    Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }

                break;
            }

            case R.id.indicator_repeat:
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast at
                // each step.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }

                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
            {
                // Dialog 2 shows track info in an inflated view kept in trackInfoView for
                // onPrepareDialog; OK and cancel both end showingTrackInfo.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton)
                        {
                            showingTrackInfo = false;
                        }
                    })

                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }

            case 3:
            {
                // Dialog 3 is an indeterminate progress dialog. Cancelling it stops the running
                // info task and removes the dialog, so the next showDialog builds it again.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface info)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
            {
                // The sections are filled only while info is meant to show; each section's
                // heading, line and text are all hidden when its value is null or empty.
                if (showingTrackInfo && trackInfoView != null)
                {
                    // Title
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty title shows the track_has_no_title string instead.
                        textView.setText((trackInfoTitle == null ||
                            trackInfoTitle.length() == 0) ?
                                getString(R.string.track_has_no_title) :
                                trackInfoTitle);
                    }

                    // -----------------------------------

                    // Artist
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // -----------------------------------

                    // Album
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // -----------------------------------

                    // Year
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null &&
                        trackInfoYear.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // -----------------------------------

                    // Statistics
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // -----------------------------------

                    // Description
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scroll to previous scroll position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the text is laid out;
                                // scrolling earlier could find nothing to scroll to.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }

                break;
            }

            case 3:
            {
                // Starts the fetch for the stored track: stream statistics for live items, file
                // metadata for asset and file items.
                final AudioItem item = pendingTrack;
                if (item != null)
                {
                    if (item.stream.isLive())
                    {
                        // A live stream is queried only when it is not the last one that gave no
                        // statistics; otherwise empty statistics are shown straight away.
                        if (differsFromLast(item.uri))
                        {
                            pendingTrack = item;

                            OnlineInfoTask.Listener listener = new OnlineInfoTask.Listener()
                            {
                                @Override
                                public void onStatsLoaded(ShoutcastInfo stats)
                                {
                                    // Remember streams without usable statistics
                                    if (stats == null)
                                        lastBadUri = item.uri;

                                    showTrackInfo(item, stats);
                                }
                            };

                            OnlineInfoTask task = new OnlineInfoTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                            return;
                        }

                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }

                    pendingTrack = item;

                    TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener()
                    {
                        @Override
                        public void onTrackInfoLoaded(String title, String album, String artist, String year)
                        {
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);

                            // An empty loaded title falls back to the playlist title; the
                            // description always comes from the playlist item.
                            trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    // Create the info retriever task
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try
                        {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            // Asset paths are relative to the playlist folder; for example, folder
                            // "music" and uri "a.mp3" open "music/a.mp3", while an empty folder
                            // opens "a.mp3".
                            String path = (folder != null && !"".equals(folder)) ?
                                folder + "/" + uri : uri;

                            task.execute(getAssets().openFd(path));
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the fetch ends and plain info for
                            // the item is shown.
                            e.printStackTrace();

                            pendingTask = null;
                            pendingTrack = null;

                            if (uiHandler != null)
                            {
                                uiHandler.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                            }
                        }
                        return;
                    }

                    FileInfoTask task = new FileInfoTask(listener);
                    pendingTask = task;
                    task.execute(item.uri);
                    return;
                }

                // Nothing to get info for
                if (uiHandler != null)
                {
                    // Without a pending track there is nothing to fetch, so a posted runnable
                    // removes the progress dialog.
                    uiHandler.post(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                }
                break;
            }
        }
    }

    /**
     * Clears the pending fetch and posts the dialog switch to the UI thread, since a caller may
     * run on another thread. Null statistics, or the shared empty instance, show only the item
     * title. Otherwise the stream title goes under the item title, and the statistics text lists
     * the status, listeners, peak, maximum and bitrate.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo stats)
    {
        pendingTask = null;
        pendingTrack = null;

        if (uiHandler != null)
        {
            uiHandler.post(
                new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);

                        String title = "";
                        String shoutcast = "";
                        if (stats == null || stats == ShoutcastInfo.empty())
                        {
                            title = item.title;
                        }
                        else
                        {
                            String lineSeparator =
                                System.getProperty("line.separator");

                            title = (stats.getStreamTitle().length() > 0 ?
                                item.title + lineSeparator + lineSeparator +
                                stats.getStreamTitle() : item.title);

                            // A nonzero status is shown as online and zero as offline; each
                            // statistic line ends with the system line separator except the last
                            // one, the bitrate.
                            shoutcast = getString(stats.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineSeparator;

                            shoutcast += (getString(R.string.metadata_current_listeners,
                                stats.currentListeners, stats.uniqueListeners) +
                                lineSeparator);

                            shoutcast += (getString(R.string.metadata_peak_listeners,
                                stats.peakListeners) +
                                lineSeparator);

                            shoutcast += (getString(R.string.metadata_max_listeners,
                                stats.maxListeners) + lineSeparator);

                            shoutcast += getString(R.string.metadata_bitrate,
                                stats.bitrate);
                        }

                        trackInfoTitle = title;
                        // Album, artist and year are emptied, so those sections stay hidden for
                        // this info.
                        trackInfoAlbum = "";
                        trackInfoArtist = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = shoutcast;
                        trackInfoDescription = item.description;

                        trackInfoScrollY = 0;

                        showingTrackInfo = true;

                        showDialog(2);

                        differsFromLast(item.uri);
                    }
                });
        }
    }

    private void showToast(String message)
    {
        // Empty or null messages are ignored; the one Toast is created lazily and gets its text
        // replaced.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // Returns false, so the base class does not set its custom window colour for this screen.
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int normalColor, int contrastColor)
    {
        // -1 means no swatch colour; the controls background then stays as it is, while the
        // contrast colour is still applied.
        if (normalColor != -1)
        {
            toolbarColor = normalColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(contrastColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * With -1, the active colour is the text colour that stands out on the toolbar theme's primary
     * colour; otherwise the given contrast colour is used. The inactive colour is derived from the
     * primary and active colours, and stays equal to the active one when no toolbar theme is
     * found.
     */
    private void applyThemeColors(int contrastColor)
    {
        if (contrastColor == -1)
        {
            int toolbarTheme = ThemeUtils.findToolbarTheme(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                int primaryColor = ThemeUtils.getPrimaryColor(this, toolbarTheme);
                activeColor = ThemeUtils.getTextColorOn(primaryColor);
            }
        }
        else
        {
            activeColor = contrastColor;
        }

        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.findToolbarTheme(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            int primaryColor = ThemeUtils.getPrimaryColor(this, toolbarTheme);
            inactiveColor = ThemeUtils.getInactiveColor(primaryColor, activeColor);
        }

        ImageView imageView;

        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // The indicators start inactive; updateShuffleIndicator and updateRepeatIndicator re-tint
        // them for the current modes.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of the possible parent screens, from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reconciles each cache entry with the disk, the Wi-Fi state and playback, and reports whether
     * anything changed. The activity field must be set before execution, and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio142437 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean isWifi = ConnectivityChecker.isWifi();
                boolean isAutoCache = AudioCachePrefs.canDownload();

                if (activity.audioService != null)
                {
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty(), so no row of this list counts as current.
                    boolean playingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingCurrentPlaylist)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();

                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String itemURI = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if (activity.cacheService.isAvailable(itemURI))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(itemURI);

                            // A kept entry is marked not downloaded unless Wi-Fi is available and
                            // its file exists.
                            if (cacheItem.keep)
                            {
                                // Kept items must still exist on disk
                                if (!(isWifi && activity.cachedFileExists(itemURI)))
                                {
                                    activity.cacheService.markDownloaded(itemURI, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A downloaded entry is confirmed when on Wi-Fi with its file
                                // present, and reset to NONE otherwise.
                                if (isWifi && activity.cachedFileExists(itemURI))
                                    activity.cacheService.markDownloaded(itemURI, true);
                                else
                                    activity.cacheService.setStatus(itemURI, CacheItem.CacheState.NONE);

                                changed = true;
                            }

                            CacheItem.CacheState status = cacheItem.status;

                            // QUEUED entries are queued again for download when auto-caching is
                            // allowed, but only if they are cacheable and not live.
                            if (isAutoCache && status == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() == true &&
                                    item.stream.isLive() == false)
                                {
                                    activity.cacheService.enqueueDownload(item.uri);
                                }
                            }
                            else if ((status == CacheItem.CacheState.PLAYING ||
                                status == CacheItem.CacheState.STREAMING) &&
                                (!playingCurrentPlaylist || !isCurrentItem))
                            {
                                activity.cacheService.setStatus(itemURI, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        if (playingCurrentPlaylist && isCurrentItem)
                        {
                            // The current track is marked STREAMING or PLAYING while playing, and
                            // PAUSED while paused.
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setStatus(itemURI, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setStatus(itemURI, CacheItem.CacheState.PLAYING);

                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setStatus(itemURI, CacheItem.CacheState.PAUSED);

                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Not playing

                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String itemURI = item.uri;

                        if (activity.cacheService.isAvailable(itemURI))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(itemURI);

                            // Without a bound audio service only the disk checks run: a kept entry
                            // is skipped when present on Wi-Fi, and only DOWNLOADED entries are
                            // rechecked.
                            if (cacheItem.keep)
                            {
                                if (isWifi && activity.cachedFileExists(itemURI))
                                    continue;

                                activity.cacheService.markDownloaded(itemURI, false);
                            }
                            else
                            {
                                if (cacheItem.status != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (isWifi && activity.cachedFileExists(itemURI))
                                    activity.cacheService.markDownloaded(itemURI, true);
                                else
                                    activity.cacheService.setStatus(itemURI, CacheItem.CacheState.NONE);
                            }

                            changed = true;
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;

            // A cancelled task leaves the list alone; otherwise the list redraws only when at
            // least one entry changed.
            if (isCancelled())
                return;

            if (changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result and error actions; both branches are
     * empty, so neither result changes this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.velrano.bdounIka3.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.velrano.bdounIka3.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    private boolean isCellularDevice()
    {
        TelephonyManager tel = (TelephonyManager) getSystemService(
            Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE makes the device
        // non-cellular.
        return (tel == null ||
                tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks that external storage is mounted, the index is valid, the item is not a live stream,
     * and that a ringtone is only set on a phone. Then it passes the item, the playlist folder and
     * the RingtoneManager type to SetRingtoneService.
     */
    private void setTrackAs(int position, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) == false)
        {
            Toast.makeText(this, getString(
                R.string.unable_to_set_no_external_storage,
                getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = null;
            if (playlist.isValidIndex(position))
                item = playlist.getItem(position);

            if (item != null)
            {
                if (item.stream.isLive() == true)
                {
                    Toast.makeText(this, getString(
                        R.string.unable_to_set_live_stream,
                        getTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (isCellularDevice() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.velrano.bdounIka3.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.velrano.bdounIka3.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);
                intent.putExtra("com.velrano.bdounIka3.SetRingtoneService.RINGTONE_TYPE",
                    ringtoneType);
                startService(intent);
            }
            else
            {
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Labels the three RingtoneManager types used in this class and throws for any other value.
     */
    private String getTypeLabel(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }
}
