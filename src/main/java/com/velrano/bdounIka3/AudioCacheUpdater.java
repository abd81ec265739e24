package com.velrano.bdounIka3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Records a download in a cache file that is not AudioCacheService's current one: marks KEY
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the one in memory, else the file's) and
 * writes that file. Answers SAVED or ERROR with the request's extras. Started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.velrano.bdounIka3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.velrano.bdounIka3.extra.AUDIO_CACHE_FILENAME");
        String uri = intent.getStringExtra("com.velrano.bdounIka3.extra.KEY");
        String path = intent.getStringExtra("com.velrano.bdounIka3.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setFileName(uri, new File(path).getName());
            map.setDownloaded(uri, true);
            map.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
            map.save(this, filename);
            result = "SAVED";
        } catch (Exception e) {
            // not recorded: ERROR
        }
        Intent reply = new Intent("com.velrano.bdounIka3.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply.putExtras(intent));
    }
}
