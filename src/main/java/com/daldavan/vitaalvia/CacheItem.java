/*
 * Holds one entry's state behind public getters and package-private setters, so only classes in
 * this package can change an item.
 */
package com.daldavan.vitaalvia;

/**
 * One cached URI: the path of its file, its size in bytes, its status and whether its file is
 * available. AudioCacheMap makes and changes items; clients only read them.
 */
public class CacheItem {

    public enum CacheStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    /**
     * One shared instance is returned for every missing URI, so it must never be passed to a
     * setter.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * Starts as an empty string, never null; AudioCacheMap treats an empty path as an item with no
     * file.
     */
    private String filePath = "";
    private int size;
    private CacheStatus status = CacheStatus.READY;
    private boolean available;

    /**
     * Stands for no item: no path, size 0, READY and not available.
     */
    public static CacheItem empty() {
        return EMPTY;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getSize() {
        return size;
    }

    public CacheStatus getStatus() {
        return status;
    }

    public boolean isAvailable() {
        return available;
    }

    void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    void setSize(int size) {
        this.size = size;
    }

    void setStatus(CacheStatus status) {
        this.status = status;
    }

    void setAvailable(boolean available) {
        this.available = available;
    }
}
