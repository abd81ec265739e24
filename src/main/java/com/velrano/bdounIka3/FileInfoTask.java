package com.velrano.bdounIka3;

/**
 * Reads the tags of a track that is neither an asset nor a live stream, given its file path or URL.
 */
public class FileInfoTask extends TrackInfoLoader<String> {

    public FileInfoTask(InfoListener listener) {
        super(listener);
    }

    public FileInfoTask(TrackInfoLoader.Listener listener) {
        super(listener);
    }

    public FileInfoTask(StreamInfoCallback callback) {
        super(callback);
    }
}
