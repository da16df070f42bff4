/*
 * Loads, expands and saves playlists on the IntentService worker thread. Results go out as local
 * broadcasts, and a status value is persisted in shared preferences so other components can poll
 * progress through the static helpers. A load reads a stored header, checks its age, reads the
 * body and publishes it as the static current playlist. An expand takes that current playlist,
 * adds tracks from four string-array resources, replaces it, and can chain into a save. Cancel
 * intents are caught in onStartCommand on the main thread, before queuing, and they cancel
 * whatever store or expander is running.
 */
package com.daldavan.vitaalvia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1597122292_b6f4aa8ac2_PlaylistManager extends IntentService {
    /**
     * One prefix is shared by the action names, the broadcast names and the preferences file name.
     */
    private static final String ACTION_PREFIX = "com.daldavan.vitaalvia.Audioplayer_1597122292_b6f4aa8ac2.";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "PlaylistManager.action.LOAD";

    /**
     * Broadcast names are private, so receivers build them from getActionPrefix() plus
     * "broadcast." and the suffix.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter namespace than ACTION_PREFIX; senders and receivers must use these
     * constants rather than rebuild the strings.
     */
    public static final String EXTRA_FILES_RES_ID = "com.daldavan.vitaalvia.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.daldavan.vitaalvia.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.daldavan.vitaalvia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.daldavan.vitaalvia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.daldavan.vitaalvia.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.daldavan.vitaalvia.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.daldavan.vitaalvia.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.daldavan.vitaalvia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.daldavan.vitaalvia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Status is stored in this preferences file under PREF_STATUS_KEY as the enum constant's
     * name().
     */
    private static final String PLAYLIST_MANAGER_PREF = ACTION_PREFIX + "PlaylistManager";

    private static final String PREF_STATUS_KEY = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set only in onStartCommand and not cleared anywhere here, so once a cancel arrives every
     * later intent handled by this instance takes its cancelled branch.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives any one service instance; other components read and replace
     * it through getCurrentPlaylist/setCurrentPlaylist.
     */
    static private Playlist currentPlaylist;

    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast report
     * this value, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Receivers append "broadcast.PLAYLIST_LOADED" and similar to this to match the private
     * broadcast names.
     */
    static public String getActionPrefix() {
        return ACTION_PREFIX + "PlaylistManager.";
    }

    /**
     * The string names the IntentService worker thread.
     */
    public Audioplayer_1597122292_b6f4aa8ac2_PlaylistManager() {
        super("Audioplayer_1597122292_b6f4aa8ac2_PlaylistManager");
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, because that check needs
     * maxAgeMillis > 0; such a load accepts a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1597122292_b6f4aa8ac2_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null when the stored playlist is stale, missing, unreadable, cancelled or failed. On
     * cancel the status is left as the caller set it; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist p = null;

        // A new store is made for each load and kept in the field so a cancel arriving on the main
        // thread reaches the one in use.
        playlistLoader = new Playlist.PlaylistStore();
        if (playlistLoader != null) {
            try {
                long currentTime = System.currentTimeMillis();
                // readHeader fills timestamp and may leave the store failed or cancelled; the body
                // is read only if neither holds.
                playlistLoader.readHeader(this, filename);

                if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // Example: maxAgeMillis 86,400,000 with a header written 90,000,000 ms ago
                    // gives age 90,000,000 > max, so STALE and null. A timestamp in the future
                    // gives negative age and is stale too.
                    long age = currentTime - playlistLoader.timestamp;
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = playlistLoader.readPlaylist(this);
                        // AudioService hears of the playlist here, before onHandleIntent
                        // broadcasts it or makes it current.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);

                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException subclasses IOException, so it must be caught first to
                // report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Updates memory and preferences together so the worker and other components see the same
     * status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS_KEY, newStatus);
    }

    /**
     * Reads only the persisted value, so callers outside the service get the last status written.
     * valueOf throws if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREF, Context.MODE_PRIVATE);
        if ((pref != null) && (pref.contains(PREF_STATUS_KEY))) {
            status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * A null playlist, or a null or empty filename, skips writing and falls through to
     * ERROR_SAVING plus an error broadcast; a write IOException ends the same way.
     */
    private void savePlaylist(Playlist p, String filename) {
        if ((p != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistStore(p);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // The early return keeps the success path from reaching the error status below.
                broadcastPlaylistSaved(filename);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * EXPANDING counts as busy for both helpers because an expand may be followed by a save.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }


    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * commit() writes synchronously, so a getStatus call right after setStatus sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences pref = getSharedPreferences(PLAYLIST_MANAGER_PREF, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString(key, value.name());
                ed.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // LocalBroadcastManager delivers only within this app's process.
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whichever status was set last, so callers set the specific error status before
        // calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);


    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so the broadcast helpers can rely on this being
        // set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store is not marked cancelled while status is SAVING, so a write in progress is left
        // to run; loads and expands are cancelled when the service is torn down.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistStore.State.CANCELLED;
        }
        if ((playlistExpander != null) && ((playlistExpander.isRunning()) || (playlistExpander.isPending()))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a load rejects files older than one day (86,400,000 ms);
                // createLoadIntent passes 0 to disable the check.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist p = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked first, so a playlist that finished loading just
                    // before a cancel is still reported as CANCELLED_LOADING and not published.
                    if (cancelled ||
                            ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                            ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        if (p != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast, so receivers
                            // calling getCurrentPlaylist see it.
                            currentPlaylist = p;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the static field so the whole expand works on one playlist even if
                // another component replaces it meanwhile.
                final Playlist unexpandedPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;

                String unexpandedPlaylistId = null;

                if (unexpandedPlaylist != null) {
                    unexpandedPlaylistId = unexpandedPlaylist.id;


                    // Resource ids default to 0 when an extra is missing; all four arrays are
                    // read, so a sender must supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so save can be true;
                    // savePlaylist then rejects it and reports ERROR_SAVING after EXPANDED was
                    // broadcast.
                    final boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander carries over the id and title, and the next lines copy
                            // the remaining metadata, so only the track list differs.
                            playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);

                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.description = unexpandedPlaylist.description;
                                playlistExpander.author = unexpandedPlaylist.author;
                                playlistExpander.category = unexpandedPlaylist.category;
                                playlistExpander.imageName = unexpandedPlaylist.imageName;
                                // The four arrays are handed over in files, titles, descriptions,
                                // track types order.
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after building because a cancel from the main thread can land while
                    // addTracks or build is running.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the unexpanded one before receivers
                            // are told.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (save) {
                            // The chained save moves status through SAVING to SAVED or
                            // ERROR_SAVING, so after expand-and-save the stored status no longer
                            // reads EXPANDED.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; setting it here marks the service busy as
                // soon as the intent is taken.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier intent.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistStore.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued by the superclass; onHandleIntent ignores it when it
        // arrives.
        return super.onStartCommand(intent, flags, startId);
    }
}
