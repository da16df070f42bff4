/*
 * Keeps a map from audio URIs to locally cached files for one named cache file at a time, and
 * coordinates the helper services that fill and persist that map. Requests arrive as start-command
 * actions or through the controller methods. Downloads go to FileDownloader, loads and merges go
 * to AudioCacheLoader, and saves go to AudioCacheSaver. A download whose cache file is no longer
 * current goes to AudioCacheUpdater. Each helper reports back by local broadcast to one of four
 * inner receivers, which update the current map and rebroadcast AudioCache actions. A count of
 * active downloads keeps the service in the foreground; when it drops to zero, unsaved changes are
 * saved and the notification is removed.
 */
package com.daldavan.vitaalvia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheController by delegating item queries and updates to the map in the cache
 * field. Every delegate returns an empty value or does nothing while cache is null, which is the
 * state after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Assigned in onCreate, so no broadcast helper or receiver registration may run before
     * onCreate. All traffic with the helper services goes through it and stays inside the app
     * process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * URIs whose download was started here or reported as DOWNLOADING. Each removal path sets the
     * field back to null once the set is empty, and isDownloadPending treats null as empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Incremented once per showForegroundNotification call and decremented by the finished,
     * cancelled and error handlers. It is clamped at zero, and reaching zero triggers
     * saveIfChanged and stopForeground. DOWNLOADING broadcasts add to pendingDownloads without
     * touching this count.
     */
    private int activeDownloadCount;
    /**
     * Stamped on every item status change and on every applied load, and compared with
     * lastSaveMillis by hasUnsavedChanges.
     */
    private long lastChangeMillis;
    private long lastSaveMillis;
    /**
     * Name of the cache file currently being read by AudioCacheLoader, or empty when none is.
     * startLoading refuses a second load of the same name, and the CANCELLED, FILE_NOT_FOUND and
     * ERROR results are only acted on when their name matches.
     */
    private String loadingFile;
    /**
     * Name of the cache file currently being written by AudioCacheSaver, or empty when none is.
     * startSaving skips a file that is already being saved, and saver results are ignored unless
     * their name matches.
     */
    private String savingFile;

    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so text and progress set for one update
     * remain on the builder for the next one.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * These four receivers are created and registered in onCreate and unregistered and nulled in
     * onDestroy; a null field means the receiver is not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file the cache field belongs to, and empty before the first switchCache.
     * Downloads and cancels are tagged with it so that the receivers can tell whether a result
     * belongs to the current map.
     */
    private String currentFilename = "";
    /**
     * A file to load once the running save finishes. The saver receiver starts loading it after
     * any save outcome, and startLoading clears it when it is the file being loaded.
     */
    private String pendingFilename = "";
    /**
     * Static, so the maps outlive a service instance; onDestroy therefore detaches their
     * listeners. putCacheMap creates it lazily as a ConcurrentHashMap, and the saver and loader
     * exchange maps with this service through it by cache filename.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Turns a map's delete result into a DELETED broadcast or an ERROR broadcast carrying a
     * formatted message with the path. It is attached to every map that selectCache or a merge
     * makes current.
     */
    private AudioCacheMap.CacheDeleteListener deleteCallback = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onCacheDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            }
            else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Created during field initialisation with the default size and the delete callback. onCreate
     * replaces it only if it is null or the EMPTY sentinel, and then attaches the status callback.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    // Default cache size.
    static int getDefaultCacheSize() {
        // This value is passed as the first constructor argument of every AudioCacheMap that this
        // service creates.
        return 1024;
    }

    /**
     * Optional outside listener that handleStatusChanged calls after broadcasting the change.
     */
    private CacheStatusListener statusListener;
    /**
     * Attached as statusListener to every map made current, so each item status change in that map
     * reaches handleStatusChanged.
     */
    private CacheStatusListener cacheStatusCallback = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheStatus status) {
            handleStatusChanged(filename, status);
        }
    };

    /**
     * The counter is raised on every call, including calls while the service is already in the
     * foreground. Each download started must therefore be matched by exactly one decrement in a
     * result handler before the foreground state ends. Reusing the notification id replaces the
     * one already shown.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloadCount += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null map removes the entry and a null or empty filename is ignored. The map collection is
     * created on first use, so the inner null check that follows always passes.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                }
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been stored, or when nothing is
     * stored under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Sets the flag "notfound_" plus the filename in the private "AudioCacheService" preferences,
     * which mergeAndDeleteCache reads to skip that file. apply() writes asynchronously, but later
     * reads in this process already see the value.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is stored under its filename before the saver starts, because the saver receives
     * only the filename. savingFile is set before the start so that the saver's result can be
     * matched. A file already being saved is not started again, and its newer changes stay unsaved
     * until a later call.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null &&
                !filename.equals(savingFile)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cacheMap);
            saveIntent.putExtra("com.daldavan.vitaalvia.extra.FILENAME", filename);
            savingFile = filename;
            // ContextCompat uses startForegroundService on Android O and later and plain
            // startService before that.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * When no map is stored under the name, a fresh empty map is stored and a load is requested,
     * and the previous map's items are not carried over. Otherwise the stored map is reused and
     * its listeners are rewired to this service. With doStartLoading true, the current map is
     * merged into it first. For example, the first switchCache after startup passes true, so items
     * recorded before any file was chosen end up in the selected file's map.
     */
    private void selectCache(String filename, boolean doStartLoading) {
        AudioCacheMap cacheMap;
        cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            cache.statusListener = cacheStatusCallback;
            putCacheMap(filename, cache);
            startLoading(filename);
        }
        else {
            cacheMap.deleteListener = deleteCallback;
            cacheMap.statusListener = cacheStatusCallback;
            if (doStartLoading) {
                if (cache != null && cacheMap != cache)
                    cacheMap.mergeFrom(cache);
            }
            cache = cacheMap;
        }
        // Set last, so currentFilename and cache name the same map once the method returns.
        currentFilename = filename;
    }

    /**
     * Starts a save of the current map under currentFilename only when a change is newer than the
     * last confirmed save of that file.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Sent when startDownload finds the item already cached and its file still on disk, instead of
     * any download broadcast.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.daldavan.vitaalvia.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.daldavan.vitaalvia.extra.FROM_URI", fromUri);
        intent.putExtra("com.daldavan.vitaalvia.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Compares two timestamps. For example, a change at 1000 and a confirmed save at 1500 gives
     * false, and a later change at 1600 gives true again. lastSaveMillis moves only when a SAVED
     * broadcast matches savingFile and the current file, so a save of the file switched away from
     * does not mark the current map as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeMillis > lastSaveMillis;
    }

    /**
     * Every status change in the current map stamps lastChangeMillis, so the next saveIfChanged
     * writes the map. The local broadcast goes out first and the optional listener is called
     * second. The listener is read into a local so that the null check and the call use the same
     * reference.
     */
    private void handleStatusChanged(String filename, CacheItem.CacheStatus status) {
        lastChangeMillis = System.currentTimeMillis();
        broadcastStatusChange(filename, status);
        CacheStatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(filename, status);
    }

    /**
     * Created lazily. The channel id "audio_cache" must match the channel that onCreate registers
     * on Android O and later. The notification is ongoing, alerts only once and shows no
     * timestamp, so progress updates replace it quietly.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        NotificationCompat.Builder builder = notificationBuilder;
        if (builder == null) {
            builder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
            notificationBuilder = builder;
        }
        return builder;
    }

    /**
     * Always saves the map in the cache field, whichever filename is given; switchCache relies on
     * this to write the current map under the old name before the switch.
     */
    private void saveCache(String filename) {
        startSaving(filename, cache);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind creates a new binder that wraps this service, so local clients call the
        // controller methods directly.
        return new LocalServiceBinder<AudioCacheService>(this);
    }

    /**
     * The broadcast manager is obtained first because every receiver registration below goes
     * through it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is low importance, hidden on the lock screen, and has no badge, lights or
        // vibration, so download progress shows without interrupting the user.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        // Set here because the field initialiser only supplies the delete callback.
        cache.statusListener = cacheStatusCallback;

        // The same five downloader actions are tested one by one in FileDownloaderReceiver. An
        // intent matches only if each of its categories is in the filter, so CATEGORY_DEFAULT is
        // added to accept broadcasts that carry it.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.daldavan.vitaalvia.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.daldavan.vitaalvia.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.daldavan.vitaalvia.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.daldavan.vitaalvia.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.daldavan.vitaalvia.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.daldavan.vitaalvia.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.daldavan.vitaalvia.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.daldavan.vitaalvia.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared when the receiver is registered, so that a name left over cannot block
                // startSaving or match a stale result.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.daldavan.vitaalvia.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.daldavan.vitaalvia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.daldavan.vitaalvia.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.daldavan.vitaalvia.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Cleared for the same reason as savingFile, so the first startLoading is not
                // refused.
                loadingFile = "";
            }
        }

        // Receives the results of AudioCacheUpdater, which records downloads that belong to a
        // cache file other than the current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.daldavan.vitaalvia.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.daldavan.vitaalvia.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.daldavan.vitaalvia.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent's action. The intent and its action are dereferenced directly.
     * START and SET_ITEM only make sure the service is running, so the controller methods can be
     * used by binding.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.daldavan.vitaalvia.AudioCache.action.START")) {
            // Nothing to do for this action
        }
        else if (action.equals("com.daldavan.vitaalvia.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.daldavan.vitaalvia.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to currentFilename. If both are empty,
            // startSaving receives an empty name and does nothing.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            boolean onlyIfChanged = intent.getBooleanExtra("com.daldavan.vitaalvia.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED true skips the save when no status change is newer than the last
            // confirmed save. The default false saves unconditionally, unless that file is already
            // being saved.
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(filename);
        }
        else if (action.equals("com.daldavan.vitaalvia.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.daldavan.vitaalvia.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // startLoading ignores an empty name and a file already being loaded; the result
            // arrives later at AudioCacheLoaderReceiver.
            startLoading(filename);
        }
        else if (action.equals("com.daldavan.vitaalvia.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action
        }
        else if (action.equals("com.daldavan.vitaalvia.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.daldavan.vitaalvia.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.daldavan.vitaalvia.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.daldavan.vitaalvia.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.daldavan.vitaalvia.extra.AUTOPLAY_INTENT");
            // The result of startDownload is not reported back here. A download that is refused,
            // for example while offline, produces no broadcast from this path.
            startDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
        }
        else if (action.equals("com.daldavan.vitaalvia.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.daldavan.vitaalvia.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // The system does not restart the service by itself after killing it. A later start
        // command or bind creates it again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The receivers are unregistered before the final save. The save still starts the saver
     * service, but its SAVED result is no longer received by this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // Detached because the maps may stay in the static cacheMaps after this service is gone.
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                map.statusListener = null;
                map.deleteListener = null;
            }
        }
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // After this, every controller delegate returns its empty default value.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind instead of onBind when clients bind again
     * after all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }


    /**
     * loadingFile is set before the loader starts, so a repeated request for the same file is
     * refused until a result clears it. The loader is started as an ordinary service, unlike the
     * saver and the updater. Starting the pending file also consumes it.
     */
    final void startLoading(String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.daldavan.vitaalvia.extra.FILENAME", filename);
            loadingFile = filename;
            startService(loadIntent);
            if (filename.equals(pendingFilename))
                pendingFilename = "";
        }
    }

    /**
     * This and the next delegates change the current map only, and do nothing once onDestroy has
     * cleared cache. Status changes come back through cacheStatusCallback and are stamped and
     * broadcast there.
     */
    @Override
    public final void setItemSize(String fromUri, int sizeBytes) {
        if (cache != null)
            cache.setItemSize(fromUri, sizeBytes);
    }

    @Override
    public final void setItemSizeAndStatus(String fromUri, int sizeBytes, CacheItem.CacheStatus status) {
        if (cache != null)
            cache.setItemSizeAndStatus(fromUri, sizeBytes, status);
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
        if (cache != null)
            cache.setItemStatus(fromUri, status);
    }

    /**
     * Also used by AudioCacheUpdaterReceiver, so listeners receive DOWNLOADED whether the download
     * was recorded in the current map or in another cache file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.daldavan.vitaalvia.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.daldavan.vitaalvia.extra.FROM_URI", fromUri);
        intent.putExtra("com.daldavan.vitaalvia.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.daldavan.vitaalvia.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.daldavan.vitaalvia.extra.FROM_URI", fromUri);
        intent.putExtra("com.daldavan.vitaalvia.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as the enum constant's name in STATUS and the URI travels in FILE, so
     * listeners must map the name back to the enum.
     */
    private void broadcastStatusChange(String fromUri, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.daldavan.vitaalvia.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.daldavan.vitaalvia.extra.STATUS", status.name());
        intent.putExtra("com.daldavan.vitaalvia.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The set ignores a URI that is added twice, so one removal clears it whatever the number of
     * additions.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(fromUri);
    }

    @Override
    public final void setItemAvailable(String fromUri, boolean available) {
        if (cache != null)
            cache.setItemAvailable(fromUri, available);
    }

    /**
     * Returns true when the URI is already pending, when it is cached and its file exists, or when
     * a download has been handed to FileDownloader. Returns false when there is no map, the URI is
     * empty, or there is no connection. For example, a cached URI whose file was removed from disk
     * falls through to a new download when connected.
     */
    @Override
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isDownloadPending(fromUri))
            return true;

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // overwrite only skips this cached-file check. When the check succeeds, the item is
            // reset to READY and ALREADY_IN_CACHE is broadcast instead of downloading.
            if (!overwrite && cache.isCached(fromUri)) {
                String filePath = cache.getFilePath(fromUri);
                File file = new File(filePath);
                if (file.exists()) {
                    cache.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, filePath);
                    return true;
                }
            }
            if (ConnectivityChecker.isConnected()) {
                // Put the service in the foreground since it will be downloading files
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // One counter increment for each download handed to FileDownloader, matched by the
                // decrement in whichever result handler recognises it.
                showForegroundNotification(notification);
                cache.setItemStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                // Make sure that the directory exists
                File dir = new File(cache.getDirectory());
                // The result of mkdirs is ignored; it returns false when the directory already
                // exists.
                dir.mkdirs();
                String path = cache.getDownloadPath(fromUri);
                // The map gets the download path before TO_PATH is read back through getFilePath,
                // so the downloader writes where the map points.
                cache.setItemPath(fromUri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.daldavan.vitaalvia.extra.FROM_URI", fromUri);
                intent.putExtra("com.daldavan.vitaalvia.extra.TO_PATH", cache.getFilePath(fromUri));
                intent.putExtra("com.daldavan.vitaalvia.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.daldavan.vitaalvia.extra.AUTOPLAY", autoPlay);
                // The download is tagged with the current cache file, so FileDownloaderReceiver
                // can tell after a switchCache whether the result belongs to the new current map
                // or must go to AudioCacheUpdater.
                intent.putExtra("com.daldavan.vitaalvia.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.daldavan.vitaalvia.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null)
                    intent.putExtra("com.daldavan.vitaalvia.extra.AUTOPLAY_INTENT", autoPlayIntent);
                // The downloader is always told not to overwrite, whatever the overwrite argument
                // was.
                intent.putExtra("com.daldavan.vitaalvia.extra.OVERWRITE", false);
                ArrayList<String> headers = new ArrayList<String>();
                headers.add("text/html");
                intent.putStringArrayListExtra("com.daldavan.vitaalvia.extra.UNACCEPTABLE_MIME_TYPES", headers);
                startService(intent);
                // Recorded after the start, so a repeated request for this URI returns true at the
                // top without starting a second download.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    @Override
    public final String getCacheDirectory() {
        if (cache != null)
            return cache.getDirectory();
        return "";
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.daldavan.vitaalvia.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.daldavan.vitaalvia.extra.FROM_URI", fromUri);
        intent.putExtra("com.daldavan.vitaalvia.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE and no message, for failures that are not tied to one URI.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.daldavan.vitaalvia.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.daldavan.vitaalvia.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks AudioCacheLoader to read another cache file with MERGE_AND_DELETE set.
     * AudioCacheLoaderReceiver then folds it into the current map and deletes it. The filename
     * must be non-null. Files flagged as not found and the current file are skipped, so a file
     * already merged and deleted is not requested again.
     */
    @Override
    public final void mergeAndDeleteCache(String filename) {
        if (filename.length() > 0) {
            boolean fileDoesNotExist = false;
            if (filename.length() > 0) {
                SharedPreferences preferences =
                        getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    fileDoesNotExist = preferences.getBoolean("notfound_" + filename, false);
                }
            }
            if (!fileDoesNotExist && !filename.equals(currentFilename)) {
                Intent mergeIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                mergeIntent.putExtra("com.daldavan.vitaalvia.extra.FILENAME", filename);
                mergeIntent.putExtra("com.daldavan.vitaalvia.extra.MERGE_AND_DELETE", true);
                startService(mergeIntent);
            }
        }
    }

    /**
     * The message goes in ERROR_MESSAGE and the URI in FILE, so listeners can tie the failure to
     * one item.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.daldavan.vitaalvia.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.daldavan.vitaalvia.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.daldavan.vitaalvia.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename must be non-null and an empty name is ignored. Switching to the current name
     * does nothing. With no current file, the stored map is selected and the current items are
     * merged into it. Otherwise the current map is stored and saved under its old name, and the
     * new one is selected without merging. When cache is null, the method goes straight to
     * selectCache without merging.
     */
    @Override
    public final void switchCache(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    selectCache(filename, true);
                    return;
                }
                // Update the map collection with any changes that may have been written to the
                // existing cache map that have not yet been saved to storage.
                putCacheMap(currentFilename, cache);
                // saveCache writes the map still in cache, which at this point belongs to
                // currentFilename, because selectCache has not yet replaced it.
                saveCache(currentFilename);
            }
            selectCache(filename, false);
        }
    }

    /**
     * Null-tolerant on both the set and the URI.
     */
    final boolean isDownloadPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    @Override
    public final boolean downloadFile(String fromUri) {
        // Downloads without overwrite and without autoplay, with the same return rules as
        // startDownload.
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Only items whose status is QUEUED or DOWNLOADING are cancelled. This method changes no state
     * itself: the downloader's CANCELLED broadcast updates the status, the pending set and the
     * download count.
     */
    @Override
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheStatus status = cache.getStatus(fromUri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.daldavan.vitaalvia.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.daldavan.vitaalvia.extra.FROM_URI", fromUri);
                intent.putExtra("com.daldavan.vitaalvia.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.daldavan.vitaalvia.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Requires a connection and a cached item. It returns true whenever the item is cached, even
     * when the path is empty and nothing is done. An existing file is deleted on a FileDeleteTask,
     * and its result sets the item unavailable and READY and broadcasts DELETED or an ERROR
     * message. A file already missing gets the same item update at once, with no broadcast.
     */
    @Override
    public final boolean deleteCachedFile(final String uri) {
        if (cache != null && uri != null && uri.length() > 0 && ConnectivityChecker.isConnected() && cache.isCached(uri)) {
            final String filePath = cache.getFilePath(uri);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        // The callback reads the cache field when it runs, not when the task
                        // started.
                        @Override
                        public void onDeleteResult(boolean result) {
                            if (result) {
                                cache.setItemAvailable(uri, false);
                                cache.setItemStatus(uri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(uri, filePath);
                            }
                            else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    deleteTask.execute(filePath);
                }
                else {
                    cache.setItemAvailable(uri, false);
                    cache.setItemStatus(uri, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null once cache has been cleared.
     */
    @Override
    public final CacheItem getItem(String fromUri) {
        if (cache != null)
            return cache.findItem(fromUri);
        else
            return CacheItem.empty();
    }

    @Override
    public final boolean containsItem(String fromUri) {
        if (cache != null)
            return cache.hasItem(fromUri);
        else
            return false;
    }

    @Override
    public final boolean isCached(String uri) {
        if (cache != null)
            return cache.isCached(uri);
        else
            return false;
    }

    @Override
    public final String getFilePath(String uri) {
        if (cache != null)
            return cache.getFilePath(uri);
        else
            return "";
    }

    @Override
    public final String getFileName(String uri) {
        if (cache != null)
            return cache.getFileName(uri);
        else
            return "";
    }

    /**
     * Sent after a normal load of the current file and after a merge-and-delete that succeeded;
     * the FILENAME extra is the file that was read.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.daldavan.vitaalvia.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.daldavan.vitaalvia.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for both cancelled loads and cancelled saves; only the FILENAME extra tells them apart.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.daldavan.vitaalvia.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.daldavan.vitaalvia.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A result is accepted when its AUDIO_CACHE_FILENAME tag equals currentFilename, or when the
     * current map already holds the URI. For example, a download started under "a" and finished
     * after switching to "b" carries the tag "a". It updates "b" only if "b" holds the URI, and it
     * is forwarded to AudioCacheUpdater for "a" either way.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean forThisService = false;
            String cacheFilename = intent.getStringExtra("com.daldavan.vitaalvia.extra.AUDIO_CACHE_FILENAME");
            if (cacheFilename != null && cacheFilename.equals(currentFilename))
                forThisService = true;
            // Decides whether a DOWNLOADED result ends one of this instance's counted downloads.
            // It starts true for tagged results and is also set for URIs found pending.
            boolean removeFromDownloadList = forThisService;

            if ("com.daldavan.vitaalvia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.daldavan.vitaalvia.extra.FROM_URI");
                // Adds the URI to the pending set, so that later results for it are counted even
                // when the tag no longer matches the current file.
                if (fromUri != null && fromUri.length() > 0 && (forThisService || cache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.daldavan.vitaalvia.extra.TO_PATH");
                    cache.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            // Each action is tested in a separate if, and because an intent has one action at most
            // one branch runs.
            if ("com.daldavan.vitaalvia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.daldavan.vitaalvia.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (forThisService || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.daldavan.vitaalvia.extra.TO_PATH");
                        // The item is marked available before its status becomes DOWNLOADED, so
                        // listeners reacting to the status change already see it available.
                        cache.setItemAvailable(fromUri, true);
                        cache.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.daldavan.vitaalvia.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent =
                                    intent.getParcelableExtra("com.daldavan.vitaalvia.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    // A PendingIntent that has been cancelled throws
                                    // CanceledException; autoplay is then skipped and the download
                                    // still counts as finished.
                                    autoPlayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // Do nothing
                                }
                            }
                        }
                        if (forThisService || isDownloadPending(fromUri)) {
                            removeFromDownloadList = true;
                        }
                        // The URI is removed from the pending set whenever the current map handled
                        // it, even if removeFromDownloadList stays false.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (removeFromDownloadList) {
                            activeDownloadCount -= 1;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                // The map is saved before the notification is dropped, so a change
                                // made by the last download is written while the service is still
                                // in the foreground.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs even when the current map also holds the URI, so both the current map
                    // and the tagged file may record the download. It needs a non-empty tag, URI
                    // and path; without them nothing is forwarded.
                    if (!forThisService) {
                        // The downloaded item belongs to a different cache file. Start the
                        // AudioCacheUpdater so that it records the file information in that file.
                        final String toPath = intent.getStringExtra("com.daldavan.vitaalvia.extra.TO_PATH");
                        if (cacheFilename != null && !cacheFilename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.daldavan.vitaalvia.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.daldavan.vitaalvia.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updateIntent.putExtra("com.daldavan.vitaalvia.extra.KEY", fromUri);
                            updateIntent.putExtra("com.daldavan.vitaalvia.extra.PATH", toPath);
                            // ContextCompat starts it as a foreground service on Android O and
                            // later.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            // Updates the foreground notification with the file's name and byte progress. Nothing
            // else in the map changes.
            if ("com.daldavan.vitaalvia.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.daldavan.vitaalvia.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forThisService || cache.hasItem(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.daldavan.vitaalvia.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.daldavan.vitaalvia.extra.TOTAL_BYTES", 0L);
                    String fileName = "";
                    String toPath = intent.getStringExtra("com.daldavan.vitaalvia.extra.TO_PATH");
                    // The name is taken after the last '/' or, when there is none, after the last
                    // '\\'. For example, "/music/a/song.mp3" gives "song.mp3", "C:\\a\\b.mp3"
                    // gives "b.mp3", and a path with neither separator is used whole.
                    if (toPath != null) {
                        fileName = toPath;
                        char fileSeparatorChar = '/';
                        int pos = fileName.lastIndexOf(fileSeparatorChar);
                        if (pos < 0) {
                            fileSeparatorChar = '\\';
                            pos = fileName.lastIndexOf(fileSeparatorChar);
                        }
                        if (pos >= 0) {
                            pos += 1;
                            fileName = fileName.substring(pos);
                        }
                    }
                    // The byte counts are narrowed with an int cast, so they display correctly
                    // only up to Integer.MAX_VALUE bytes.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // Uses the same id as startForeground, so it updates the foreground
                    // notification in place instead of posting a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // Marks the item CANCELLED. The pending entry and the download count are released only
            // for tagged or pending URIs, the same rule the DOWNLOADED branch uses.
            if ("com.daldavan.vitaalvia.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.daldavan.vitaalvia.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forThisService || cache.hasItem(fromUri))) {
                    cache.setItemStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    if (forThisService || isDownloadPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloadCount -= 1;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // A non-empty ERROR_MESSAGE from the downloader is passed on with the URI. Otherwise
            // broadcastError sends a generic error with an empty FILE.
            if ("com.daldavan.vitaalvia.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.daldavan.vitaalvia.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forThisService || cache.hasItem(fromUri))) {
                    cache.setItemStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    String message = intent.getStringExtra("com.daldavan.vitaalvia.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.daldavan.vitaalvia.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.daldavan.vitaalvia.extra.FILE", fromUri);
                        errorIntent.putExtra("com.daldavan.vitaalvia.extra.ERROR_MESSAGE", message);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                        broadcastError();
                    // Releases the pending entry and the count on the same terms as a cancel, so a
                    // failed download also lets the service leave the foreground.
                    if (forThisService || isDownloadPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloadCount -= 1;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Results are handled only when their FILENAME equals savingFile. Each outcome clears
     * savingFile and then starts loading pendingFilename, if it is set, so a queued load runs only
     * after the running save has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.daldavan.vitaalvia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.daldavan.vitaalvia.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Only a save of the current file marks the current map as saved. A save of
                    // the file just switched away from leaves the current map's change time in
                    // force.
                    if (filename.equals(currentFilename))
                        lastSaveMillis = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFile = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.daldavan.vitaalvia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.daldavan.vitaalvia.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.daldavan.vitaalvia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.daldavan.vitaalvia.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }

        /**
         * Announces that the saver finished writing this cache file. It is sent even when the file
         * is no longer current.
         */
        private void broadcastSaved(String filename) {
            Intent intent = new Intent();
            intent.setAction("com.daldavan.vitaalvia.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.daldavan.vitaalvia.extra.FILENAME", filename);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * A LOADED result with MERGE_AND_DELETE folds another cache file into the current map.
     * Otherwise a LOADED result is applied only for the current file. In both cases the loaded map
     * is picked up by name from the static map collection.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.daldavan.vitaalvia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.daldavan.vitaalvia.extra.FILENAME");
                if (filename != null && filename.length() > 0) {

                    // Example: the current file is "b", holding items X, and the merged file "a"
                    // loaded as Y. The map of "a" receives X, becomes cache and is stored under
                    // "b". The file "a" is deleted from app storage, flagged as not found and
                    // dropped from the collection. LOADED("a") then announces the merge.
                    if (intent.getBooleanExtra("com.daldavan.vitaalvia.extra.MERGE_AND_DELETE", false)) {

                        boolean delete = false;
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap cacheMap = getCacheMap(filename);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = deleteCallback;
                                cacheMap.statusListener = cacheStatusCallback;
                                if (cacheMap != cache && cache != null) {
                                    cacheMap.mergeFrom(cache);
                                }
                                cache = cacheMap;
                                // The merged map is stored under the current name, so saves and
                                // lookups for currentFilename find the combined content.
                                putCacheMap(currentFilename, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the cache files are read from.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                            // Do nothing
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Flags the merged file so that later mergeAndDeleteCache calls
                                // skip it even if its deletion has not finished.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);
                                delete = true;
                            }
                        }
                        if (delete) {
                            // Stamped so that the next saveIfChanged writes the merged content
                            // under the current file's name.
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // If the collection now holds a different map under this name than cache,
                        // the items recorded in cache since the load started are merged into the
                        // loaded map. That map then becomes current.
                        selectCache(filename, true);
                        if (filename.equals(pendingFilename))
                            pendingFilename = "";
                        // Marks the freshly applied map as changed, so the next saveIfChanged
                        // writes it back.
                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            }
            else if ("com.daldavan.vitaalvia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.daldavan.vitaalvia.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.daldavan.vitaalvia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.daldavan.vitaalvia.extra.FILENAME");
                if (intent.getBooleanExtra("com.daldavan.vitaalvia.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.daldavan.vitaalvia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.daldavan.vitaalvia.extra.FILENAME");
                if (intent.getBooleanExtra("com.daldavan.vitaalvia.extra.MERGE_AND_DELETE", false)) {
                    // Ignore the error
                }
                else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }

    }

    /**
     * Handles results for downloads recorded in another cache file. A saved record triggers the
     * requested autoplay and always broadcasts DOWNLOADED. Only URIs still in the pending set
     * release their entry and the download count. Cancelled and failed records broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.daldavan.vitaalvia.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.daldavan.vitaalvia.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.daldavan.vitaalvia.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.daldavan.vitaalvia.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent =
                                intent.getParcelableExtra("com.daldavan.vitaalvia.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // Do nothing
                            }
                        }
                    }
                    // A URI that FileDownloaderReceiver already removed is no longer pending, so
                    // the download count is not decreased twice for one download.
                    if (isDownloadPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloadCount -= 1;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if ("com.daldavan.vitaalvia.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.daldavan.vitaalvia.extra.KEY");
                // A cancelled record for a pending URI is treated as the end of that download, so
                // the count can reach zero and the service can leave the foreground.
                if (key != null && key.length() > 0 && isDownloadPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloadCount -= 1;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.daldavan.vitaalvia.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.daldavan.vitaalvia.extra.KEY");
                // Failed records are handled like cancelled ones: the pending entry and the count
                // are released, and no error is broadcast.
                if (key != null && key.length() > 0 && isDownloadPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloadCount -= 1;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

        }
    }

}
