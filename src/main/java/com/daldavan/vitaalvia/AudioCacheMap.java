/*
 * Keeps items in an access-ordered LinkedHashMap whose removeEldestEntry enforces the size limit.
 * Every mutator goes through item(), which creates a missing entry, so setting anything for an
 * unknown URI adds it and may evict another item. Status setters change the item under the lock
 * and notify afterwards. writeTo and readFrom convert the whole map to and from a versioned JSON
 * file, the form in which the saver, loader and updater services move maps between memory and
 * disk, and mergeFrom folds in another map's entries.
 */
package com.daldavan.vitaalvia;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cache's items by URI, least recently used first. Past its size the least recently used item
 * goes, its file is deleted and deleteListener hears of it. Every status set is told to
 * statusListener. Calls are synchronized, since the service and the saver, loader and updater
 * threads share maps.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onCacheDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * Stands for no map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * readFrom rejects a file with any other version, so a change to the format needs a new
     * number.
     */
    private static final int FILE_VERSION = 1;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public volatile CacheStatusListener statusListener;
    public volatile CacheDeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int size, CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument, true, orders entries by access, so get and put move an entry to the
        // end.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Here size is the constructor's limit, not the map's own size(): with a limit of
                // 3, the fourth put makes size() 4 and the eldest entry is removed.
                if (size() <= size)
                    return false;
                // Only one entry goes per put. Its file deletion starts here, and the listener
                // hears the result later on the main thread.
                deleteFile(eldest.getKey(), eldest.getValue().getFilePath());
                return true;
            }
        };
    }

    /**
     * Deletes an evicted item's file off the main thread; an item without a file on disk goes
     * quietly.
     */
    private void deleteFile(final String uri, final String path) {
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                @Override
                public void onDeleteResult(boolean success) {
                    // Read when the delete finishes, so a listener set after the eviction still
                    // hears of it.
                    CacheDeleteListener listener = deleteListener;
                    if (listener != null)
                        listener.onCacheDeleted(uri, path, success);
                }
            }).execute(path);
        }
    }

    private CacheItem item(String uri) {
        // On this access-ordered map, get also marks the entry as most recently used.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void statusChanged(String uri, CacheItem.CacheStatus status) {
        // Copied into a local so that the null check and the call use the same listener even if
        // another thread changes the field between them.
        CacheStatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(uri, status);
    }

    public void setItemSize(String uri, int sizeBytes) {
        synchronized (this) {
            item(uri).setSize(sizeBytes);
        }
    }

    public void setItemSizeAndStatus(String uri, int sizeBytes, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = item(uri);
            item.setSize(sizeBytes);
            item.setStatus(status);
        }
        // The listener is told after the lock is released, so it runs without holding this map's
        // lock.
        statusChanged(uri, status);
    }

    public void setItemStatus(String uri, CacheItem.CacheStatus status) {
        synchronized (this) {
            item(uri).setStatus(status);
        }
        statusChanged(uri, status);
    }

    public synchronized void setItemAvailable(String uri, boolean available) {
        item(uri).setAvailable(available);
    }

    public synchronized void setItemPath(String uri, String path) {
        item(uri).setFilePath(path);
    }

    /**
     * True when the item's file is marked available at a path; the file itself is not checked.
     */
    public synchronized boolean isCached(String uri) {
        // get counts as a use, so asking whether an item is cached also keeps it from eviction.
        CacheItem item = items.get(uri);
        return item != null && item.isAvailable() && item.getFilePath().length() > 0;
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /**
     * Returns CacheItem.empty() when the URI has no item.
     */
    public synchronized CacheItem findItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheStatus getStatus(String uri) {
        return findItem(uri).getStatus();
    }

    public String getFilePath(String uri) {
        return findItem(uri).getFilePath();
    }

    public String getFileName(String uri) {
        // For a missing item the path is empty, and the name comes back empty too.
        return new File(getFilePath(uri)).getName();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "Vitaalvia").getAbsolutePath();
    }

    /**
     * A file in getDirectory() named after the URI's last path segment, behind a UUID made from
     * the whole URI so that two URIs never share a file.
     */
    public String getDownloadPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // getLastPathSegment gives null for a URI with no path segments; a URI ending in /talk.mp3
        // gives a file named <uuid>_talk.mp3.
        if (name == null || name.length() == 0)
            name = "audio";
        // nameUUIDFromBytes is deterministic, so the same URI always gets the same path, and a new
        // download replaces the old file.
        String id = UUID.nameUUIDFromBytes(uri.getBytes(UTF_8)).toString();
        return new File(getDirectory(), id + "_" + name).getAbsolutePath();
    }

    /**
     * Adds the other map's items whose URIs this map lacks.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            // The entries are copied under the other map's lock, which is released before this
            // map's lock is taken, so the two locks are never held at once.
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (!items.containsKey(entry.getKey()))
                    items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the items, least recently used first, as JSON:
     * {"version":1,"items":[{"uri","path","size","status","available"},...]}.
     */
    public synchronized void writeTo(File file) throws IOException {
        try {
            JSONArray array = new JSONArray();
            // Iteration does not change the access order, and readFrom puts items back in file
            // order, so a reload restores the same order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("uri", entry.getKey())
                        .put("path", item.getFilePath())
                        .put("size", item.getSize())
                        .put("status", item.getStatus().name())
                        .put("available", item.isAvailable()));
            }
            String text = new JSONObject().put("version", FILE_VERSION).put("items", array).toString(1);
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(text.getBytes(UTF_8));
            }
        }
        catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads the items that writeTo wrote into this map.
     */
    public synchronized void readFrom(File file) throws IOException {
        // The whole file is read into memory at once.
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        try {
            JSONObject json = new JSONObject(new String(bytes, UTF_8));
            if (json.getInt("version") != FILE_VERSION)
                throw new IOException("Unknown audio cache file version");
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // item() reuses the entry for a URI already in the map, so a URI listed twice
                // keeps the later fields; items read before a failure stay in the map.
                CacheItem item = item(object.getString("uri"));
                item.setFilePath(object.getString("path"));
                item.setSize(object.getInt("size"));
                item.setStatus(CacheItem.CacheStatus.valueOf(object.getString("status")));
                item.setAvailable(object.getBoolean("available"));
            }
        }
        catch (JSONException | IllegalArgumentException e) {
            // valueOf throws IllegalArgumentException for an unknown status name. Every parse
            // failure reaches the caller as an IOException, which the loader answers with ERROR.
            throw new IOException(e);
        }
    }
}
