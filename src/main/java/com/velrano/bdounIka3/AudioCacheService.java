/*
 * Android service that holds the audio cache map of the current file and drives helper services by
 * intents: FileDownloader for downloads, AudioCacheSaver and AudioCacheLoader for writing and
 * reading maps, and AudioCacheUpdater for downloads tagged with a file that is no longer current.
 * Their local broadcasts come back to four inner receivers, which update the map, keep a count of
 * active downloads and rebroadcast results to clients. Maps reach the saver and loader through a
 * static table keyed by file name. Saves start when the download count returns to zero or the
 * service is destroyed, and only if a change is newer than the last save. onCreate has to run
 * first, because it sets up the broadcast manager and registers the receivers.
 */
package com.velrano.bdounIka3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the audio cache map of the current file, starts downloads, deletions,
 * loading and saving of cache maps and broadcasts the results locally.
 */
public class AudioCacheService extends Service implements CacheServiceHandle {

    // cache maps handed over to the saver and loader services, by file name
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Set in onCreate. Every result this service reports goes out through it, so no broadcast can
     * be sent before onCreate has run.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * When set, it gets each status change after the local STATUS_CHANGE broadcast has gone out.
     */
    private StatusListener externalStatusListener;
    /**
     * A saver reply is acted on only when its FILENAME equals this value, and startSaver refuses a
     * second save of the same name. Each saver reply it acts on (SAVED, CANCELLED, ERROR) resets
     * it to "".
     */
    private String savingFile; // set during AudioCacheSaver service operations
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Acts as a guard in loadFile so one name is not loaded twice at once, and filters loader
     * replies. It is reset to "" when the load of that name ends.
     */
    private String loadingFile; // set during AudioCacheLoader service operations
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Example: two downloads start, so the count is 2. The first DOWNLOADED reply makes it 1 and
     * the notification stays. The second makes it 0, which saves if changed and calls
     * stopForeground. The count is clamped at 0 so a stray extra reply cannot push it negative.
     */
    private int activeDownloads; // we show the foreground notification while > 0
    /**
     * Stamped on every status change and on each accepted load. hasChanges compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Stamped only when the saver reports SAVED for the file being saved, so a cancelled or failed
     * save leaves hasChanges true.
     */
    private long lastSaveTime;
    /**
     * Created lazily and set back to null when it empties, so null means nothing is pending.
     * isPending treats null as "not pending".
     */
    private Set<String> pendingUris; // URIs of downloads that are still pending

    /**
     * An empty string means no file has been chosen yet. Downloads carry this value so their
     * replies can tell whether they still belong to the current map.
     */
    private String currentFile = "";
    /**
     * Cleared by loadFile when that name is loaded, and after a saver reply starts its load.
     */
    private String queuedFile = ""; // will be loaded when the current one is saved

    /**
     * Declared before the cacheMap field, because field initializers run in order and the map
     * created there takes this listener. The same listener is attached to every map that becomes
     * current. A failed delete turns into an ERROR broadcast carrying a localized message with the
     * path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String uri, String path, boolean succeeded) {
            if (succeeded) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // instance of the cache map associated with the current file
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    // called whenever the status of a cached item changes
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fullUri, CacheItem.CacheState status) {
            // Stamping the time here makes hasChanges true after any status change. The map is
            // then saved the next time downloads settle or the service is destroyed.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.velrano.bdounIka3.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.velrano.bdounIka3.extra.STATUS", status.name());
            intent.putExtra("com.velrano.bdounIka3.extra.FILE", fullUri);
            broadcastManager.sendBroadcast(intent);
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(fullUri, status);
            }
        }
    };

    /**
     * Creates the table lazily as a ConcurrentHashMap, which rejects null keys and values. A null
     * map therefore removes the entry instead of being stored, and a null or empty name is
     * ignored.
     */
    public static void putMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null when the table was never created, when the name is null or empty, or when no
     * entry exists under the name.
     */
    public static AudioCacheMap getMap(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(filename);
        }
        return map;
    }

    /**
     * Saves under currentFile. When no file is current, startSaver ignores the empty name.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Stores a flag named "notfound_" plus the file name in the private "AudioCacheService"
     * preferences. mergeFile reads the same key to skip files already known to be missing. apply
     * writes in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for an empty name or a null map. If the same name is already being saved, the
     * call returns before touching the table, so the request is dropped rather than queued.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (map != null) {
                if (filename.equals(savingFile)) return;
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The saver intent carries only the file name, so the map has to be in the shared
                // table under that name before the saver runs. The table is the static cacheMaps
                // (see putMap).
                putMap(filename, map); // must be set here before the service is started
                intent.putExtra("com.velrano.bdounIka3.extra.FILENAME", filename);
                savingFile = filename;
                // ContextCompat uses startForegroundService on Android O and later, and plain
                // startService on older versions.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Always writes the in-memory current map, even when the name differs from currentFile. A
     * SAVE_CACHE request naming another file therefore stores the current map under that name.
     */
    private void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    // Switches to the map of the given file; if it is not in memory yet,
    // a new map is created and the file is loaded.
    private void switchTo(String newFilename, boolean merge) {
        // If the file is not in memory, a fresh map (with the current map's items when merging)
        // becomes current at once and is registered under the name before the load starts.
        AudioCacheMap newMap = getMap(newFilename);
        // Not in memory: a fresh map (holding the current map's items when merging) becomes
        // current at once, so status changes made while loading land in it.
        if (newMap == null) {
            newMap = new AudioCacheMap(deleteListener);
            if (merge && cacheMap != null) {
                newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
            cacheMap.statusListener = statusListener;
            // The fresh map is registered before the load starts. When the LOADED reply calls
            // switchTo again, getMap finds an entry under the name and the else branch runs.
            putMap(newFilename, newMap);
            loadFile(newFilename);
        }
        else {
            // A map from the table may have had its listeners cleared by onDestroy, or may still
            // point at another service instance. Reattaching them routes its events here.
            newMap.deleteListener = deleteListener;
            newMap.statusListener = statusListener;
            // The identity check stops a map from merging into itself when the entry is already
            // the current map.
            if (merge && cacheMap != null && newMap != cacheMap) {
                newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
        }
        // currentFile changes only after the map switch, so the two are updated together.
        currentFile = newFilename;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action selects one branch. An action that matches none does nothing and still
        // returns START_NOT_STICKY.
        String action = intent.getAction();

        // START and SET_ITEM only start the service; onCreate has already run on the first start.
        if (action.equals("com.velrano.bdounIka3.AudioCache.action.START")) {
            // nothing to do
        }

        else if (action.equals("com.velrano.bdounIka3.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to the current file.
            String requested = intent.getStringExtra("com.velrano.bdounIka3.extra.FILENAME");
            String filename = null;

            if (requested == null || requested.length() == 0) {
                filename = currentFile;
            }

            else {
                filename = requested;
            }
            // With ONLY_IF_CHANGED true, the save runs only when hasChanges is true. Without the
            // extra it defaults to false, and the save always runs.
            if (!intent.getBooleanExtra("com.velrano.bdounIka3.extra.ONLY_IF_CHANGED", false) || hasChanges()) {
                saveFile(filename);
            }
        }

        else if (action.equals("com.velrano.bdounIka3.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as SAVE_CACHE. An empty current file makes loadFile do nothing.
            String requested = intent.getStringExtra("com.velrano.bdounIka3.extra.FILENAME");
            String filename = null;

            if (requested == null || requested.length() == 0) {
                filename = currentFile;
            } else {
                filename = requested;
            }
            loadFile(filename);
        }

        else if (action.equals("com.velrano.bdounIka3.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }

        else if (action.equals("com.velrano.bdounIka3.AudioCache.action.DOWNLOAD")) {
            // The PendingIntent in AUTOPLAY_INTENT is passed on unchanged, so the downloader's
            // reply can carry it back.
            String fromUri = intent.getStringExtra("com.velrano.bdounIka3.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.velrano.bdounIka3.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.velrano.bdounIka3.extra.AUTOPLAY", false);
            PendingIntent afterDownload = intent.getParcelableExtra("com.velrano.bdounIka3.extra.AUTOPLAY_INTENT");

            download(fromUri, overwrite, autoplay, afterDownload);
        }

        else if (action.equals("com.velrano.bdounIka3.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.velrano.bdounIka3.extra.FROM_URI");
            deleteCached(fromUri);
        }

        // START_NOT_STICKY asks the system not to recreate the service after it is killed while no
        // start requests are waiting.
        return START_NOT_STICKY;
    }

    /**
     * Once onDestroy has set the map to null, queries fall back to an empty item, false or ""
     * instead of failing.
     */
    public final CacheItem getItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean isAvailable(String fullUri) {
        boolean isAvailable = false;
        if (cacheMap != null) {
            isAvailable = cacheMap.hasItem(fullUri);
        }
        return isAvailable;
    }

    public final boolean isInCache(String uri) {
        if (cacheMap != null) {
            return cacheMap.isInCache(uri);
        }
        return false;
    }

    public final String getFilePath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(uri);
        }
        return "";
    }

    /**
     * Returns true when the file is already cached or a download is pending or started. Returns
     * false for a null or empty URI, a null map, or a disabled cache when no usable cached copy
     * exists.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already pending is not started twice, so each download counts only once in
        // activeDownloads.
        if (isPending(fromUri)) {
            return true;
        }
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Without overwrite, a cached item whose file still exists is marked READY and
            // reported as ALREADY_IN_CACHE. If the file is gone, control falls through and the URI
            // is downloaded again.
            if (!overwrite && cacheMap.isInCache(fromUri)) {
                String toPath = cacheMap.getFilePath(fromUri);
                if (new File(toPath).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent cachedIntent = new Intent();
                    cachedIntent.setAction("com.velrano.bdounIka3.AudioCache.broadcast.ALREADY_IN_CACHE");
                    cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cachedIntent.putExtra("com.velrano.bdounIka3.extra.FROM_URI", fromUri);
                    cachedIntent.putExtra("com.velrano.bdounIka3.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(cachedIntent);
                    return true;
                }
            }
            if (AudioCachePrefs.isEnabled()) {
                // Setting QUEUED before the download starts fires the status listener, which also
                // stamps lastChangeTime.
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // The directory is created here so the target path exists before the downloader
                // writes to it. The result of mkdirs is not checked.
                new File(cacheMap.getDirectory()).mkdirs();
                // The generated name is recorded in the map, so getFilePath returns the path sent
                // below as TO_PATH.
                String fileName = cacheMap.createFileName(fromUri);
                cacheMap.setFileName(fromUri, fileName);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.velrano.bdounIka3.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.velrano.bdounIka3.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                downloadIntent.putExtra("com.velrano.bdounIka3.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.velrano.bdounIka3.extra.AUTOPLAY", autoplay);
                // The download is tagged with the file that is current now. Replies compare this
                // tag with currentFile after any later switch.
                downloadIntent.putExtra("com.velrano.bdounIka3.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.velrano.bdounIka3.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.velrano.bdounIka3.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.velrano.bdounIka3.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.velrano.bdounIka3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadIntent);
                // Each started download counts one active download and enters the foreground
                // with the shared download notification. The receivers count it down when a
                // pending URI finishes, is cancelled or fails.
                Notification notification = getNotificationBuilder().setContentText("").build();
                activeDownloads++;
                // Uses the same notification id as the PROGRESS handler, so progress updates
                // replace this notification.
                startForeground(R.id.audio_download_notification, notification);
                // The URI is marked pending only after its download and the count have started.
                // The reply handlers use that mark to decide whether to decrease the count.
                addPendingUri(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * A plain download: no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean enqueueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; any other status, or an empty URI, does
     * nothing. The count is not lowered here but when the CANCELLED reply arrives.
     */
    public final void cancelDownload(String cancelUri) {
        if (cacheMap != null) {
            if (cancelUri != null && cancelUri.length() > 0) {
                CacheItem.CacheState status = cacheMap.getStatus(cancelUri);

                if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.velrano.bdounIka3.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.velrano.bdounIka3.extra.FROM_URI", cancelUri);
                    intent.putExtra("com.velrano.bdounIka3.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.velrano.bdounIka3.extra.AUDIO_CACHE_FILENAME", currentFile);

                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true once the checks pass, even if the path is empty or the delete later fails. The
     * outcome is reported only by the DELETED or ERROR broadcast.
     */
    public final boolean deleteCached(String uri) {
        boolean deleting = false;
        if (cacheMap != null &&
            uri != null && uri.length() > 0 &&
            AudioCachePrefs.isEnabled() && cacheMap.isInCache(uri)
            ) {
            deleting = true;
            final String path = cacheMap.getFilePath(uri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // Runs the delete through FileDeleteTask; its callback updates the item and
                    // broadcasts the result.
                    FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                // The item is marked not downloaded before it becomes READY, so
                                // the status broadcast sees the item without its file.
                                cacheMap.setDownloaded(uri, false);
                                cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                                broadcastDeleted(uri, path);
                            }
                            else {
                                broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleter.execute(path);
                } else {
                    // the file is already gone, only reset the item
                    cacheMap.setDownloaded(uri, false);
                    cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                }
            }
        }
        return deleting;
    }

    public final void setProgress(String uri, int percent) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, percent);
        }
    }

    public final void setStatus(String uri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    public final void markDownloaded(String uri, boolean complete) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(uri, complete);
        }
    }

    // Loads the given file to merge it into the current map and delete it,
    // unless it was already found missing.
    public final void mergeFile(String filename) {
        // Merging the current file into itself is skipped, as is a file whose notfound flag was
        // set by an earlier merge or a missing-file reply.
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences settings = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                notFound = settings.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.velrano.bdounIka3.extra.FILENAME", filename);
                // MERGE_AND_DELETE sends the LOADED reply down the merge branch of the loader
                // receiver instead of the switch branch.
                intent.putExtra("com.velrano.bdounIka3.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Each outgoing broadcast adds CATEGORY_DEFAULT and keeps FROM_URI or FILENAME, the keys
     * clients read from the matching action.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent fileDownloadIntent = new Intent();
        fileDownloadIntent.setAction("com.velrano.bdounIka3.AudioCache.broadcast.DOWNLOADED");
        fileDownloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        fileDownloadIntent.putExtra("com.velrano.bdounIka3.extra.FROM_URI", fromUri);
        fileDownloadIntent.putExtra("com.velrano.bdounIka3.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(fileDownloadIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.velrano.bdounIka3.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.velrano.bdounIka3.extra.FROM_URI", fromUri);
        deletedIntent.putExtra("com.velrano.bdounIka3.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Sends an ERROR broadcast without ERROR_MESSAGE and with an empty FILE extra.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.velrano.bdounIka3.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.velrano.bdounIka3.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Unlike broadcastError, this puts the URI in FILE and adds the message.
     */
    final void broadcastErrorFor(String uri, String message) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.velrano.bdounIka3.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.velrano.bdounIka3.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.velrano.bdounIka3.extra.FILE", uri);
        broadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.velrano.bdounIka3.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.velrano.bdounIka3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.velrano.bdounIka3.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.velrano.bdounIka3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Receives the downloader's replies. A reply is applied to the current map when its tag equals
     * currentFile or the current map holds the URI. Replies that end a pending download lower the
     * shared count.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
            super();
        }

        /*
         * Handles the local broadcasts of the FileDownloader:
         * DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR.
         */
        @Override
        public void onReceive(final Context context, Intent intent) {
            String fromUri;
            String toPath;
            int notificationId = R.id.audio_download_notification;
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.velrano.bdounIka3.extra.AUDIO_CACHE_FILENAME");
            // Example: a download starts while "a" is current, then the service switches to "b".
            // The reply's tag "a" no longer matches, so the map is updated only if "b" also holds
            // the URI.
            boolean isCurrentFile = cacheFilename != null && cacheFilename.equals(currentFile);

            if ("com.velrano.bdounIka3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.velrano.bdounIka3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        toPath = intent.getStringExtra("com.velrano.bdounIka3.extra.TO_PATH");

                        // update the cacheMap and send the
                        // broadcast to clients
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Re-adding is harmless because the set ignores duplicates. The count does
                        // not change here; it only grows in download().
                        addPendingUri(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.velrano.bdounIka3.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.velrano.bdounIka3.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.velrano.bdounIka3.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.velrano.bdounIka3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.velrano.bdounIka3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        toPath = intent.getStringExtra("com.velrano.bdounIka3.extra.TO_PATH");

                        // update the cacheMap and send the
                        // broadcast to clients
                        cacheMap.setDownloaded(fromUri, true);
                        // The downloaded flag is set before the DOWNLOADED status, so the status
                        // broadcast sees a complete item.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.velrano.bdounIka3.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent afterIntent = intent.getParcelableExtra("com.velrano.bdounIka3.extra.AUTOPLAY_INTENT");
                            if (afterIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored and does not stop the
                                    // rest of the reply handling.
                                    afterIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignored
                                }
                            }
                        }
                        // Whether the URI was pending is read before it is removed, because after
                        // removal isPending would be false.
                        boolean pending = isCurrentFile || isPending(fromUri);
                        if (pendingUris != null) {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only a download counted in activeDownloads lowers it. When the count
                        // reaches zero the map is saved if changed and the service leaves the
                        // foreground.
                        if (pending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A reply tagged with another file is also handed to AudioCacheUpdater, even
                    // when the current map has already been updated above.
                    if (!isCurrentFile) {
                        // the download belongs to another cache file:
                        // let the AudioCacheUpdater store it there
                        toPath = intent.getStringExtra("com.velrano.bdounIka3.extra.TO_PATH");
                        if (cacheFilename != null && cacheFilename.length() > 0 &&
                                fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            Intent updateIntent = new Intent("com.velrano.bdounIka3.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            // All of the downloader's extras are copied, so the AUTOPLAY flag and
                            // AUTOPLAY_INTENT reach the updater. The updater receiver reads them
                            // from its SAVED reply, unless the current map's item already sent it.
                            updateIntent.putExtras(intent.getExtras());
                            // In this branch, holding the item means the block above has already
                            // fired the autoplay intent. Dropping AUTOPLAY stops it from being
                            // sent a second time through the updater's SAVED reply.
                            if (cacheMap.hasItem(fromUri)) {
                                updateIntent.removeExtra("com.velrano.bdounIka3.extra.AUTOPLAY");
                            }
                            updateIntent.putExtra("com.velrano.bdounIka3.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updateIntent.putExtra("com.velrano.bdounIka3.extra.KEY", fromUri);
                            updateIntent.putExtra("com.velrano.bdounIka3.extra.PATH", toPath);
                            // The reply comes back to AudioCacheUpdaterReceiver, which ends the
                            // pending state of the URI there.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            else if ("com.velrano.bdounIka3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.velrano.bdounIka3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        // Both values default to 0 when the extras are missing.
                        long progressBytes = intent.getLongExtra("com.velrano.bdounIka3.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.velrano.bdounIka3.extra.TOTAL_BYTES", 0);

                        toPath = intent.getStringExtra("com.velrano.bdounIka3.extra.TO_PATH");

                        // show only the file name of the target path
                        String notificationText;
                        if (toPath != null) {
                            notificationText = toPath;
                            // Example: "/data/x/audio_cache/abc.mp3" shows as "abc.mp3". A path
                            // without '/' is split at '\\', and a path with neither is shown
                            // whole.
                            int sep = notificationText.lastIndexOf('/');
                            if (sep < 0) {
                                sep = notificationText.lastIndexOf('\\');
                            }
                            if (sep >= 0) {
                                notificationText = notificationText.substring(sep + 1);
                            }
                        } else {
                            notificationText = "";
                        }

                        // Reuses the shared builder, so title, icon and channel stay as set in
                        // getNotificationBuilder.
                        Notification notification = getNotificationBuilder()
                                .setContentText(notificationText)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();

                        // The notification id matches the one given to startForeground, so this
                        // updates the foreground notification in place.
                        notificationManager.notify(notificationId, notification);
                    }
                }
            }

            else if ("com.velrano.bdounIka3.FileDownloader.broadcast.CANCELLED".equals(action) ) {
                fromUri = intent.getStringExtra("com.velrano.bdounIka3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        // update the cacheMap and send the
                        // broadcast to clients
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        // Same ending as a finished download: remove the URI from the pending set
                        // and lower the count, saving and leaving the foreground at zero.
                        if (isCurrentFile || isPending(fromUri)) {
                            if (pendingUris != null) {
                                pendingUris.remove(fromUri);
                                if (pendingUris.isEmpty()) {
                                    pendingUris = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            else if ("com.velrano.bdounIka3.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.velrano.bdounIka3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.velrano.bdounIka3.extra.ERROR_MESSAGE");
                        // The downloader's message is put in the FILE extra. Without a message,
                        // broadcastError sends an empty FILE.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.velrano.bdounIka3.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.velrano.bdounIka3.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // A failed download ends its pending state the same way a completed or
                        // cancelled one does.
                        if (isCurrentFile || isPending(fromUri)) {
                            if (pendingUris != null) {
                                pendingUris.remove(fromUri);
                                if (pendingUris.isEmpty()) {
                                    pendingUris = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Saver replies count only when they name savingFile. Each one that counts clears savingFile
     * and then loads a queued file, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
            super();
        }

        /*
         * Handles the local broadcasts of the AudioCacheSaver.
         */
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            String filename;

            if ("com.velrano.bdounIka3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.velrano.bdounIka3.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Stamped only here, so hasChanges turns false only after a successful save.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.velrano.bdounIka3.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.velrano.bdounIka3.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    // Loading starts only after the save has finished, so the queued load does not
                    // overlap the save.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.velrano.bdounIka3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.velrano.bdounIka3.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);

                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.velrano.bdounIka3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.velrano.bdounIka3.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {

                    broadcastError();

                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Loader replies either merge a file into the current map (MERGE_AND_DELETE) or finish loading
     * the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
            super();
        }

        /*
         * Handles the local broadcasts of the AudioCacheLoader.
         */
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            String filename;

            if ("com.velrano.bdounIka3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.velrano.bdounIka3.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.velrano.bdounIka3.extra.MERGE_AND_DELETE", false)) {
                        boolean acceptFile = false;

                        // Only a file other than the current one, with an entry in the table, is
                        // merged. Otherwise the reply is dropped without a LOADED broadcast.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap map = AudioCacheService.getMap(filename);
                            if (map != null) {
                                // merge the current map into the loaded one
                                map.deleteListener = deleteListener;
                                map.statusListener = statusListener;
                                // The current items are merged into the loaded map. That map then
                                // becomes current and is stored under currentFile, so the merged
                                // file's entries now belong to the current file.
                                if (map != cacheMap && cacheMap != null) {
                                    map.mergeFrom(cacheMap);
                                }
                                cacheMap = map;
                                AudioCacheService.putMap(currentFile, cacheMap);

                                // delete the merged cache file
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    });
                                    // The delete result is ignored. The notfound flag below keeps
                                    // the file from being merged again.
                                    deleter.execute(path);
                                }

                                markNotFound(AudioCacheService.this, filename);
                                acceptFile = true;
                                // Removes the entry straight from the table, which has the same
                                // effect as putMap with a null map.
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                            }
                        }
                        if (acceptFile) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFile)) {
                        // Merging keeps items that were added to the current map while the file
                        // was still loading.
                        switchTo(filename, true);
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // loadingFile is cleared only after the switch, so the same name cannot be
                        // loaded again while the switch runs.
                        loadingFile = "";
                    }
                    else if (filename.equals(loadingFile)) {
                        // The file is no longer current, but its load has ended all the same.
                        loadingFile = "";
                    }
                }
            }

            else if ("com.velrano.bdounIka3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.velrano.bdounIka3.extra.FILENAME");

                // A cancel is reported only when it concerns the load in progress.
                if (filename != null && filename.equals(loadingFile)) {
                        broadcastCancelled(filename);
                        loadingFile = "";
                }
            }

            else if ("com.velrano.bdounIka3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.velrano.bdounIka3.extra.FILENAME");
                // For a merge, a missing file is only flagged, so mergeFile does not try it again,
                // and clients are not told. For a normal load of loadingFile, an error is
                // broadcast.
                if (intent.getBooleanExtra("com.velrano.bdounIka3.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFile)) {
                            broadcastError();
                            loadingFile = "";
                    }
                }
            }

            else if ("com.velrano.bdounIka3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.velrano.bdounIka3.extra.FILENAME");
                // Errors while merging are ignored. Only a failed load of loadingFile is reported.
                boolean ignore = intent.getBooleanExtra("com.velrano.bdounIka3.extra.MERGE_AND_DELETE", false);
                if (!ignore && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Receives AudioCacheUpdater replies for downloads whose tag named a file other than the
     * current one, and ends their pending state here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {
            super();
        }

        /*
         * Handles the local broadcasts of the AudioCacheUpdater.
         */
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            String uri;
            String path;

            if ("com.velrano.bdounIka3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                uri = intent.getStringExtra("com.velrano.bdounIka3.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    path = intent.getStringExtra("com.velrano.bdounIka3.extra.PATH");
                    // AUTOPLAY reaches this reply only when the downloader receiver left it in the
                    // updater intent.
                    boolean autoplay = intent.getBooleanExtra("com.velrano.bdounIka3.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent afterIntent = intent.getParcelableExtra("com.velrano.bdounIka3.extra.AUTOPLAY_INTENT");
                        if (afterIntent != null) {
                            try {
                                afterIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignored
                            }
                        }
                    }
                    // Pending URIs lower the count as in the downloader receiver. Both branches
                    // report DOWNLOADED to clients.
                    if (isPending(uri)) {
                        if (pendingUris != null) {
                            pendingUris.remove(uri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        broadcastDownloaded(uri, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(uri, path);
                    }
                }
            }

            else if ("com.velrano.bdounIka3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                uri = intent.getStringExtra("com.velrano.bdounIka3.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    // Cancel and error replies only end the pending state. Nothing is broadcast to
                    // clients.
                    if (isPending(uri)) {
                        if (pendingUris != null) {
                            pendingUris.remove(uri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            else if ("com.velrano.bdounIka3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                uri = intent.getStringExtra("com.velrano.bdounIka3.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        if (pendingUris != null) {
                            pendingUris.remove(uri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Switching saves the old map under its name and switches without merging, so the two files
     * keep separate items. When no file was current, the switch merges, so items gathered before
     * any file was chosen carry over.
     */
    public final void setCurrent(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) return;
                if (currentFile != null && currentFile.length() > 0) {
                    // Stored here because startSaver returns before putMap when that name is
                    // already saving. This keeps the old map in the table, so switching back finds
                    // it.
                    AudioCacheService.putMap(currentFile, cacheMap);
                    saveFile(currentFile);
                    switchTo(filename, false);
                }
                else {
                    switchTo(filename, true);
                }
            }
            else {
                // With no map in memory (after onDestroy), the service switches without merging.
                switchTo(filename, false);
            }
        }
    }

    final boolean isPending(String fromUri) {
        // False when nothing is pending, for a null URI, or when the URI is not in the set.
        return pendingUris != null && fromUri != null && pendingUris.contains(fromUri);
    }

    private void addPendingUri(String fromUri) {
        if (pendingUris == null) {
            // ArraySet is a compact set from the support library, suited to the few URIs pending
            // at once.
            pendingUris = new ArraySet<>();
        }
        pendingUris.add(fromUri);
    }

    private boolean hasChanges() {
        // Example: a change at 5000 ms and a save at 4000 ms give true. After a SAVED reply at
        // 6000 ms the result is false. A change in the same millisecond as the save also counts as
        // false.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Starts a normal load without MERGE_AND_DELETE, so its LOADED reply takes the switch branch
     * of the loader receiver.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.velrano.bdounIka3.extra.FILENAME", filename);
                // Set before the service starts, so a reply cannot arrive before loadingFile names
                // the file.
                loadingFile = filename;
                startService(intent);
                if (filename.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * Built once and shared. download() resets the content text and PROGRESS sets text and
     * progress on the same builder. The channel id matches the channel onCreate creates on Android
     * O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when a client binds again after every client
        // has unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The static directory applies to every AudioCacheMap: the audio_cache folder in the app's
        // files directory.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();

        // create the notification channel
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. Older versions use the builder's
        // settings alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // A low-importance channel, hidden on the lock screen, with no badge, lights or
            // vibration.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The shared EMPTY map is replaced by a fresh one, so this service never writes into the
        // shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is registered once with its own filter. CATEGORY_DEFAULT has to be in
        // every filter because the helper services' broadcasts carry that category.
        if (downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter("com.velrano.bdounIka3.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.velrano.bdounIka3.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.velrano.bdounIka3.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.velrano.bdounIka3.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.velrano.bdounIka3.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.velrano.bdounIka3.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.velrano.bdounIka3.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.velrano.bdounIka3.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // The guard is reset when the receiver is registered.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.velrano.bdounIka3.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.velrano.bdounIka3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.velrano.bdounIka3.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.velrano.bdounIka3.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.velrano.bdounIka3.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.velrano.bdounIka3.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.velrano.bdounIka3.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first so no reply arrives mid-teardown. saveIfChanged still needs
     * the map, so the map is cleared only after it.
     */
    @Override
    public void onDestroy() {
        // unregister the broadcast receivers
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            // de-register the listeners
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
