package com.velrano.bdounIka3;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current track, shuffle and repeat modes, and the screen
 * (className) it came from.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist moves on: the user asked (MANUAL) or the track ended (AUTOMATIC). */
    public enum TrackAdvance { MANUAL, AUTOMATIC }

    public enum PlaylistSource { AUTOMATIC }

    /** Folder of the asset tracks in the app's assets. */
    static final String ASSET_FOLDER = "audio";

    public String playlistId;
    public String title;
    public String folder = ASSET_FOLDER;
    /** Class name of the screen the playlist belongs to. */
    public String className;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /** Play order under SHUFFLE: a permutation of the item indexes. */
    private int[] order;
    private int currentIndex;

    Playlist(String playlistId, List<AudioItem> items) {
        this.playlistId = playlistId;
        this.items = new ArrayList<AudioItem>(items);
        this.currentIndex = items.isEmpty() ? -1 : 0;
        this.order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * Whether a screen's playlist is expanded by its playlist manager (and saved to a file) rather
     * than built on the spot: true when every file has a track type.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        try {
            Resources resources = context.getResources();
            int files = resources.getStringArray(filesArrayRes).length;
            return files > 0 && resources.getStringArray(typesArrayRes).length == files;
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    /** Called before a screen's list is reconciled with the service's; Playlist keeps no shared counters. */
    public static void resetCounters() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The track at index, or null. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: same id and the same tracks. */
    public boolean matches(Playlist other) {
        if (other == null || (playlistId == null ? other.playlistId != null : !playlistId.equals(other.playlistId))
                || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The very same instance. */
    public boolean isIdenticalTo(Object other) {
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /** Draws a new shuffle order that starts with the current track. */
    public void shuffle() {
        List<Integer> shuffled = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            shuffled.add(i);
        }
        Collections.shuffle(shuffled);
        if (currentIndex >= 0) {
            shuffled.remove(Integer.valueOf(currentIndex));
            shuffled.add(0, currentIndex);
        }
        for (int i = 0; i < order.length; i++) {
            order[i] = shuffled.get(i);
        }
    }

    /** The track index played at a step of the play order. */
    private int trackAt(int step) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[step] : step;
    }

    private int stepOf(int index) {
        for (int step = 0; step < order.length; step++) {
            if (trackAt(step) == index) {
                return step;
            }
        }
        return -1;
    }

    /** Moves to the previous track of the play order, from the first to the last. */
    public void previous() {
        if (!items.isEmpty()) {
            int step = stepOf(currentIndex) - 1;
            currentIndex = trackAt(step < 0 ? items.size() - 1 : step);
        }
    }

    /**
     * Moves to the next track of the play order. A track that ended repeats under ONE_TRACK, and
     * at the end of the list wraps under ALL_TRACKS and stops (returns false) under OFF; a manual
     * move always wraps.
     */
    public boolean next(TrackAdvance advance) {
        if (items.isEmpty()) {
            return false;
        }
        if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) {
            return true;
        }
        int step = stepOf(currentIndex) + 1;
        if (step >= items.size()) {
            if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            step = 0;
        }
        currentIndex = trackAt(step);
        return true;
    }

    /**
     * Builds a playlist, from the four string arrays of a screen (files, titles, descriptions,
     * track types) or empty; the manager's expansion can be cancelled from another thread.
     */
    public static class PlaylistExpander {
        /** The playlist's id. */
        public String path;
        public String title;
        public String folder = ASSET_FOLDER;
        public String className;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, String title) {
            this.path = playlistId;
            this.title = title;
        }

        public PlaylistExpander addTracks(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == PlaylistLoader.LoadState.PENDING) {
                state = PlaylistLoader.LoadState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(i < titles.length ? titles[i] : files[i], files[i],
                        i < descriptions.length ? descriptions[i] : "",
                        AudioItem.StreamType.parse(i < types.length ? types[i] : null)));
            }
            return this;
        }

        /** The playlist, or null once cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = PlaylistLoader.LoadState.DONE;
            Playlist playlist = new Playlist(path, tracks);
            playlist.title = title;
            playlist.folder = folder;
            playlist.className = className;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files folder, with the time it was saved, and
     * loads it back. A load can be cancelled from another thread by setting state to CANCELLED.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        private static final Charset UTF8 = Charset.forName("UTF-8");

        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded file was saved (ms since the epoch). */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        /** Reads the file; FileNotFoundException when there is none, IOException when it is unreadable. */
        public void load(Context context, String fileName) throws IOException {
            if (!begin()) {
                return;
            }
            try {
                InputStream in = new FileInputStream(new File(context.getFilesDir(), fileName));
                try {
                    byte[] buffer = new byte[8192];
                    StringBuilder text = new StringBuilder();
                    for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                        text.append(new String(buffer, 0, n, UTF8));
                    }
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject json = new JSONObject(text.toString());
                    playlist = fromJson(json);
                    timestamp = json.getLong("saved");
                } finally {
                    in.close();
                }
            } catch (JSONException | IllegalArgumentException e) {
                end(LoadState.FAILED);
                throw new IOException("Bad playlist file " + fileName, e);
            } catch (IOException e) {
                end(LoadState.FAILED);
                throw e;
            }
            end(LoadState.DONE);
        }

        /** The playlist read by load, or null when none was read. */
        public Playlist toPlaylist(Context context) {
            return isFailed() || isCancelled() ? null : playlist;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(t.optString("title"), t.getString("uri"),
                        t.optString("description"), AudioItem.StreamType.valueOf(t.getString("stream")));
                item.artist = t.optString("artist", null);
                item.album = t.optString("album", null);
                item.year = t.optString("year", null);
                items.add(item);
            }
            Playlist p = new Playlist(json.optString("playlistId", null), items);
            p.title = json.optString("title", null);
            p.folder = json.optString("folder", ASSET_FOLDER);
            p.className = json.optString("className", null);
            p.source = PlaylistSource.valueOf(json.getString("source"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
            JSONArray order = json.getJSONArray("order");
            for (int i = 0; i < order.length() && i < p.order.length; i++) {
                p.order[i] = order.getInt(i);
            }
            p.setCurrentIndex(json.getInt("currentIndex"));
            return p;
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String fileName) throws IOException {
            if (!begin()) {
                return;
            }
            try {
                JSONObject out = new JSONObject();
                out.put("saved", System.currentTimeMillis());
                out.put("playlistId", playlist.playlistId);
                out.put("title", playlist.title);
                out.put("folder", playlist.folder);
                out.put("className", playlist.className);
                out.put("source", playlist.source.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("playbackState", playlist.playbackState.name());
                out.put("currentIndex", playlist.currentIndex);
                JSONArray order = new JSONArray();
                JSONArray tracks = new JSONArray();
                for (int i = 0; i < playlist.items.size(); i++) {
                    AudioItem item = playlist.items.get(i);
                    order.put(playlist.order[i]);
                    tracks.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("stream", item.stream.name()));
                }
                out.put("order", order).put("tracks", tracks);
                OutputStream os = new FileOutputStream(new File(context.getFilesDir(), fileName));
                try {
                    os.write(out.toString().getBytes(UTF8));
                } finally {
                    os.close();
                }
            } catch (JSONException e) {
                end(LoadState.FAILED);
                throw new IOException("Cannot write playlist " + fileName, e);
            } catch (IOException e) {
                end(LoadState.FAILED);
                throw e;
            }
            end(LoadState.DONE);
        }

        /** Moves a pending loader to RUNNING; false when it was cancelled. */
        private synchronized boolean begin() {
            if (state == LoadState.CANCELLED) {
                return false;
            }
            state = LoadState.RUNNING;
            return true;
        }

        private synchronized void end(LoadState result) {
            if (state != LoadState.CANCELLED) {
                state = result;
            }
        }
    }
}
