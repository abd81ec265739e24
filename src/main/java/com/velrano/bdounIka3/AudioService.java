/*
 * Plays a playlist's tracks one at a time, building a fresh MediaPlayer per track, and takes its
 * commands as action intents in onStartCommand. Every state, track, text, position and error
 * change goes out as a local broadcast carrying the default category. A play intent naming a
 * playlist id reuses loadedPlaylist, the copy a manager handed over last, when the ids match;
 * otherwise it sends the intent's pending load intent and waits until onPlaylistLoaded posts the
 * playlist to the main thread, where playlistArrived plays the pending index. play sets the data
 * source by track kind and prepares asynchronously; onPrepared starts it, onCompletion advances,
 * and errors go through fail. setState copies the state into the playlist and rebuilds the
 * notification.
 */
package com.velrano.bdounIka3;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a screen's playlist with MediaPlayer: assets from the playlist's folder,
 * files, remote files and live streams. Screens drive it with intents (the actions its
 * get...Action methods return) and follow it through local broadcasts; the playlist managers hand
 * it the playlists they load.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Sent as name() strings in EXTRA_STATE, so renaming a constant changes what receivers get.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * ACTION_START only records the player type; it plays nothing.
     */
    static final String ACTION_START = "com.velrano.bdounIka3.audio.action.START";
    static final String ACTION_PLAY = "com.velrano.bdounIka3.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.velrano.bdounIka3.audio.action.PAUSE";
    static final String ACTION_STOP = "com.velrano.bdounIka3.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.velrano.bdounIka3.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.velrano.bdounIka3.audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = "com.velrano.bdounIka3.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.velrano.bdounIka3.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.velrano.bdounIka3.extra.PLAYLIST_ID";
    /**
     * The prefix from which waitForPlaylist builds the manager's failure broadcast actions.
     */
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.velrano.bdounIka3.extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = "com.velrano.bdounIka3.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.velrano.bdounIka3.extra.PLAYLIST_LOAD_INTENT";

    /**
     * broadcast() adds CATEGORY_DEFAULT to each of these, so a receiver's filter must list that
     * category to match them.
     */
    static final String BROADCAST_STATE_CHANGED = "com.velrano.bdounIka3.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.velrano.bdounIka3.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.velrano.bdounIka3.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.velrano.bdounIka3.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.velrano.bdounIka3.broadcast.ERROR";
    static final String EXTRA_STATE = "com.velrano.bdounIka3.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.velrano.bdounIka3.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.velrano.bdounIka3.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.velrano.bdounIka3.extra.ERROR_MESSAGE";

    /**
     * Used only to create the channel on API 26 and later; older versions ignore it.
     */
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** The playlist a manager loaded last, kept for the service. */
    private static volatile Playlist loadedPlaylist;
    /** The running service, which a playlist manager's hand-off reaches. */
    private static volatile AudioService instance;

    /** Position (ms) the next prepared track starts at; 0 starts it from the beginning. */
    public int startPosition;

    /**
     * Main-thread handler: the worker-thread hand-off in onPlaylistLoaded is posted here so that
     * playlist and player changes all happen on one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next releasePlayer; position, duration and seeking reach
     * the player only while it is set.
     */
    private boolean prepared;
    /**
     * Not cleared on release, so onPlay can tell that the asked track is the one already loaded
     * and resume it instead of restarting.
     */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * Taken from PLAY and START intents and echoed in every state broadcast.
     */
    private int playerType;
    /** Whether a playlist that arrives from its manager starts playing the asked track. */
    private boolean autoStart;
    /**
     * Non-null only while waiting; stopWaiting clears it, so a playlist that arrives afterwards is
     * ignored.
     */
    private String pendingPlaylistId;
    /**
     * -1 means the arriving playlist's own current index.
     */
    private int pendingIndex;
    private BroadcastReceiver managerReceiver;

    /** Called by a playlist manager on its worker thread with the playlist it loaded. */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // Kept even with no service running, so a later play intent with the same id finds it in
        // onPlay.
        loadedPlaylist = playlist;
        final AudioService service = instance;
        if (service != null && playlist != null) {
            // The manager calls in on its worker thread; posting moves the rest onto the main
            // thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistArrived(playlist);
                }
            });
        }
    }

    /** Called by a playlist manager with the playlist it expanded afresh: it is kept in place of an older copy. */
    public static void onPlaylistExpanded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets the static onPlaylistLoaded reach the running service.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and falls through to the return.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // Steps back and always restarts playback at whatever index the playlist now reports.
            if (playlist != null) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // Playback moves only when next reports that there is a track to move to; otherwise
            // the current state is kept.
            if (playlist != null && playlist.next(Playlist.TrackAdvance.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_START.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it unless new
        // start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the player, unregisters any waiting receiver, then clears instance only if it
        // still points here, so a service created after this one keeps its place.
        releasePlayer();
        stopWaiting();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private void onPlay(Intent intent) {
        // -1 when the extra is missing; it is later replaced by the playlist's current index.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A playlist is looked up only when the intent names one that differs from the playlist
        // already held.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
            Playlist kept = loadedPlaylist;
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The copy a manager kept is used directly when its id matches.
            if (kept != null && playlistId.equals(kept.playlistId)) {
                playlist = kept;
            } else if (load != null) {
                // Started without the screen: its manager loads the playlist, which arrives through onPlaylistLoaded.
                waitForPlaylist(playlistId, index, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));
                // Shows the screen's title while the playlist is still loading.
                setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
                try {
                    // Asks the manager to load; if the pending intent was cancelled, waiting ends
                    // and an error is reported.
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    stopWaiting();
                    fail(getString(R.string.audio_error_playlist_not_loaded));
                }
                // Nothing more happens here: playback starts later in playlistArrived.
                return;
            }
        }
        if (playlist != null && index < 0) {
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist == null ? null : playlist.getItem(index);
        // Asking again for the track already loaded, while it is not stopped, resumes it from
        // pause instead of restarting; a track that is preparing or playing is left alone. For
        // example, tapping the playing row again keeps it going.
        if (item != null && item.isSameAs(currentItem) && state != PlaybackState.Stopped) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else {
            play(index);
        }
    }

    private void waitForPlaylist(String playlistId, int index, String managerPrefix) {
        stopWaiting();
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        // Makes the arriving playlist start playing; setAutoStart(false) from a client cancels
        // that.
        autoStart = true;
        if (managerPrefix != null) {
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    stopWaiting();
                    fail(getString(R.string.audio_error_playlist_not_loaded));
                }
            };
            // With prefix "p." the receiver listens for "p.broadcast.PLAYLIST_NOT_LOADED" and
            // "p.broadcast.ERROR"; either ends waiting with an error.
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Stays registered until stopWaiting, which the arrival, a failure or onDestroy calls.
            LocalBroadcastManager.getInstance(this).registerReceiver(managerReceiver, filter);
        }
    }

    /**
     * Clears only the pending id and receiver; autoStart stays as it was.
     */
    private void stopWaiting() {
        pendingPlaylistId = null;
        if (managerReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    private void playlistArrived(Playlist arrived) {
        // Only the playlist being waited for counts; others, or the right one after waiting ended,
        // are dropped.
        if (arrived.playlistId != null && arrived.playlistId.equals(pendingPlaylistId)) {
            stopWaiting();
            if (autoStart) {
                // Cleared first so a second arrival of the same playlist cannot start playback
                // again.
                autoStart = false;
                playlist = arrived;
                play(pendingIndex < 0 ? arrived.getCurrentIndex() : pendingIndex);
            }
        }
    }

    /** Starts the track at index of the playlist from the start (or from startPosition). */
    private void play(int index) {
        // Without a playlist, or when getItem yields null for the index, the no-track error is
        // reported and nothing else changes.
        AudioItem item = playlist == null ? null : playlist.getItem(index);
        if (item == null) {
            fail(getString(R.string.audio_error_no_track));
            return;
        }
        // The old player is released before anything else so only one track ever sounds.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        setNowPlayingText(item.title);
        // Carries no extras; receivers read the new track from the service.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                // Assets are read from the playlist's folder: folder "audio" and uri "a.mp3" open
                // "audio/a.mp3". The offset and length locate the track inside the packaged file.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor can be closed once setDataSource has returned.
                fd.close();
            } else if (item.isRemote() || item.uri.startsWith("/")) {
                player.setDataSource(item.uri);
            } else {
                player.setDataSource(new File(getFilesDir(), item.uri).getPath());
            }
            setState(PlaybackState.Preparing);
            // Returns at once; onPrepared or onError follows on the main thread.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.audio_error_cannot_play, item.title));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Applied to one track only: with startPosition 30000 that track starts at 30 s and the
        // field returns to 0 for the next one.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        // Starts without waiting for the seek to finish.
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // At a track's end the playlist decides, through AUTOMATIC, whether another track follows;
        // if none does, playback stops.
        if (playlist != null && playlist.next(Playlist.TrackAdvance.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.audio_error_cannot_play, currentItem == null ? "" : currentItem.title));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Seek completions are reported only for a prepared player.
        if (prepared) {
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
        }
    }

    private void pause() {
        // Pausing acts only while playing; a track that is still preparing ignores it.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /** Reports a track that cannot be played and stops. */
    private void fail(String message) {
        // ERROR is broadcast before the Stopped state, so receivers see the message first.
        releasePlayer();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        // Cleared before releasing so the position getters stop touching the player at once.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist so that code holding the playlist sees the state without
            // the service.
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        // Every state change rebuilds or removes the notification.
        showNotification();
    }

    private void setNowPlayingText(String text) {
        // null becomes "", so broadcasts and the notification title never carry null.
        nowPlayingText = text == null ? "" : text;
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Foreground while playing, naming the track; a tap opens the screen the playlist came from. */
    @SuppressWarnings("deprecation")
    private void showNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Stopped leaves the foreground and removes the notification entirely.
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Required from API 26; creating an existing channel again changes nothing.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(state == PlaybackState.Paused ? R.string.audio_paused : R.string.audio_now_playing))
                .setOngoing(state != PlaybackState.Paused);
        // The tap opens a screen only when the playlist names its class.
        if (playlist != null && playlist.className != null) {
            Intent open = new Intent().setClassName(this, playlist.className).putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of any earlier pending
            // intent, so the tap always opens the latest playlist's screen.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // When paused the service leaves the foreground but keeps the notification, now
        // dismissible since it is not ongoing; playing and preparing keep it in the foreground.
        if (state == PlaybackState.Paused) {
            stopForeground(false);
            manager.notify(NOTIFICATION_ID, builder.build());
        } else {
            startForeground(NOTIFICATION_ID, builder.build());
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Only replaces the reference; the current track keeps playing until the next play.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether a track is prepared, so that its position and duration are known. */
    public boolean isPrepared() {
        return prepared;
    }

    /** Whether the current track comes over the network (a remote file or a live stream). */
    public boolean isStreaming() {
        // False once stopped, though currentItem still names the last track.
        return state != PlaybackState.Stopped && currentItem != null && currentItem.isRemote();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Position in ms, or -1 when no track is prepared. */
    public int getPosition() {
        // -1 stands for no prepared track; it is never a position.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, or -1 when no track is prepared or the stream has none. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, repeat is OFF and shuffle is SEQUENTIAL.
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }
}
