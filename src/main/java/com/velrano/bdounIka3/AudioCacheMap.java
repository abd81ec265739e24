package com.velrano.bdounIka3;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The index of one audio cache file: a CacheItem for each track URI, whose file lies in the cache
 * folder. Kept as JSON in the app's files dir (see load and save).
 */
public class AudioCacheMap {

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // the folder of the cached files; AudioCacheService sets it when it is created
    static volatile String directory = "";

    public interface DeleteListener {
        void onDeleteResult(String uri, String path, boolean succeeded);
    }

    DeleteListener deleteListener;
    CacheServiceHandle.StatusListener statusListener;
    // concurrent: the screens' sync tasks and the saver read it off the main thread
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem find(String uri) {
        return uri != null ? items.get(uri) : null;
    }

    // the item of the URI, made when there is none
    private CacheItem obtain(String uri) {
        if (uri == null) {
            return CacheItem.empty();
        }
        CacheItem created = new CacheItem();
        CacheItem item = items.putIfAbsent(uri, created);
        return item != null ? item : created;
    }

    public CacheItem getItem(String uri) {
        CacheItem item = find(uri);
        return item != null ? item : CacheItem.empty();
    }

    public boolean hasItem(String uri) {
        return find(uri) != null;
    }

    public boolean isInCache(String uri) {
        CacheItem item = find(uri);
        return item != null && item.keep;
    }

    public String getFilePath(String uri) {
        CacheItem item = find(uri);
        return item != null && item.fileName.length() > 0 ? new File(directory, item.fileName).getPath() : "";
    }

    public CacheItem.CacheState getStatus(String uri) {
        CacheItem item = find(uri);
        return item != null ? item.status : CacheItem.CacheState.NONE;
    }

    public String getDirectory() {
        return directory;
    }

    // The URL's last path segment in safe characters, after the URL's hash so that two URLs
    // ending alike get two files.
    public String createFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        name = name != null ? "_" + name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        return Integer.toHexString(uri.hashCode()) + name;
    }

    public void setFileName(String uri, String fileName) {
        obtain(uri).fileName = fileName;
    }

    public void setDownloaded(String uri, boolean downloaded) {
        obtain(uri).keep = downloaded;
    }

    public void setProgress(String uri, int percent) {
        obtain(uri).progress = percent;
    }

    // A change of status is told to the status listener.
    public void setStatus(String uri, CacheItem.CacheState status) {
        CacheItem item = obtain(uri);
        if (item.status != status) {
            item.status = status;
            CacheServiceHandle.StatusListener listener = statusListener;
            if (listener != null && uri != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    // Takes the other map's items: each replaces ours, unless it has no file while ours has
    // one; then ours keeps its file and takes the other's status.
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem ours = items.get(entry.getKey());
            CacheItem theirs = entry.getValue();
            if (ours != null && theirs.fileName.length() == 0 && ours.fileName.length() > 0) {
                ours.status = theirs.status;
            } else {
                items.put(entry.getKey(), theirs);
            }
        }
    }

    // Reads the file from the app's files dir; FileNotFoundException when there is none.
    static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        File file = context.getFileStreamPath(filename);
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(new String(data, "UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
            String uri = uris.next();
            JSONObject entry = json.getJSONObject(uri);
            CacheItem item = new CacheItem();
            item.fileName = entry.optString("fileName");
            item.status = CacheItem.CacheState.valueOf(entry.optString("status", "NONE"));
            item.keep = entry.optBoolean("keep");
            item.progress = entry.optInt("progress");
            map.items.put(uri, item);
        }
        return map;
    }

    void save(Context context, String filename) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("fileName", item.fileName)
                    .put("status", item.status.name()).put("keep", item.keep).put("progress", item.progress));
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
