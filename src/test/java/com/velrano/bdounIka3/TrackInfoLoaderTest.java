/*
 * Checks the background lookups that fill in track details: tags of an asset, tags of a file path,
 * and the figures on a live stream's status page. Tags come from ShadowMediaMetadataRetriever
 * entries keyed by data source. Live figures come from a local RadioServer or from one-shot
 * sockets that give a fixed answer. Every callback appends to heard in call order and the
 * assertions read it by position, so each test relies on finish having delivered every earlier
 * task's callback.
 */
package com.velrano.bdounIka3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoaderTest {

    /**
     * Shared by all callbacks; an error adds two entries, the Uri and then the code.
     */
    private final List<Object> heard = new ArrayList<>();

    private final InfoListener infoListener = new InfoListener() {
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            heard.add(trackInfo);
        }
    };

    private final OnlineInfoTask.MediaCallback mediaCallback = new OnlineInfoTask.MediaCallback() {
        @Override
        public void onStatsLoaded(ShoutcastInfo stats) {
            heard.add(stats);
        }

        @Override
        public void onError(String uri, int code) {
            heard.add(uri);
            heard.add(code);
        }
    };

    /** Runs the task to its end, the listener's call on the main thread included. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Waits at most 20 seconds for the background work, then idles the main looper so the
        // listener's call reaches heard before the test goes on.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTagsReachTheListener() throws Exception {
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("audio/talk.wav");
        // The shadow gives tags only for an equal data source, so it is built from the same
        // descriptor, offset and length that the task is handed.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Lee");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Talks");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Speech");

        finish(new AssetInfoTask(infoListener).execute(file));

        TrackInfo info = (TrackInfo) heard.get(0);
        assertEquals("Ann Lee", info.artist);
        assertEquals("Talks", info.album);
        assertEquals("2019", info.year);
        assertEquals("Speech", info.genre);
    }

    @Test
    public void fileTagsReachTheListenerInItsOrderAndAnUnreadableFileGivesNone() throws Exception {
        String uri = "/sdcard/Music/show.mp3";
        DataSource source = DataSource.toDataSource(uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Show");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Shows");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bo");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        // Setting this path on the retriever throws, so the second task's listener is expected to
        // receive null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/bad.mp3"), new IllegalArgumentException());

        finish(new FileInfoTask(new TrackInfoLoader.Listener() {
            @Override
            public void onTrackInfoLoaded(String title, String album, String artist, String year) {
                // Joining in the listener's parameter order shows the values arrive as title,
                // album, artist, year, whatever order they were added in.
                heard.add(title + "|" + album + "|" + artist + "|" + year);
            }
        }).execute(uri));
        finish(new FileInfoTask(infoListener).execute("/sdcard/bad.mp3"));

        assertEquals("Show|Shows|Bo|2001", heard.get(0));
        assertNull(heard.get(1));
    }

    @Test
    public void liveFiguresComeFromTheStatusPage() throws Exception {
        RadioServer radio = RadioServer.start(0);
        String uri = "http://127.0.0.1:" + radio.getPort() + "/";
        HttpURLConnection tunedIn = (HttpURLConnection) new URL(uri).openConnection();
        // The station adds a connection to its listeners before sending any audio, so once these
        // first bytes arrive the status page counts one current, unique and peak listener.
        tunedIn.getInputStream().read(new byte[64]);

        finish(new OnlineInfoTask(mediaCallback).execute(uri));
        finish(new OnlineInfoTask(new StreamInfoCallback() {
            @Override
            public void callback(StreamInfo streamInfo) {
                heard.add(streamInfo.shoutcastInfo);
            }
        }).execute(uri));
        tunedIn.disconnect();
        radio.stop();

        ShoutcastInfo stats = (ShoutcastInfo) heard.get(0);
        assertEquals(1, stats.status);
        assertEquals(1, stats.currentListeners);
        assertEquals(1, stats.uniqueListeners);
        assertEquals(1, stats.peakListeners);
        assertEquals(32, stats.maxListeners);
        // The station derives the bitrate from the WAV byte rate as byteRate * 8 / 1000; for
        // example, 16000 bytes a second gives 128. The max of 32 is its radio.max default.
        assertEquals(128, stats.bitrate);
        assertEquals(RadioServer.TITLE, stats.getStreamTitle());
        // The second entry comes from the StreamInfoCallback form, which receives the same figures
        // inside its StreamInfo.
        assertEquals(128, ((ShoutcastInfo) heard.get(1)).bitrate);
    }

    @Test
    public void failedLookupsReachTheErrorMethodThenGiveNoFigures() throws Exception {
        // Opening and closing a server socket yields a loopback port with nothing listening on it,
        // so a connection there is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        String refused = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        String noFigures = answerOnce("HTTP/1.0 200 OK\r\n\r\n<html><body>Not a radio</body></html>");
        String notFound = answerOnce("HTTP/1.0 404 Not Found\r\n\r\n");

        // Each failed lookup is expected to call onError with its Uri and a code (-2 for the
        // refused connection, -1 for the page without figures, -3 for the 404), then onStatsLoaded
        // with null; the StreamInfoCallback gets ShoutcastInfo.empty() instead.
        finish(new OnlineInfoTask(mediaCallback).execute(refused));
        finish(new OnlineInfoTask(mediaCallback).execute(noFigures));
        finish(new OnlineInfoTask(mediaCallback).execute(notFound));
        finish(new OnlineInfoTask(new StreamInfoCallback() {
            @Override
            public void callback(StreamInfo streamInfo) {
                heard.add(streamInfo.shoutcastInfo);
            }
        }).execute(refused));

        Object[] expected = {refused, -2, null, noFigures, -1, null, notFound, -3, null, ShoutcastInfo.empty()};
        // Both the size and every position are checked, so an extra or reordered callback fails
        // the test.
        assertEquals(expected.length, heard.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], heard.get(i));
        }
    }

    /** A server on a free port that gives one answer; its stream URL. */
    private static String answerOnce(final String answer) throws Exception {
        // Bound with a backlog of one; the thread accepts a single connection, and
        // try-with-resources closes both sockets after the answer.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread() {
            @Override
            public void run() {
                try (ServerSocket once = server; Socket socket = once.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    // The request is read up to its blank line, so the answer is written only
                    // after the whole request has arrived.
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                        // read the request before answering
                    }
                    // The canned answers are HTTP/1.0 with no Content-Length, so closing the
                    // socket marks the end of the body.
                    socket.getOutputStream().write(answer.getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    // This is thrown on the helper thread, so it does not reach the test method
                    // directly.
                    throw new RuntimeException(e);
                }
            }
        }.start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/";
    }
}
