/*
 * Gives subclasses an IntentService that keeps a foreground notification while it runs.
 * onStartCommand shows the notification, then hands the intent to IntentService's worker queue.
 * onDestroy removes the notification; it runs once the queue has drained and the service has
 * stopped itself.
 */
package com.daldavan.vitaalvia;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * An IntentService started with startForegroundService: each start puts it in the foreground with
 * a small notification on AudioCacheService's "audio_cache" channel, and it leaves the foreground
 * when its work is done.
 */
abstract class ForegroundIntentService extends IntentService {

    ForegroundIntentService(String name) {
        super(name);
    }

    /**
     * Creates the channel when it is missing, since this service may run before AudioCacheService.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from Android O on; below it NotificationCompat ignores
        // the builder's channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel("audio_cache") == null) {
                manager.createNotificationChannel(new NotificationChannel("audio_cache",
                        getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
            }
        }
        // This runs on every start, not only the first, so each startForegroundService call is
        // followed by startForeground as the platform requires; setOnlyAlertOnce keeps the repeats
        // quiet.
        startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(getString(R.string.status_updating_cache))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setOnlyAlertOnce(true)
                        .build());
        // super queues the intent for onHandleIntent on IntentService's worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Passing true removes the notification as well as leaving the foreground.
        stopForeground(true);
        super.onDestroy();
    }
}
