package com.velrano.bdounIka3;

/**
 * Takes the tags an AssetInfoTask or FileInfoTask read: null when the track cannot be read.
 */
public interface InfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
