package com.velrano.bdounIka3;

/**
 * The cache service as its clients hold it (AudioCacheService implements it), with the listener
 * that is told of each cached item's status change.
 */
public interface CacheServiceHandle {

    interface StatusListener {
        void onStatusChanged(String fullUri, CacheItem.CacheState status);
    }
}
