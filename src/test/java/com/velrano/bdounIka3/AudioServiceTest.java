/*
 * Tests AudioService under Robolectric with ShadowMediaPlayer: every track reports 10 s and
 * prepares at once, and time moves only when the main looper is idled. Commands arrive as start
 * intents that use the service's own action strings and an optional track index. Each local
 * broadcast is flattened to its action name followed by the values of the state, text, error and
 * seek extras it carries, so tests compare exact sequences. idle runs the looper, then returns and
 * clears whatever arrived since its last call.
 */
package com.velrano.bdounIka3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds strings such as "STATE_CHANGED Playing"; idle drains it.
     */
    private final List<String> received = new ArrayList<String>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        ServiceHost.freshProcess();
        // Every track lasts 10 s and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR", "POSITION_CHANGED"}) {
            filter.addAction("com.velrano.bdounIka3.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The action loses its shared prefix, then the extras that are present are
                // appended in a fixed order. A state change to Playing becomes "STATE_CHANGED
                // Playing", and a seek becomes "POSITION_CHANGED 5000".
                String action = intent.getAction().substring("com.velrano.bdounIka3.broadcast.".length());
                for (String extra : new String[] {"STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE", "SEEK_POSITION"}) {
                    String key = "com.velrano.bdounIka3.extra." + extra;
                    // get returns the value whatever its type, so ints and other values print
                    // through their string form.
                    action += intent.hasExtra(key) ? " " + intent.getExtras().get(key) : "";
                }
                received.add(action);
            }
        }, filter);
        // Created but not started; each command runs onStartCommand through this controller.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    /** A first track from a file, then the given one. */
    private Playlist twoTracks(String secondType, String secondUri) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio142428/playlist", null);
        // className is the screen the notification's content intent opens, as the first test
        // checks.
        expander.className = "com.velrano.bdounIka3.Audio142428";
        // Four parallel arrays indexed by track: files, titles, descriptions and types. The first
        // track is always the file morning.wav.
        return expander.addTracks(new String[] {"morning.wav", secondUri}, new String[] {"Morning", "Second"},
                new String[] {"", ""}, new String[] {"file", secondType}).build();
    }

    private List<String> send(String action, int index) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative index adds no TRACK_INDEX extra, for commands that act on the current track.
        if (index >= 0) {
            intent.putExtra("com.velrano.bdounIka3.extra.TRACK_INDEX", index);
        }
        controller.withIntent(intent).startCommand(0, 1);
        return idle();
    }

    private List<String> idle() {
        // Runs only the main-looper work that is due now, without moving the clock; track ends
        // need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> got = new ArrayList<String>(received);
        received.clear();
        return got;
    }

    /**
     * Expects play on track 1 to announce the text, the track change, Preparing and Playing, in
     * that order. Pause must then keep the position, play must resume, and stop must drop the
     * foreground and reset the position to -1.
     */
    @Test
    public void playsPausesResumesAndStopsATrack() {
        service.setPlaylist(twoTracks("file", "/sdcard/evening.wav"));
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED Second", "TRACK_CHANGED", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), send(service.getPlayAction(), 1));
        assertTrue(service.isPlaying() && service.isPrepared());
        assertEquals(10000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaylist().playbackState);

        // The notification names the track and opens the screen the playlist came from.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Second", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.velrano.bdounIka3.Audio142428", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        // Three seconds of playback pass first, so the seek and pause happen mid-track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        service.seekTo(5000);
        assertEquals(Arrays.asList("POSITION_CHANGED 5000"), idle());
        assertEquals(Arrays.asList("STATE_CHANGED Paused"), send(service.getPauseAction(), -1));
        assertEquals(5000, service.getPosition());
        // Play on the paused track resumes it where it was.
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), send(service.getPlayAction(), 1));
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), send(service.getStopAction(), -1));
        assertTrue(service.isStopped() && shadowOf(service).isForegroundStopped());
        assertEquals(-1, service.getPosition());
    }

    /**
     * With two tracks, next from the second wraps to index 0, and previous from the first goes
     * back to the second while playback continues.
     */
    @Test
    public void movesToTheNextAndPreviousTracks() {
        service.setPlaylist(twoTracks("file", "/sdcard/evening.wav"));
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals("Second", service.getCurrentItem().title);
        send(service.getNextAction(), -1);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        send(service.getPrevAction(), -1);
        assertEquals("Second", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    /**
     * Each idleFor of 10500 ms runs past a 10 s track end. ONE_TRACK replays index 1 and
     * ALL_TRACKS wraps from the last track to Morning. OFF moves from Morning to Second, then
     * stops after the last track.
     */
    @Test
    public void followsTheRepeatModeAtTheEndOfATrack() {
        service.setPlaylist(twoTracks("file", "/sdcard/evening.wav"));
        send(service.getPlayAction(), 1);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(idle().contains("TRACK_CHANGED"));
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500));
        assertEquals("Morning", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500));
        assertEquals("Second", service.getCurrentItem().title);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500));
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackThatCannotBePlayedEndsInErrorAndStopped() {
        String missing = context.getFilesDir() + "/missing.mp3";
        // ShadowMediaPlayer throws this IOException when that path is set as the data source, so
        // playing the second track fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("no file"));
        service.setPlaylist(twoTracks("file", missing));
        List<String> got = send(service.getPlayAction(), 1);
        // Only the last two broadcasts are checked, because the earlier ones announce the track
        // before it fails.
        assertEquals(Arrays.asList("ERROR Cannot play Second", "STATE_CHANGED Stopped"), got.subList(got.size() - 2, got.size()));
        assertTrue(service.isStopped());
        assertFalse(service.isStreaming());
    }

    /**
     * The service starts with no playlist. It is expected to show the intent's title, start the
     * manager's load intent, and then stream track 1 once the manager has loaded the saved
     * playlist.
     */
    @Test
    public void startsWithThePlaylistLoadIntentAndPlaysTheAskedTrack() throws IOException {
        // The second track is of type live at a local URL, so playing it makes isStreaming true.
        Playlist playlist = twoTracks("live", "http://127.0.0.1:18000/");
        new Playlist.PlaylistLoader(playlist).save(context, "Audio142428_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra("com.velrano.bdounIka3.extra.TRACK_INDEX", 1)
                .putExtra("com.velrano.bdounIka3.extra.PLAYLIST_ID", playlist.playlistId)
                .putExtra("com.velrano.bdounIka3.extra.PLAYLIST_MANAGER_PREFIX", Audio142428_PlaylistManager.getActionPrefix())
                .putExtra("com.velrano.bdounIka3.extra.TITLE", "Second")
                .putExtra("com.velrano.bdounIka3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 7,
                        Audio142428_PlaylistManager.createLoadIntent(context, "Audio142428_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 1);
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED Second"), idle());

        // Robolectric records started services rather than running them, so the load intent is
        // taken from the queue and handed to the manager here.
        Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Audio142428_PlaylistManager.ACTION_LOAD, load.getAction());
        // handleIntent runs the manager's onHandleIntent on this thread, so the playlist is loaded
        // before the next idle.
        Robolectric.buildIntentService(Audio142428_PlaylistManager.class, load).create().handleIntent();
        idle();
        assertTrue(service.isPlaying() && service.isStreaming());
        assertTrue(service.getPlaylist().matches(playlist));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void formatsTimes() {
        // -1 gives 0:00. 65999 ms truncates to 65 s, giving 1:05, and 3723000 ms is 1 h 2 min 3 s.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }
}
