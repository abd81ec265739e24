/*
 * Downloads one URL to a file per queued intent on IntentService's single worker thread, writing
 * to a ".part" file that is renamed onto the target only after the whole body has arrived. Each
 * step is answered with a local broadcast that copies every extra of the request. Cancels skip the
 * queue: onStartCommand records a cancel time per URI in a shared map before queuing, and the
 * worker compares it with the request's TIMESTAMP before starting and before each read. The worker
 * ignores any intent that has an action, cancels included.
 */
package com.velrano.bdounIka3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP for AudioCacheService, one request after the other,
 * and answers with local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) that
 * carry the request's extras. A CANCEL action stops its URI's downloads requested before it.
 */
public class FileDownloader extends IntentService {

    /**
     * Prefix of every extra name, both in requests and in replies.
     */
    private static final String EXTRA = "com.velrano.bdounIka3.extra.";
    // the time of the last cancel of each URI
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a cancel is taken at once, not queued behind the running download
        if (intent != null && "com.velrano.bdounIka3.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                // Without a TIMESTAMP the cancel takes the current time, so it covers every
                // request for that URI stamped up to now.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // Still queued through super so IntentService counts the start; onHandleIntent then drops
        // it because it has an action.
        return super.onStartCommand(intent, flags, startId);
    }

    private static boolean isCancelled(String uri, long requested) {
        Long cancelled = cancelTimes.get(uri);
        // A request stamped 1000 is cancelled by a cancel stamped 1000 or later but not by one
        // stamped 999. Entries stay in the map, so a later request with an older stamp is
        // cancelled too.
        return cancelled != null && cancelled >= requested;
    }

    private void reply(Intent reply) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private static Intent answer(Intent request, String what) {
        Intent answer = new Intent("com.velrano.bdounIka3.FileDownloader.broadcast." + what);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply carries the request's extras, so receivers can tell by FROM_URI and TO_PATH
        // which download it concerns.
        return answer.putExtras(request);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only action-less intents are download requests.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        // A missing TIMESTAMP is 0, so any cancel ever recorded for the URI stops that request.
        long requested = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // written beside the target and renamed when complete
        File part = new File(target.getPath() + ".part");
        String result = "ERROR";
        String message = null;
        if (isCancelled(fromUri, requested)) {
            result = "CANCELLED";
        } else {
            reply(answer(intent, "DOWNLOADING"));
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                String type = connection.getContentType();
                // Only the lowercased media type is compared: "Audio/MPEG; charset=x" becomes
                // "audio/mpeg", so the refused list must hold lowercase types.
                type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
                ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Anything outside 200–299 fails, for example 304 or 404.
                if (code / 100 != 2) {
                    message = "HTTP " + code + " for " + fromUri;
                } else if (refused != null && refused.contains(type)) {
                    message = "Unacceptable type " + type + " for " + fromUri;
                } else {
                    // An unknown length (-1) is reported as a total of 0.
                    long total = Math.max(connection.getContentLength(), 0);
                    long done = 0;
                    long reported = System.currentTimeMillis();
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(part);
                    try {
                        byte[] buffer = new byte[16384];
                        // The cancel time is checked before each read, so a cancel stops the copy
                        // within one buffer of 16384 bytes.
                        for (int n; !isCancelled(fromUri, requested) && (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                            done += n;
                            // Progress goes out at most every 500 ms, so a short download may send
                            // none.
                            if (System.currentTimeMillis() - reported >= 500) {
                                reported = System.currentTimeMillis();
                                reply(answer(intent, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done)
                                        .putExtra(EXTRA + "TOTAL_BYTES", total));
                            }
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                    // A cancel that arrives after the last read still wins over the rename,
                    // leaving the target untouched.
                    if (isCancelled(fromUri, requested)) {
                        result = "CANCELLED";
                    } else if (part.renameTo(target)) {
                        result = "DOWNLOADED";
                    } else {
                        // A failed rename is an error, and the part file is removed below.
                        message = "Unable to write " + target;
                    }
                }
            } catch (IOException e) {
                message = e.toString();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                // Runs on every path; after a successful rename the part file no longer exists and
                // this does nothing.
                part.delete();
            }
        }
        // The result stays ERROR for HTTP, type and I/O failures, and each of those also sets a
        // message.
        Intent reply = answer(intent, result);
        if (message != null) {
            reply.putExtra(EXTRA + "ERROR_MESSAGE", message);
        }
        reply(reply);
    }
}
