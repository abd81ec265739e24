package com.velrano.bdounIka3;

/**
 * One track of the audio cache: its file's name in the cache folder, its status, whether its
 * download is complete and kept (keep), and its progress.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public String fileName = "";
    public CacheState status = CacheState.NONE;
    public boolean keep;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
