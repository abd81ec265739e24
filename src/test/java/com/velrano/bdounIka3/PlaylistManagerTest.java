/*
 * Runs one scenario against each of five playlist managers through the parameterized runner. Each
 * row gives the screen name, the manager's IntentService class, its static setter and getter for
 * the playlist, its status reader and the resource ids of its four track arrays. Intent actions
 * are built from the screen's prefix. run passes them all to one new manager instance, calling
 * onHandleIntent by reflection so they run in order on the test thread, except CANCEL, which goes
 * through onStartCommand. The broadcasts that result come back as short strings of action suffix
 * and optional status, so expected sequences compare directly.
 */
package com.velrano.bdounIka3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What each playlist manager does, driven through its intents as a screen sends them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String EXTRA = "com.velrano.bdounIka3.PlaylistManager.extra.";

    /**
     * name = "{0}" labels each run with its screen name.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // The managers name their accessors differently: Audio142441 uses setLoadedPlaylist and
        // getLoadedPlaylist, and Audio142431 uses getStatus. Each accessor is therefore passed in
        // as a function.
        return Arrays.asList(new Object[][] {
            {"Audio142428", Audio142428_PlaylistManager.class, (Consumer<Playlist>) Audio142428_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audio142428_PlaylistManager::getCurrentPlaylist,
                (Function<ContextWrapper, PlaylistStatus>) Audio142428_PlaylistManager::readStatus,
                new int[] {R.array.Audio142428_track_files, R.array.Audio142428_track_titles, R.array.Audio142428_track_descriptions, R.array.Audio142428_track_types}},
            {"Audio142431", Audio142431_PlaylistManager.class, (Consumer<Playlist>) Audio142431_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audio142431_PlaylistManager::getCurrentPlaylist,
                (Function<ContextWrapper, PlaylistStatus>) Audio142431_PlaylistManager::getStatus,
                new int[] {R.array.Audio142431_track_files, R.array.Audio142431_track_titles, R.array.Audio142431_track_descriptions, R.array.Audio142431_track_types}},
            {"Audio142437", Audio142437_PlaylistManager.class, (Consumer<Playlist>) Audio142437_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audio142437_PlaylistManager::getCurrentPlaylist,
                (Function<ContextWrapper, PlaylistStatus>) Audio142437_PlaylistManager::readStatus,
                new int[] {R.array.Audio142437_track_files, R.array.Audio142437_track_titles, R.array.Audio142437_track_descriptions, R.array.Audio142437_track_types}},
            {"Audio142441", Audio142441_PlaylistManager.class, (Consumer<Playlist>) Audio142441_PlaylistManager::setLoadedPlaylist,
                (Supplier<Playlist>) Audio142441_PlaylistManager::getLoadedPlaylist,
                (Function<ContextWrapper, PlaylistStatus>) Audio142441_PlaylistManager::readStatus,
                new int[] {R.array.Audio142441_track_files, R.array.Audio142441_track_titles, R.array.Audio142441_track_descriptions, R.array.Audio142441_track_types}},
            {"Audio524748", Audio524748_PlaylistManager.class, (Consumer<Playlist>) Audio524748_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audio524748_PlaylistManager::getCurrentPlaylist,
                (Function<ContextWrapper, PlaylistStatus>) Audio524748_PlaylistManager::readStatus,
                new int[] {R.array.Audio524748_track_files, R.array.Audio524748_track_titles, R.array.Audio524748_track_descriptions, R.array.Audio524748_track_types}},
        });
    }

    private final String screen;
    private final Class<? extends IntentService> manager;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> getPlaylist;
    private final Function<ContextWrapper, PlaylistStatus> status;
    /**
     * Resource ids in the order files, titles, descriptions, track types, which the EXPAND intent
     * sends as four extras.
     */
    private final int[] arrays;
    private final List<Intent> received = new ArrayList<Intent>();
    private Context context;

    public PlaylistManagerTest(String screen, Class<? extends IntentService> manager, Consumer<Playlist> setPlaylist,
            Supplier<Playlist> getPlaylist, Function<ContextWrapper, PlaylistStatus> status, int[] arrays) {
        this.screen = screen;
        this.manager = manager;
        this.setPlaylist = setPlaylist;
        this.getPlaylist = getPlaylist;
        this.status = status;
        this.arrays = arrays;
    }

    @Before
    public void listen() {
        ServiceHost.freshProcess();
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            // The five broadcast actions the manager can send, each under the screen's own prefix.
            filter.addAction(prefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private String prefix() {
        // For Audio142428 this gives com.velrano.bdounIka3.Audio142428.PlaylistManager., which
        // both actions and broadcasts extend.
        return "com.velrano.bdounIka3." + screen + ".PlaylistManager.";
    }

    private Intent intent(String action, String fileName) {
        // A null fileName still adds the FILENAME key, with a null value.
        return new Intent(prefix() + "action." + action).putExtra(EXTRA + "FILENAME", fileName);
    }

    /** Runs the intents on one manager instance and returns the broadcasts they sent, as "NAME STATUS". */
    private List<String> run(Intent... intents) throws Exception {
        // One instance serves all the given intents, so a CANCEL affects the intents that follow
        // it in the same call.
        IntentService service = Robolectric.buildIntentService(manager).create().get();
        // onHandleIntent is protected in IntentService, so setAccessible is needed to call it
        // directly and synchronously.
        Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        for (Intent intent : intents) {
            // CANCEL goes through onStartCommand rather than onHandleIntent; the intents after it
            // on the same instance are then expected to report cancelled.
            if (intent.getAction().endsWith("CANCEL")) {
                service.onStartCommand(intent, 0, 1);
            } else {
                handle.invoke(service, intent);
            }
        }
        // Broadcasts reach the receiver only when the main looper is idled, so they are read after
        // all the intents have run.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<String>();
        for (Intent intent : received) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // For example, PLAYLIST_NOT_LOADED with status STALE becomes "PLAYLIST_NOT_LOADED
            // STALE"; a broadcast without a status is just its name.
            names.add(intent.getAction().substring(prefix().length() + "broadcast.".length()) + (status == null ? "" : " " + status));
        }
        received.clear();
        return names;
    }

    @Test
    public void expandsSavesAndLoadsItsPlaylist() throws Exception {
        // AudioService is handed null first, so the playlist it reports later comes from this
        // test's manager.
        AudioService.onPlaylistLoaded(null);
        // The shell has no tracks. Expanding must fill them in from the resource arrays and keep
        // the shell's repeat mode and class name.
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(context);
        shell.path = screen + "/playlist";
        shell.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        shell.className = "com.velrano.bdounIka3." + screen;
        setPlaylist.accept(shell.build());
        Intent expand = intent("EXPAND", "p.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", arrays[0]).putExtra(EXTRA + "TITLES_RES_ID", arrays[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]).putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3]);
        // With SAVE_AFTER_EXPANDING set, a single EXPAND must both expand and save, in that order.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand));
        assertEquals(PlaylistStatus.SAVED, status.apply((ContextWrapper) context));
        Playlist expanded = getPlaylist.get();
        // Each screen's arrays give three tracks, the third of them live.
        assertEquals(3, expanded.size());
        assertTrue(expanded.getItem(2).stream.isLive());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        assertEquals(shell.className, expanded.className);
        // The playback service keeps the expanded playlist, added tracks and all.
        assertTrue(AudioService.getLoadedPlaylist().matches(expanded));

        // A screen's load intent takes the file whatever its age.
        setPlaylist.accept(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(intent("LOAD", "p.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));
        assertTrue(getPlaylist.get().matches(expanded));
        assertTrue(AudioService.getLoadedPlaylist().matches(expanded));
        // A successful load leaves the status FRESH.
        assertEquals(PlaylistStatus.FRESH, status.apply((ContextWrapper) context));

        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(intent("SAVE", "q.json")));
        File file = new File(context.getFilesDir(), "q.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // The saved time is moved back two days (2 × 86400000 ms), so a LOAD without
        // MAX_AGE_MILLISECS is expected to refuse the file as STALE.
        Files.write(file.toPath(), json.put("saved", System.currentTimeMillis() - 2 * 86400000L).toString().getBytes("UTF-8"));
        // Three loads on one instance: an old file, a name with no file, and an empty name. The
        // empty name is expected as an error rather than NOT_FOUND.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_LOADING"),
                run(intent("LOAD", "q.json"), intent("LOAD", "none.json"), intent("LOAD", "")));

        // Once cancelled, the instance reports its loads as cancelled.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), run(intent("CANCEL", null), intent("LOAD", "p.json")));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status.apply((ContextWrapper) context));
        // and its expansions, with one error only
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), run(intent("CANCEL", null), expand));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.apply((ContextWrapper) context));
    }
}
