package com.velrano.bdounIka3;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up the figures of a live stream, given its URL: reads the status page /7.html of the
 * stream's Shoutcast-style server.
 */
public class OnlineInfoTask extends TrackInfoLoader<String> {

    /** The page holds no figures. */
    static final int NO_FIGURES = -1;
    /** The server cannot be reached or read. */
    static final int NO_CONNECTION = -2;
    /** The server answers with an HTTP error. */
    static final int HTTP_ERROR = -3;

    /** Takes the figures, null when the lookup failed. */
    public interface Listener {
        void onStatsLoaded(ShoutcastInfo stats);
    }

    /** Also told why a lookup failed, before onStatsLoaded(null). */
    public interface MediaCallback extends Listener {
        void onError(String uri, int code);
    }

    private String uri;
    private int error;

    public OnlineInfoTask(Listener listener) {
        super(listener);
    }

    public OnlineInfoTask(StreamInfoCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... uris) {
        uri = uris[0];
        try {
            URL stream = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            try {
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // Such servers show the page to browsers only.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = HTTP_ERROR;
                    return null;
                }
                ShoutcastInfo info = ShoutcastInfo.parse(read(connection.getInputStream()));
                if (info == null) {
                    error = NO_FIGURES;
                }
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = NO_CONNECTION;
            return null;
        }
    }

    /** The start of the page: the figures come first, and a server may send its stream instead. */
    private static String read(InputStream in) throws IOException {
        byte[] page = new byte[8192];
        int length = 0;
        for (int n; length < page.length && (n = in.read(page, length, page.length - length)) > 0; ) {
            length += n;
        }
        return new String(page, 0, length, "UTF-8");
    }

    @Override
    protected void onPostExecute(Object result) {
        if (!(listener instanceof Listener)) {
            super.onPostExecute(result);
            return;
        }
        if (result == null && listener instanceof MediaCallback) {
            ((MediaCallback) listener).onError(uri, error);
        }
        ((Listener) listener).onStatsLoaded((ShoutcastInfo) result);
    }
}
