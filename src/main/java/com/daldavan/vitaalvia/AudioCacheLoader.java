/*
 * Runs on an IntentService worker thread and handles one request at a time. It resolves FILENAME
 * in the app's private files directory and parses it into a fresh map with the default size and no
 * delete listener. It registers that map with the service only when the whole read succeeds. The
 * answer gives back FILENAME, so a listener can tell which file it was, and passes the
 * MERGE_AND_DELETE flag through unchanged.
 */
package com.daldavan.vitaalvia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's file named FILENAME into a new map and registers it under that name
 * (AudioCacheService.putCacheMap). Answers with LOADED, FILE_NOT_FOUND or ERROR, carrying FILENAME
 * and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.daldavan.vitaalvia.extra.FILENAME");
        File file = getFileStreamPath(filename);
        // A missing file skips the read and keeps this answer, and nothing is registered.
        String action = "com.daldavan.vitaalvia.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        if (file.exists()) {
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            try {
                cacheMap.readFrom(file);
                AudioCacheService.putCacheMap(filename, cacheMap);
                action = "com.daldavan.vitaalvia.AudioCacheLoader.broadcast.LOADED";
            }
            catch (IOException e) {
                action = "com.daldavan.vitaalvia.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.daldavan.vitaalvia.extra.FILENAME", filename);
        result.putExtra("com.daldavan.vitaalvia.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.daldavan.vitaalvia.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
