/*
 * Lists by signature what a bound client may do: set an item's size, status or availability by its
 * URI, start, run and cancel downloads, delete a cached file, work with the cache files by name,
 * and look up items, their paths and whether they are cached. Every call names an item by its URI.
 */
package com.daldavan.vitaalvia;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache. AudioCacheService implements it, and a client
 * reaches it through the LocalServiceBinder that the service returns from onBind.
 */
public interface AudioCacheController {

    void setItemSize(String fromUri, int sizeBytes);

    void setItemSizeAndStatus(String fromUri, int sizeBytes, CacheItem.CacheStatus status);

    void setItemStatus(String fromUri, CacheItem.CacheStatus status);

    void setItemAvailable(String fromUri, boolean available);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    String getCacheDirectory();

    void mergeAndDeleteCache(String filename);

    void switchCache(String filename);

    boolean downloadFile(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String uri);

    CacheItem getItem(String fromUri);

    boolean containsItem(String fromUri);

    boolean isCached(String uri);

    String getFilePath(String uri);

    String getFileName(String uri);
}
