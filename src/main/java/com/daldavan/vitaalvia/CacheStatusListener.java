/*
 * Receives the URI and the new status after AudioCacheMap has released its lock.
 */
package com.daldavan.vitaalvia;

/**
 * Told of each status set on an item of an AudioCacheMap.
 */
public interface CacheStatusListener {

    void onStatusChanged(String uri, CacheItem.CacheStatus status);
}
