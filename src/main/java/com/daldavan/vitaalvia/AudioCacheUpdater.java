/*
 * Marks one downloaded item in a named cache file on a worker thread and writes that file back.
 * When the service has the file's map registered, it updates that live map, so the change shows in
 * memory and on disk at once. Otherwise it loads the file into a throwaway map, changes it and
 * saves it. The answer repeats the download's key, path and autoplay extras so that a receiver can
 * go on to play the track.
 */
package com.daldavan.vitaalvia;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that may not be the current one. For SET_DOWNLOADED
 * it marks KEY available and DOWNLOADED at PATH in the map registered under AUDIO_CACHE_FILENAME,
 * or else in the app's file of that name, saves that file and answers with SAVED or ERROR carrying
 * KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends ForegroundIntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped with no answer at all.
        if (!"com.daldavan.vitaalvia.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.daldavan.vitaalvia.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.daldavan.vitaalvia.extra.KEY");
        String path = intent.getStringExtra("com.daldavan.vitaalvia.extra.PATH");
        File file = getFileStreamPath(filename);
        String action = "com.daldavan.vitaalvia.AudioCacheUpdater.broadcast.ERROR";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                // A missing file is not an error: the item is written into a new, otherwise empty
                // map.
                if (file.exists())
                    cacheMap.readFrom(file);
            }
            cacheMap.setItemPath(key, path);
            cacheMap.setItemAvailable(key, true);
            // Status is set last, after path and availability, so a status listener on a
            // registered map hears DOWNLOADED only once isCached already holds for the key; a
            // fresh map has no listener, so nobody is told.
            cacheMap.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            cacheMap.writeTo(file);
            action = "com.daldavan.vitaalvia.AudioCacheUpdater.broadcast.SAVED";
        }
        catch (IOException e) {
            // Answered with ERROR
        }
        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.daldavan.vitaalvia.extra.AUTOPLAY_INTENT");
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.daldavan.vitaalvia.extra.KEY", key);
        result.putExtra("com.daldavan.vitaalvia.extra.PATH", path);
        result.putExtra("com.daldavan.vitaalvia.extra.AUTOPLAY",
                intent.getBooleanExtra("com.daldavan.vitaalvia.extra.AUTOPLAY", false));
        result.putExtra("com.daldavan.vitaalvia.extra.AUTOPLAY_INTENT", autoPlayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
