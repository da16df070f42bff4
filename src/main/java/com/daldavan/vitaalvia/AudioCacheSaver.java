/*
 * Saves a registered map on a worker thread and reports the result locally. The map must already
 * be registered under FILENAME, since nothing here loads or creates one.
 */
package com.daldavan.vitaalvia;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to the app's file of
 * that name, and answers with a SAVED or ERROR broadcast carrying FILENAME.
 */
public class AudioCacheSaver extends ForegroundIntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.daldavan.vitaalvia.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // Starts as ERROR, so an unregistered name and a failed write both answer ERROR; only a
        // finished write turns it into SAVED.
        String action = "com.daldavan.vitaalvia.AudioCacheSaver.broadcast.ERROR";
        if (cacheMap != null) {
            try {
                // writeTo holds the map's lock while it writes, so changes from other threads wait
                // until the file is complete.
                cacheMap.writeTo(getFileStreamPath(filename));
                action = "com.daldavan.vitaalvia.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException e) {
                // Answered with ERROR
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.daldavan.vitaalvia.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
