package com.velrano.bdounIka3;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of an asset track, given as the AssetFileDescriptor the caller opened from the
 * playlist's folder.
 */
public class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor> {

    public AssetInfoTask(InfoListener listener) {
        super(listener);
    }

    public AssetInfoTask(TrackInfoLoader.Listener listener) {
        super(listener);
    }

    public AssetInfoTask(StreamInfoCallback callback) {
        super(callback);
    }
}
