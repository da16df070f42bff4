package com.daldavan.vitaalvia;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * The small notification that the cache's helper services show while they work in the
 * foreground, on AudioCacheService's "audio_cache" channel.
 */
final class AudioCacheNotification {

    private AudioCacheNotification() {
    }

    /**
     * Creates the channel when it is missing, since the helper may run before AudioCacheService.
     */
    static void startForeground(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) service.getSystemService(Service.NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel("audio_cache") == null) {
                manager.createNotificationChannel(new NotificationChannel("audio_cache",
                        service.getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW));
            }
        }
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_updating_cache))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setOnlyAlertOnce(true)
                        .build());
    }
}
