/*
 * Drives the two playlist manager services under Robolectric through expand, save, load, cancel
 * and status reads, and checks the local broadcasts each one sends. setUp registers one receiver
 * for every broadcast action of both prefixes and clears both current playlists. run builds a
 * service and starts it once, and handled drains its worker looper and then the main looper, so
 * the broadcasts land in got in order. Static latches and counters are shared with GatedManager,
 * whose file stream blocks in the middle of a read so that a cancel can arrive while a load is
 * running.
 */
package com.daldavan.vitaalvia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * A and B are the two manager service classes that most tests run side by side with the same
     * requests.
     */
    private static final Class<Audioplayer_1613965093_4c024aa190_PlaylistManager> A =
            Audioplayer_1613965093_4c024aa190_PlaylistManager.class;
    private static final Class<Audioplayer_1597122292_b6f4aa8ac2_PlaylistManager> B =
            Audioplayer_1597122292_b6f4aa8ac2_PlaylistManager.class;
    /**
     * Actions are built as prefix + "action." + name and broadcasts as prefix + "broadcast." +
     * name, so each manager listens and answers in its own namespace.
     */
    private static final String A_PREFIX = Audioplayer_1613965093_4c024aa190_PlaylistManager.getActionPrefix();
    private static final String B_PREFIX = Audioplayer_1597122292_b6f4aa8ac2_PlaylistManager.getActionPrefix();
    /**
     * Both extra keys are taken from the first manager and are also used for the second manager's
     * intents and broadcasts.
     */
    private static final String STATUS = Audioplayer_1613965093_4c024aa190_PlaylistManager.EXTRA_ERROR_TYPE;
    private static final String FILENAME = Audioplayer_1613965093_4c024aa190_PlaylistManager.EXTRA_FILENAME;
    /**
     * These are static and volatile because the GatedManager stream touches them on the service's
     * worker thread while the test thread waits on them and sets them. cancelStopsARunningLoad
     * resets them before use.
     */
    private static volatile CountDownLatch reading;
    private static volatile CountDownLatch release;
    private static volatile int reads;
    private static volatile boolean closed;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver gets, in delivery order. handled returns the last one.
     */
    private final List<Intent> got = new ArrayList<>();

    /** Blocks its second buffer fill of a stored playlist until the test releases it. */
    public static class GatedManager extends Audioplayer_1613965093_4c024aa190_PlaylistManager {
        /**
         * Opens getFileStreamPath(name) through a stream that counts buffer fills and records when
         * it is closed.
         */
        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            return new FileInputStream(getFileStreamPath(name)) {
                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    // reads counts calls across the stream. On the second call it signals reading
                    // and waits up to 10 seconds for release, so the test can queue a cancel while
                    // the load is partway through the file.
                    if (++reads == 2) {
                        reading.countDown();
                        try {
                            release.await(10, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                    }
                    return super.read(b, off, len);
                }

                @Override
                public void close() throws IOException {
                    // Lets the test check that a cancelled load still closes its file.
                    closed = true;
                    super.close();
                }
            };
        }
    }

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers all five broadcast names for both prefixes, so one receiver collects
        // everything either manager sends.
        for (String prefix : new String[] {A_PREFIX, B_PREFIX})
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
                filter.addAction(prefix + "broadcast." + b);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        // The current playlists are static, so they are cleared to keep one test's playlist from
        // carrying into the next.
        Audioplayer_1613965093_4c024aa190_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1597122292_b6f4aa8ac2_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Waits until the service's worker has handled every intent, then delivers its broadcasts. */
    private Intent handled(ServiceController<?> controller) {
        // The worker looper is read reflectively from the service's mServiceLooper field. The main
        // looper is idled only after it, because the broadcasts the worker sends are delivered on
        // the main looper.
        shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // Throws if nothing was broadcast, since got is then empty.
        return got.get(got.size() - 1);
    }

    private Intent run(Class<? extends Service> service, Intent intent) {
        // Each call builds a new service instance and starts it once with start id 1.
        return handled(Robolectric.buildService(service, intent).create().startCommand(0, 1));
    }

    private Intent intent(Class<?> service, String prefix, String action, String filename) {
        // The filename extra is put even when it is null or empty, which the error and cancel
        // tests use.
        return new Intent(prefix + "action." + action, null, app, service).putExtra(FILENAME, filename);
    }

    private void assertBroadcast(String action, String status, Intent broadcast) {
        // Compares only the text after the last dot, so "…broadcast.ERROR" matches "ERROR" for
        // either prefix. The status extra must match exactly, and null means it is absent.
        assertEquals(action, broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1));
        assertEquals(status, broadcast.getStringExtra(STATUS));
    }

    private void roundTrip(Class<? extends Service> service, String prefix, Consumer<Playlist> setCurrent,
            Supplier<Playlist> current, BiFunction<Context, String, Intent> loadIntent) {
        // Expanding needs a current playlist. The four array resource ids supply the titles,
        // files, descriptions and track types to fill it from.
        setCurrent.accept(new Playlist("walks", "Walks"));
        run(service, intent(service, prefix, "EXPAND", "walks.pl")
                .putExtra(Audioplayer_1613965093_4c024aa190_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audioplayer_1613965093_4c024aa190_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audioplayer_1613965093_4c024aa190_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audioplayer_1613965093_4c024aa190_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(Audioplayer_1613965093_4c024aa190_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
        // With EXTRA_SAVE_AFTER_EXPANDING set, one request yields exactly two broadcasts, expanded
        // and then saved. The playlist seen through AudioService then holds three tracks.
        assertEquals(2, got.size());
        assertBroadcast("PLAYLIST_EXPANDED", null, got.get(0));
        assertBroadcast("PLAYLIST_SAVED", null, got.get(1));
        assertEquals(3, AudioService.getPlaylist().tracks.size());
        // Clearing the current playlist makes the later checks prove that the tracks came back
        // from walks.pl rather than from memory.
        setCurrent.accept(null);

        // loadIntent is each manager's own createLoadIntent, so the load goes through that entry
        // point.
        Intent loaded = run(service, loadIntent.apply(app, "walks.pl"));
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("walks", loaded.getStringExtra(Audioplayer_1613965093_4c024aa190_PlaylistManager.EXTRA_PLAYLIST_ID));
        Resources res = app.getResources();
        // The arrays are ordered to match the AudioItem fields concatenated below: title,
        // location, description, track type.
        String[][] arrays = {res.getStringArray(R.array.playlist_titles), res.getStringArray(R.array.playlist_files),
                res.getStringArray(R.array.playlist_descriptions), res.getStringArray(R.array.playlist_track_types)};
        List<AudioItem> tracks = current.get().tracks;
        assertEquals(3, tracks.size());
        for (int i = 0; i < 3; i++) {
            AudioItem t = tracks.get(i);
            // One assertion covers all four fields of track i. For example, track 0 must equal
            // titles[0] + files[0] + descriptions[0] + track_types[0].
            assertEquals(arrays[0][i] + arrays[1][i] + arrays[2][i] + arrays[3][i],
                    t.title + t.location + t.description + t.trackType);
        }
    }

    @Test
    public void firstManagerExpandsSavesAndLoadsAPlaylist() {
        roundTrip(A, A_PREFIX, Audioplayer_1613965093_4c024aa190_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1613965093_4c024aa190_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1613965093_4c024aa190_PlaylistManager::createLoadIntent);
        // After the round trip, the first manager's stored status reads FRESH.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1613965093_4c024aa190_PlaylistManager.readStatus(app));
    }

    @Test
    public void secondManagerExpandsSavesAndLoadsAPlaylist() {
        roundTrip(B, B_PREFIX, Audioplayer_1597122292_b6f4aa8ac2_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1597122292_b6f4aa8ac2_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1597122292_b6f4aa8ac2_PlaylistManager::createLoadIntent);
    }

    @Test
    public void loadReportsAStaleOrMissingFileAsNotLoaded() throws IOException {
        Playlist.PlaylistStore store = new Playlist.PlaylistStore(new Playlist("old", "Old"));
        // Backdating the timestamp by two days makes the stored playlist stale.
        store.timestamp -= TimeUnit.DAYS.toMillis(2);
        store.write(app, "old.pl");

        // A plain LOAD request rejects the stale file with STALE, while the request from
        // createLoadIntent loads the same file, so the two requests are built differently.
        assertBroadcast("PLAYLIST_NOT_LOADED", "STALE", run(A, intent(A, A_PREFIX, "LOAD", "old.pl")));
        assertBroadcast("PLAYLIST_LOADED", null,
                run(A, Audioplayer_1613965093_4c024aa190_PlaylistManager.createLoadIntent(app, "old.pl")));
        // A file that does not exist is reported as NOT_FOUND rather than as a load error.
        assertBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND", run(A, intent(A, A_PREFIX, "LOAD", "missing.pl")));

        // The file holds only an int 2 and the current time. Both managers answer ERROR_LOADING,
        // and the first also stores that status.
        DataOutputStream out = new DataOutputStream(app.openFileOutput("v2.pl", Context.MODE_PRIVATE));
        out.writeInt(2);
        out.writeLong(System.currentTimeMillis());
        out.close();
        assertBroadcast("PLAYLIST_NOT_LOADED", "ERROR_LOADING", run(A, intent(A, A_PREFIX, "LOAD", "v2.pl")));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audioplayer_1613965093_4c024aa190_PlaylistManager.readStatus(app));
        assertBroadcast("PLAYLIST_NOT_LOADED", "ERROR_LOADING", run(B, intent(B, B_PREFIX, "LOAD", "v2.pl")));
    }

    @Test
    public void requestsWithoutFilenameOrPlaylistEndInErrors() {
        // An empty filename on LOAD, and SAVE or EXPAND with no current playlist (setUp cleared
        // it), each end in the generic ERROR broadcast with a status naming the action.
        assertBroadcast("ERROR", "ERROR_LOADING", run(A, intent(A, A_PREFIX, "LOAD", "")));
        assertBroadcast("ERROR", "ERROR_SAVING", run(A, intent(A, A_PREFIX, "SAVE", "walks.pl")));
        assertBroadcast("ERROR", "ERROR_EXPANDING", run(A, intent(A, A_PREFIX, "EXPAND", "walks.pl")));
        assertBroadcast("ERROR", "ERROR_SAVING", run(B, intent(B, B_PREFIX, "SAVE", "walks.pl")));
    }

    @Test
    public void cancelStopsARunningLoad() throws Exception {
        // A large playlist, so that the gate at the second buffer fill stops the load partway
        // through the file.
        Playlist big = new Playlist("big", "Big");
        for (int i = 0; i < 2000; i++)
            big.tracks.add(new AudioItem("Track " + i, "https://example.com/audio/" + i + ".mp3"));
        new Playlist.PlaylistStore(big).write(app, "big.pl");
        // The latches and counters are renewed here because they are static and shared with
        // GatedManager.
        reading = new CountDownLatch(1);
        release = new CountDownLatch(1);
        reads = 0;
        closed = false;

        ServiceController<GatedManager> controller = Robolectric.buildService(GatedManager.class,
                Audioplayer_1613965093_4c024aa190_PlaylistManager.createLoadIntent(app, "big.pl")).create().startCommand(0, 1);
        // Waits until the worker thread is blocked inside the second read.
        assertTrue(reading.await(10, TimeUnit.SECONDS));
        // The cancel goes to the same service instance as start id 2 while the load is still
        // blocked. Releasing the gate afterwards lets the load resume and end as cancelled.
        controller.withIntent(new Intent(Audioplayer_1613965093_4c024aa190_PlaylistManager.ACTION_CANCEL)).startCommand(0, 2);
        release.countDown();

        assertBroadcast("ERROR", "CANCELLED_LOADING", handled(controller));
        // Exactly two reads shows the load stopped right after the gate, and closed shows the
        // stream was still closed on that path.
        assertEquals(2, reads);
        assertTrue(closed);
    }

    @Test
    public void anExpandAfterACancelEndsOnceAsCancelled() {
        // Each manager gets a CANCEL with nothing running, then an EXPAND on the same instance.
        // The expand still ends with a single CANCELLED_EXPANDING error and no other broadcast.
        String[] prefixes = {A_PREFIX, B_PREFIX};
        List<Class<? extends Service>> services = Arrays.asList(A, B);
        // Current playlists are set so that the expand does not fail just for lack of one.
        Audioplayer_1613965093_4c024aa190_PlaylistManager.setCurrentPlaylist(new Playlist("walks", "Walks"));
        Audioplayer_1597122292_b6f4aa8ac2_PlaylistManager.setCurrentPlaylist(new Playlist("walks", "Walks"));
        for (int i = 0; i < 2; i++) {
            Class<? extends Service> service = services.get(i);
            got.clear();
            ServiceController<?> controller = Robolectric.buildService(service,
                    intent(service, prefixes[i], "CANCEL", null)).create().startCommand(0, 1);
            controller.withIntent(intent(service, prefixes[i], "EXPAND", null)).startCommand(0, 2);
            assertBroadcast("ERROR", "CANCELLED_EXPANDING", handled(controller));
            assertEquals(1, got.size());
        }
    }

    @Test
    public void statusChecksAnswerFromTheStoredStatus() {
        // With nothing stored, the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audioplayer_1613965093_4c024aa190_PlaylistManager.readStatus(app));
        String[] stored = {"EXPANDING", "LOADING", "SAVING", "SAVED"};
        // Each row gives isExpanding, isLoadingOrExpanding and isSavingOrExpanding for the stored
        // value at the same index. For example, SAVING gives false, false, true.
        boolean[][] answers = {{true, true, true}, {false, true, false}, {false, false, true}, {false, false, false}};
        for (int i = 0; i < stored.length; i++) {
            // The status is written straight into the first manager's preferences file under the
            // key STATUS, so the checks run without starting the service.
            app.getSharedPreferences("com.daldavan.vitaalvia.Audioplayer_1613965093_4c024aa190.PlaylistManager",
                    Context.MODE_PRIVATE).edit().putString("STATUS", stored[i]).commit();
            assertEquals(answers[i][0], Audioplayer_1613965093_4c024aa190_PlaylistManager.isExpanding(app));
            assertEquals(answers[i][1], Audioplayer_1613965093_4c024aa190_PlaylistManager.isLoadingOrExpanding(app));
            assertEquals(answers[i][2], Audioplayer_1613965093_4c024aa190_PlaylistManager.isSavingOrExpanding(app));
        }
    }
}
