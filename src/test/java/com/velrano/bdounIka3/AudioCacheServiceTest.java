/*
 * Drives AudioCacheService under Robolectric the way an app would. A local HTTP server on a free
 * port serves audio, a web page, a missing file and a slow trickle. The service is started with
 * action intents, and every local broadcast it sends is collected in a list. Tests wait on that
 * list with await, which runs the main looper and starts any services the app launched until a
 * matching broadcast arrives or ten seconds pass. The service object comes from its binder, so
 * tests can also query items, paths and status directly. The last test exercises AudioCacheMap on
 * its own, without the service.
 */
package com.velrano.bdounIka3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** What AudioCacheService does through its intents and binder, against an HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the extra keys the tests read and write; they append FROM_URI, TO_PATH, AUTOPLAY,
     * AUTOPLAY_INTENT or FILENAME.
     */
    private static final String EXTRA = "com.velrano.bdounIka3.extra.";
    /**
     * Body written for every request. setUp fills it with 7, so a downloaded file can be compared
     * byte for byte. It is static, so each test refills the same array.
     */
    private static final byte[] AUDIO = new byte[40000];

    private HttpServer server;
    private String base;
    /**
     * Counts requests across the server's pool threads, so a test can show that a cached track was
     * not fetched again.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * One controller per service class the app started, keyed by class name, so repeated starts of
     * a class reach the same instance.
     */
    private final Map<String, ServiceController<?>> workers = new HashMap<>();
    /**
     * The receiver fills this on the main looper, and await drains it by removing each intent it
     * returns.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Shared by start and until, so every startCommand gets a new, increasing id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        ServiceHost.freshProcess();
        Arrays.fill(AUDIO, (byte) 7);
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        // A cached pool lets the slow response keep streaming while other requests are served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // A receiver only gets the actions listed in its filter, so every action a test awaits
        // must appear here.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction("com.velrano.bdounIka3.AudioCache.broadcast." + action);
        }
        // An intent matches only if each of its categories is in the filter, so this admits
        // broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        startService();
    }

    @After
    public void tearDown() {
        // Stops at once without waiting for open exchanges, such as a slow download still in
        // progress.
        server.stop(0);
    }

    // /track.wav is audio, /page.html a web page, /slow.wav audio that trickles; the rest is missing
    private void serve(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String path = exchange.getRequestURI().getPath();
        boolean audio = path.endsWith(".wav");
        exchange.getResponseHeaders().set("Content-Type", audio ? "audio/wav" : "text/html");
        // /missing.wav gets a 404 status with the full body. For /slow.wav, length 0 means chunked
        // output with no length sent, so the client cannot know the total size in advance.
        exchange.sendResponseHeaders(path.equals("/missing.wav") ? 404 : 200, path.equals("/slow.wav") ? 0 : AUDIO.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // The slow path writes 500 chunks of 1000 bytes with 20 ms between them, about ten
            // seconds in all, so a test can cancel it midway. The other paths write the 40000
            // bytes once.
            for (int i = 0; i < (path.equals("/slow.wav") ? 500 : 1); i++) {
                out.write(AUDIO, 0, path.equals("/slow.wav") ? 1000 : AUDIO.length);
                out.flush();
                if (path.equals("/slow.wav")) {
                    Thread.sleep(20);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    private void startService() {
        // create() runs onCreate only; start runs onStartCommand later, once for each intent.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent());
        // Tests call the service's methods through the object its binder hands out.
        service = binder.reference.get();
    }

    private Intent intent(String action, String uri) {
        // The explicit component sends the intent to AudioCacheService; the action is the fixed
        // prefix plus a name such as DOWNLOAD or DELETE.
        Intent intent = new Intent("com.velrano.bdounIka3.AudioCache.action." + action, null, app, AudioCacheService.class);
        // With a null uri no FROM_URI extra is added, as SAVE_CACHE and LOAD_CACHE send none.
        return uri != null ? intent.putExtra(EXTRA + "FROM_URI", uri) : intent;
    }

    private void start(Intent intent) {
        // Runs onStartCommand on this thread with the next start id; until handles any services it
        // starts.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    // Runs the main looper and hands the services the app started to their workers.
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void until(BooleanSupplier done) throws Exception {
        // Ten seconds of wall time, checked before each pass, so a broadcast that never comes
        // fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // LocalBroadcastManager delivers to the receiver through the main looper, so
            // broadcasts only land in the list once it is idled.
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric only records startService calls. Each recorded intent is therefore fed
            // to a created instance of its class, until the queue is empty.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                String name = next.getComponent().getClassName();
                if (!workers.containsKey(name)) {
                    // Raw types are needed because the class is only known from the component name
                    // at run time.
                    workers.put(name, Robolectric.buildService((Class) Class.forName(name)).create());
                }
                workers.get(name).withIntent(next).startCommand(0, ++startId);
            }
            // The short sleep lets the server and background threads make progress between passes.
            Thread.sleep(5);
        }
    }

    private Intent await(String action) throws Exception {
        // A one-element array, because the lambda can only assign through an effectively final
        // local.
        Intent[] found = new Intent[1];
        until(() -> {
            for (Iterator<Intent> it = broadcasts.iterator(); it.hasNext(); ) {
                Intent intent = it.next();
                if (intent.getAction().endsWith("." + action)) {
                    // Removing the match means a later await for the same action needs a new
                    // broadcast; the oldest match is taken first.
                    it.remove();
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private String download(String uri) throws Exception {
        start(intent("DOWNLOAD", uri));
        return await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
    }

    /**
     * Expects one download to write exactly the served bytes to the reported path, to mark the
     * item downloaded and kept, to send the autoplay PendingIntent and to leave the foreground.
     */
    @Test
    public void downloadCachesTheTrackAndSendsTheAutoplayIntent() throws Exception {
        String uri = base + "/track.wav";
        // Robolectric records this broadcast when the service sends it, so the check below can
        // find test.AUTOPLAY among the app's broadcasts.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        start(intent("DOWNLOAD", uri).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        String path = await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");

        assertEquals(service.getFilePath(uri), path);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).status);
        assertTrue(service.getItem(uri).keep);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * A second DOWNLOAD of the same uri must answer from the cache with the same path, while the
     * server has still seen only one request.
     */
    @Test
    public void secondDownloadIsAlreadyInCache() throws Exception {
        String uri = base + "/track.wav";
        String path = download(uri);
        start(intent("DOWNLOAD", uri));

        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(1, requests.get());
        // nothing was started, so the service does not stay in the foreground
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * DELETE must report the removed path and leave neither the file nor a cache entry.
     */
    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = base + "/track.wav";
        String path = download(uri);
        start(intent("DELETE", uri));

        assertEquals(path, await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isInCache(uri));
    }

    @Test
    public void savedIndexLoadsWithTheSameItems() throws Exception {
        String uri = base + "/track.wav";
        String path = download(uri); // before a cache file is set, as an unbound screen does
        service.setCurrent("test_cache.dat"); // a screen binds: the items so far go with the file
        start(intent("SAVE_CACHE", null));
        assertEquals("test_cache.dat", await("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // The service is destroyed and putMap gets null for the file name before a new service is
        // created, so the items checked below must come from the saved file.
        controller.destroy();
        AudioCacheService.putMap("test_cache.dat", null);
        startService();
        service.setCurrent("test_cache.dat");
        // Setting the cache file sends a LOADED of its own. It is consumed here so the next await
        // sees the answer to LOAD_CACHE.
        await("LOADED");
        start(intent("LOAD_CACHE", null));
        assertEquals("test_cache.dat", await("LOADED").getStringExtra(EXTRA + "FILENAME"));

        assertTrue(service.isInCache(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).status);
        assertEquals(path, service.getFilePath(uri));
    }

    /**
     * Both a 404 and a 200 with a text/html type must end in ERROR, with no file left at the
     * item's path.
     */
    @Test
    public void missingTrackAndWebPageAreErrors() throws Exception {
        for (String uri : new String[] {base + "/missing.wav", base + "/page.html"}) {
            start(intent("DOWNLOAD", uri));
            await("ERROR");
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).status);
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // The slow track streams for about ten seconds, so the cancel arrives while DOWNLOADING.
        // Afterwards neither the file nor its .part file may exist.
        String uri = base + "/slow.wav";
        start(intent("DOWNLOAD", uri));
        await("DOWNLOADING");
        service.cancelDownload(uri);
        // until keeps running the looper and the started services, so the cancellation can finish
        // while the test waits.
        until(() -> service.getItem(uri).status == CacheItem.CacheState.CANCELLED);

        assertFalse(new File(service.getFilePath(uri)).exists());
        assertFalse(new File(service.getFilePath(uri) + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void mapTellsStatusChangesMergesAndNamesFiles() {
        AudioCacheMap map = new AudioCacheMap(null);
        List<String> told = new ArrayList<>();
        map.statusListener = (uri, status) -> told.add(uri + " " + status);
        // Setting the same status twice reports once; only changes reach the listener.
        map.setStatus("a", CacheItem.CacheState.QUEUED);
        map.setStatus("a", CacheItem.CacheState.QUEUED);
        map.setStatus("a", CacheItem.CacheState.DOWNLOADING);
        assertEquals(Arrays.asList("a QUEUED", "a DOWNLOADING"), told);

        // an item without a file keeps ours and gives its status; one with a file replaces ours
        map.setFileName("a", "a.wav");
        map.setDownloaded("a", true);
        map.setFileName("b", "old.wav");
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus("a", CacheItem.CacheState.PLAYING);
        other.setFileName("b", "b.wav");
        other.setFileName("c", "c.wav");
        map.mergeFrom(other);
        assertEquals(CacheItem.CacheState.PLAYING, map.getStatus("a"));
        assertTrue(map.isInCache("a"));
        assertEquals("a.wav", map.getItem("a").fileName);
        assertEquals("b.wav", map.getItem("b").fileName);
        assertTrue(map.hasItem("c"));

        // The test expects the decoded last path segment with its space turned to an underscore,
        // no query in the suffix, and a different name for the same segment under another path.
        String name = map.createFileName("http://127.0.0.1/x/My%20Song.mp3?v=1");
        assertTrue(name, name.endsWith("_My_Song.mp3"));
        assertNotEquals(name, map.createFileName("http://127.0.0.1/y/My%20Song.mp3"));
    }
}
