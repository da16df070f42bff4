/*
 * Tests AudioCacheService's cache map: switching, saving, loading, merging, deleting, size-driven
 * eviction, and a file it can't read. AsyncTasks run inline and the main looper is idled by hand.
 * Each test binds a service to a named cache file, drives it through the AudioCacheController it
 * returns or through start intents, then checks the local broadcasts and the files in app storage.
 * Each broadcast is logged in sent as its action's last word and its URI or filename. runServices
 * plays the system, running each started service until it stops itself, and freshProcess stands in
 * for a new process by destroying services and clearing the static maps.
 */
package com.daldavan.vitaalvia;

import static com.daldavan.vitaalvia.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * A and B are URIs that are only used as keys; nothing is fetched.
     */
    private static final String P = "com.daldavan.vitaalvia.", A = "http://h/a.mp3", B = "http://h/b.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> sent = new ArrayList<>();
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String uri = intent.getStringExtra(P + "extra.FROM_URI");
            // Drops the prefix up to the broadcast segment, leaving entries such as SAVED one or
            // DELETED followed by the URI.
            sent.add(intent.getAction().substring(P.length() + 21)
                    + " " + (uri != null ? uri : intent.getStringExtra(P + "extra.FILENAME")));
        }
    };
    private AudioCacheService service;

    @Before
    public void setUp() {
        // AsyncTask work then runs on the calling thread, and only its results wait for the main
        // looper to be idled.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"LOADED", "SAVED", "DELETED", "ERROR", "DOWNLOADED"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        endProcess();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Restores the default executor so other test classes are not affected.
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    /** Stops the services and empties the static maps, as a new process would have them. */
    private void endProcess() {
        for (ServiceController<AudioCacheService> controller : services)
            controller.destroy();
        services.clear();
        // The maps are static, so they outlive the destroyed services unless each name is set to
        // null.
        for (String name : new String[] {"one", "two", "bad"})
            AudioCacheService.putCacheMap(name, null);
    }

    private void freshProcess() throws Exception {
        for (ServiceController<AudioCacheService> controller : services)
            controller.destroy();
        // Runs whatever the destroyed services started, so that work ends before the maps are
        // emptied.
        runServices();
        endProcess();
    }

    private AudioCacheController bind(String filename) throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class,
                new Intent(P + "AudioCache.action.START")).create().startCommand(0, 1);
        services.add(controller);
        service = controller.get();
        AudioCacheController cache = (AudioCacheController)
                ((LocalServiceBinder<?>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        cache.switchCache(filename);
        // Runs the services started by the switch, so the cache file has been read before the test
        // goes on.
        runServices();
        return cache;
    }

    private void send(String action, String extra, Serializable value) throws Exception {
        // Called on the instance directly, so the intent reaches the bound service rather than a
        // new one.
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 2);
        runServices();
    }

    /** Plays the host: runs every started service, each to its end, until none is left. */
    @SuppressWarnings("unchecked")
    private void runServices() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ServiceController<? extends Service> controller = Robolectric.buildService(
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent).create().startCommand(0, 1);
            // Waits at most 500 × 10 ms, about 5 s, for stopSelf, then destroys the service either
            // way.
            for (int i = 0; i < 500 && !shadowOf(controller.get()).isStoppedBySelf(); i++)
                Thread.sleep(10);
            controller.destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A real file recorded as downloaded for uri through AudioCacheUpdater's SET_DOWNLOADED. */
    private String download(String filename, String uri) throws Exception {
        // An empty file is enough; the tests only check that it exists and is recorded.
        File file = new File(app.getFilesDir(), Integer.toHexString(uri.hashCode()) + ".mp3");
        new FileOutputStream(file).close();
        // Sent straight to AudioCacheUpdater, which records the file in the named cache file.
        app.startService(new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", filename).putExtra(P + "extra.KEY", uri)
                .putExtra(P + "extra.PATH", file.getPath()));
        runServices();
        return file.getPath();
    }

    @Test
    public void saveCacheThenLoadCacheAndSwitchCacheInAFreshProcessBringItsItemsBack() throws Exception {
        AudioCacheController cache = bind("one");
        // Binding a name with no file yet sends ERROR with no filename.
        assertEquals("[ERROR null]", sent.toString());
        cache.setItemSizeAndStatus(A, 10, DOWNLOADED);
        cache.setItemSizeAndStatus(B, 20, CANCELLED);
        // The save writes the file for one.
        send("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertTrue(app.getFileStreamPath("one").exists());
        cache.setItemStatus(A, ERROR);
        // A null FILENAME reloads the current file, undoing the ERROR set after the save.
        send("LOAD_CACHE", "FILENAME", null);
        assertEquals("[ERROR null, SAVED one, LOADED one]", sent.toString());
        assertEquals(DOWNLOADED, cache.getItem(A).getStatus());

        // Everything below comes from the saved file alone, since the maps are cleared.
        freshProcess();
        cache = bind("one");
        assertEquals("LOADED one", sent.get(sent.size() - 1));
        assertEquals(DOWNLOADED, cache.getItem(A).getStatus());
        assertEquals(20, cache.getItem(B).getSize());
        assertEquals(CANCELLED, cache.getItem(B).getStatus());
    }

    @Test
    public void switchCacheToAnotherFileAndBackKeepsBothFilesItems() throws Exception {
        AudioCacheController cache = bind("one");
        cache.setItemStatus(A, QUEUED);
        cache.switchCache("two");
        cache.setItemStatus(B, QUEUED);
        runServices();
        // After the switch only two's items are visible.
        assertFalse(cache.containsItem(A));
        send("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertTrue(app.getFileStreamPath("two").exists());
        cache.switchCache("one");
        runServices();
        // Switching back to one restores its map from this process, without B.
        assertTrue(cache.containsItem(A));
        assertFalse(cache.containsItem(B));

        freshProcess();
        // Recorded into two's file while no service holds it; the bind that follows then sees both
        // B and A's path.
        String path = download("two", A);
        cache = bind("two");
        assertTrue(cache.containsItem(B));
        assertEquals(path, cache.getFilePath(A));
        assertTrue(cache.isCached(A));
    }

    @Test
    public void mergeAndDeleteCacheTakesInAnOlderFileOnce() throws Exception {
        AudioCacheController cache = bind("one");
        cache.setItemStatus(A, DOWNLOADED);
        cache.switchCache("two");
        cache.setItemStatus(B, QUEUED);
        runServices();
        sent.clear();
        // Merging brings in one's items alongside two's, sends LOADED one and deletes one's file.
        cache.mergeAndDeleteCache("one");
        runServices();
        // The switch to two left a file for one, which the merge reads here.
        assertEquals("[LOADED one]", sent.toString());
        assertEquals(DOWNLOADED, cache.getItem(A).getStatus());
        assertEquals(QUEUED, cache.getItem(B).getStatus());
        assertFalse(app.getFileStreamPath("one").exists());
        cache.mergeAndDeleteCache("one");
        // With the file gone, a second merge starts no service.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void queriesAnswerForADownloadedFileAndDeleteRemovesIt() throws Exception {
        AudioCacheController cache = bind("one");
        String path = download("one", A);
        // Recording the file sends DOWNLOADED for its URI.
        assertEquals("[ERROR null, DOWNLOADED " + A + "]", sent.toString());
        assertTrue(cache.isCached(A));
        assertEquals(new File(path).getName(), cache.getFileName(A));
        assertEquals(DOWNLOADED, cache.getItem(A).getStatus());
        assertFalse(cache.isCached(B));
        // An unknown URI gets the shared empty item, the same instance each time.
        assertSame(CacheItem.empty(), cache.getItem(B));
        sent.clear();
        send("DELETE", "FROM_URI", A);
        send("DELETE", "FROM_URI", B);
        // Deleting an unknown URI sends nothing.
        assertEquals("[DELETED " + A + "]", sent.toString());
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(A));
        assertFalse(cache.containsItem(B));
    }

    @Test
    public void goingPastTheSizeDeletesTheLeastRecentlyUsedFile() throws Exception {
        AudioCacheController cache = bind("one");
        String path = download("one", A);
        sent.clear();
        // Together with A this fills the cache to its default size, so nothing is evicted yet.
        for (int i = 1; i < AudioCacheService.getDefaultCacheSize(); i++)
            cache.setItemStatus("http://h/" + i, QUEUED);
        assertTrue(cache.containsItem(A));
        // One more item goes past the size and evicts the least recently used entry, A, along with
        // its file.
        cache.setItemStatus(B, QUEUED);
        // The DELETED broadcast reaches sent only once the main looper has been idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[DELETED " + A + "]", sent.toString());
        assertFalse(new File(path).exists());
        assertFalse(cache.containsItem(A));
        assertTrue(cache.containsItem("http://h/1"));
    }

    @Test
    public void anUnreadableCacheFileEndsInError() throws Exception {
        FileOutputStream out = new FileOutputStream(app.getFileStreamPath("bad"));
        // A file the cache can't read must end in ERROR when the cache is bound.
        out.write("{\"version\":2}".getBytes());
        out.close();
        bind("bad");
        assertEquals("[ERROR null]", sent.toString());
    }
}
