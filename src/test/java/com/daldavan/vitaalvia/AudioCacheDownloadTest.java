/*
 * Runs AudioCacheService downloads end to end under Robolectric against a local HttpServer. The
 * server sends 20000 zero bytes and then the request path, holds /slow paths until a latch opens,
 * answers /missing with 404 and serves .html as text/html. Cache broadcasts go through
 * LocalBroadcastManager into got. host() plays the system by running each queued service intent.
 * Tests therefore call await, which hosts, idles the main looper and sleeps until enough matching
 * broadcasts arrive. The cache's foreground notification is read from its shadow.
 */
package com.daldavan.vitaalvia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest {

    private static final String X = "com.daldavan.vitaalvia.extra.";
    /**
     * Holds /slow responses mid-body; tests open it to let them finish, and tearDown always opens
     * it.
     */
    private final CountDownLatch slow = new CountDownLatch(1);
    private final List<Intent> got = new ArrayList<>();
    /**
     * Keyed by class name, so every intent for one service class reaches the same instance, as on
     * a device; tearDown destroys them all.
     */
    private final Map<String, ServiceController<?>> hosted = new HashMap<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };
    private HttpServer server;
    private String base;
    /**
     * Rises across host calls so each start gets a new id, as the system would give.
     */
    private int startId;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            ex.getResponseHeaders().set("Content-Type", p.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of 0 sends a chunked body, so the response can be written in two parts with
            // a pause between them.
            ex.sendResponseHeaders(p.startsWith("/missing") ? 404 : 200, 0);
            OutputStream out = ex.getResponseBody();
            // The path bytes follow these zeros, so /a.mp3 gives 20000 + 6 = 20006 bytes, the
            // length the first test checks.
            out.write(new byte[20000]);
            out.flush();
            try {
                if (p.startsWith("/slow"))
                    slow.await(5, TimeUnit.SECONDS);
                out.write(p.getBytes());
                out.close();
            } catch (Exception e) {
                ex.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR"})
            filter.addAction("com.daldavan.vitaalvia.AudioCache.broadcast." + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The service is created but not started; its binder hands back the instance the tests
        // call directly.
        cache = ((LocalServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        // Opening the latch before stopping the server lets a held handler thread finish instead
        // of waiting out its timeout.
        slow.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        for (ServiceController<?> c : hosted.values())
            c.destroy();
    }

    /** Plays the host: runs every intent the code started, one instance per service class. */
    private void host() throws Exception {
        Intent intent;
        // Loops until the queue is empty, so services started by hosted services are run too.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<?> c = hosted.get(name);
            if (c == null)
                hosted.put(name, c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
            // withIntent gives the running instance the new intent, as a repeated start would.
            c.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private int count(String what) {
        int n = 0;
        for (Intent i : got)
            if (i.getAction().endsWith("." + what) || what.equals(i.getStringExtra(X + "STATUS")))
                n++;
        return n;
    }

    private void await(String what, int n) throws Exception {
        // At most 500 rounds of 10 ms, about 5 s; the sleep gives the server and downloader
        // threads time to move.
        for (int i = 0; i < 500 && count(what) < n; i++) {
            host();
            idle();
            Thread.sleep(10);
        }
        assertTrue(what, count(what) >= n);
    }

    private void idle() {
        // Local broadcasts are posted to the main looper, so nothing reaches got until it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean notified() {
        // True while the cache is in the foreground with a notification set; stopping the
        // foreground makes it false.
        return !shadowOf(cache).isForegroundStopped() && shadowOf(cache).getLastForegroundNotification() != null;
    }

    @Test
    public void downloadsLandInCacheWithNotificationUntilTheLastEnds() throws Exception {
        String a = base + "/a.mp3", s = base + "/slow.mp3";
        // downloadFile returns true once a download has been started.
        assertTrue(cache.downloadFile(a));
        assertTrue(cache.downloadFile(s));
        // The notification is already up before any download has run.
        assertTrue(notified());
        // Two counts mean a.mp3 is done, while slow.mp3 is still held by the latch.
        await("DOWNLOADED", 2);
        assertTrue(count("DOWNLOADING") > 0 && count("STATUS_CHANGE") > 0);
        File file = new File(cache.getFilePath(a));
        assertTrue(file.getPath().startsWith(cache.getCacheDirectory()));
        assertEquals(20006, file.length());
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(a).getStatus());
        // The notification stays while slow.mp3 is still running.
        assertTrue(notified());
        slow.countDown();
        await("DOWNLOADED", 4);
        assertTrue(cache.isCached(s));
        // Gone once the last download ended.
        assertFalse(notified());

        // A cached URI starts no service and leaves the notification off; it answers with
        // ALREADY_IN_CACHE.
        assertTrue(cache.downloadFile(a));
        idle();
        assertEquals(1, count("ALREADY_IN_CACHE"));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(notified());
    }

    @Test
    public void notFoundAndHtmlEndInError() throws Exception {
        String[] uris = {base + "/missing.mp3", base + "/page.html"};
        for (int i = 0; i < 2; i++) {
            assertTrue(cache.downloadFile(uris[i]));
            // Each failure counts twice, once as an ERROR broadcast and once as a status change to
            // ERROR, so the totals are 2, then 4.
            await("ERROR", i * 2 + 2);
            assertEquals(CacheItem.CacheStatus.ERROR, cache.getItem(uris[i]).getStatus());
            // No partial file is left behind for a 404 or an HTML page.
            assertFalse(new File(cache.getFilePath(uris[i])).exists());
        }
        assertFalse(notified());
    }

    @Test
    public void cancelEndsARunningDownload() throws Exception {
        String s = base + "/slow.mp3";
        cache.downloadFile(s);
        // Two counts show slow.mp3 has begun and is held mid-body by the latch.
        await("DOWNLOADING", 2);
        cache.cancelDownload(s);
        // Delivers the cancel intent to the running downloader before the server is let go.
        host();
        slow.countDown();
        await("CANCELLED", 1);
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getItem(s).getStatus());
        // Cancelling removes the part already written.
        assertFalse(new File(cache.getFilePath(s)).exists());
        assertFalse(notified());
    }

    private void network(NetworkInfo info) {
        // The shadow's active network is what the service reads; the broadcast and idle deliver
        // the change to any receiver listening for it.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    @Test
    public void noNetworkStartsNoDownload() throws Exception {
        // Saved so the test can put the connection back at the end.
        NetworkInfo connected = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // A disconnected network refuses startDownload and raises no notification.
        assertFalse(cache.startDownload(base + "/a.mp3", false, false, null));
        assertFalse(notified());
        // No active network at all also starts nothing.
        network(null);
        assertFalse(cache.downloadFile(base + "/a.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
        network(connected);
        assertTrue(cache.downloadFile(base + "/a.mp3"));
        // With the network back, the start goes to FileDownloader.
        assertEquals(FileDownloader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void downloadAfterSwitchIsRecordedInItsOwnFile() throws Exception {
        String a = base + "/a.mp3";
        // The download starts while the map for one is current.
        cache.switchCache("one");
        cache.downloadFile(a);
        cache.switchCache("two");
        // The download finishes after the switch to two.
        await("DOWNLOADED", 1);
        // The item is not in two's map.
        assertFalse(cache.containsItem(a));
        AudioCacheMap one = new AudioCacheMap(10, null);
        // The item is in the file written for one, and so is its cached file.
        one.readFrom(app.getFileStreamPath("one"));
        assertTrue(one.isCached(a));
        assertTrue(new File(one.getFilePath(a)).exists());
        // Clears the static maps so later tests start without them.
        AudioCacheService.putCacheMap("one", null);
        AudioCacheService.putCacheMap("two", null);
    }

    @Test
    public void autoplayIntentIsSentOnceTheFileIsThere() throws Exception {
        String a = base + "/a.mp3";
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // Starts the service directly with a DOWNLOAD intent that asks for autoplay with a
        // PendingIntent.
        controller.withIntent(new Intent("com.daldavan.vitaalvia.AudioCache.action.DOWNLOAD")
                .putExtra(X + "FROM_URI", a).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play))
                .startCommand(0, 1);
        // Nothing is sent while the file is still missing.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        await("DOWNLOADED", 2);
        // Exactly one broadcast is sent, the PendingIntent's, after the download.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(new File(cache.getFilePath(a)).exists());
    }
}
