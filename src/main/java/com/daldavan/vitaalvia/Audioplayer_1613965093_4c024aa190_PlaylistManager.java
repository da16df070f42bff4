/*
 * Loads, expands and saves playlists on the IntentService worker thread, reports each outcome
 * through local broadcasts, and records a status in shared preferences. onHandleIntent dispatches
 * on the action. Load reads a stored header, checks its age and then reads the body. Expand builds
 * a new playlist from the current one plus four string-array resources. Save writes the current
 * playlist to a file. Cancel intents are acted on in onStartCommand, which runs on the main
 * thread, so they can reach work already running on the worker thread through the volatile fields.
 * The static field currentPlaylist and the persisted status are shared with the static accessors,
 * so other components can read them without holding an instance.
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
import java.util.concurrent.TimeUnit;

public class Audioplayer_1613965093_4c024aa190_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX =
			"com.daldavan.vitaalvia.Audioplayer_1613965093_4c024aa190.PlaylistManager.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/* Broadcast error types. */
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast." + "ERROR";
	/**
	 * Carries a PlaylistStatus name, both in error broadcasts and in PLAYLIST_NOT_LOADED
	 * broadcasts.
	 */
	public static final String EXTRA_ERROR_TYPE = "com.daldavan.vitaalvia.PlaylistManager.extra.STATUS";
	
	public static final String EXTRA_PLAYLIST_ID = "com.daldavan.vitaalvia.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.daldavan.vitaalvia.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.daldavan.vitaalvia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
			"com.daldavan.vitaalvia.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.daldavan.vitaalvia.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.daldavan.vitaalvia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.daldavan.vitaalvia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.daldavan.vitaalvia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Set in onCreate; every broadcast method relies on it.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 *  The playlist last loaded or expanded. Kept in a static field so it
	 *  outlives a single instance of this service.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Replaced by each load and each save. It is volatile because onStartCommand and onDestroy
	 * change its state on the main thread while the worker thread reads it.
	 */
	private volatile Playlist.PlaylistStore fileStore;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a cancel intent and never cleared here, so any later load or expand on the same
	 * instance reports itself as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Kept equal to the persisted value by setStatus; its name becomes the error type in
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The 0L extra disables the staleness check in loadPlaylist, whereas a load intent built
	 * without this extra falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1613965093_4c024aa190_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An age of 0 means no max.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public Audioplayer_1613965093_4c024aa190_PlaylistManager() {
		super(Audioplayer_1613965093_4c024aa190_PlaylistManager.class.getSimpleName());
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here rather than in the queue, because IntentService handles intents
		// one at a time and a queued cancel would only run after the current load or expand had
		// finished. stopSelf leads to onDestroy, which cancels any unfinished store or expander as
		// well.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileStore != null)
				fileStore.state = Playlist.PlaylistStore.State.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel an unfinished load, but let a save run to completion.
		if (status != PlaylistStatus.SAVING) {
			if (fileStore != null && (fileStore.isPending() || fileStore.isRunning()))
				fileStore.state = Playlist.PlaylistStore.State.CANCELLED;
		}
		// Do stop expanding, if possible, across destruction.
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Resources res;
		Playlist created;
		String action, playlistId, filename;
		String[] files, titles, descriptions, trackTypes;
		long maxAge;
		int filesResId, titlesResId, descriptionsResId, trackTypesResId;
		boolean saveAfterExpanding;
		
		if (intent == null)
			return;
		
		action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			// Set first, so isLoadingOrExpanding sees LOADING while the file is read.
			setStatus(PlaylistStatus.LOADING);
			
			filename = intent.getStringExtra(EXTRA_FILENAME);
			maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));
			
			// A missing or empty filename is reported as ERROR_LOADING with no filename extra.
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			created = loadPlaylist(filename, maxAge);
			
			// Cancellation is checked at three places: the service flag, the store's state and any
			// expander left over from an earlier expand. If any of these is cancelled, the load is
			// reported as CANCELLED_LOADING even if a playlist was read. A null result carries
			// STALE, NOT_FOUND, ERROR_LOADING or LOADING as its error type.
			if (!cancelled &&
				((fileStore == null) || !fileStore.isCancelled()) &&
				(expander == null || !expander.isCancelled())) {
				
				if (created != null)
					broadcastPlaylistLoadedOrNot(BROADCAST_PLAYLIST_LOADED, filename, created);
				else
					broadcastPlaylistLoadedOrNot(BROADCAST_PLAYLIST_NOT_LOADED, filename, null);
			}
			else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Expanding needs a current playlist; its id is captured here for the error broadcasts
			// below.
			if (currentPlaylist != null) {
				playlistId = currentPlaylist.id;
				
				// Every id defaults to 0, which is never a valid resource, and getStringArray
				// throws for it, so callers must supply all four ids.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			created = null;
			
			// This check comes before any resource is read, so a cancel that arrived earlier skips
			// the work.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			}
			else if (currentPlaylist != null) {
				res = getResources();
				if (res != null) {
					// The expander is stored in the field before building, so onStartCommand and
					// onDestroy can cancel it mid-build. Its metadata is copied from the current
					// playlist, and its tracks come from four parallel string arrays.
					expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
					if (expander != null) {
						files = res.getStringArray(filesResId);
						titles = res.getStringArray(titlesResId);
						descriptions = res.getStringArray(descriptionsResId);
						trackTypes = res.getStringArray(trackTypesResId);
						
						expander.description = currentPlaylist.description;
						expander.imageName = currentPlaylist.imageName;
						expander.author = currentPlaylist.author;
						expander.notes = currentPlaylist.notes;

						created = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// This is checked before the null test, so a cancelled build is reported as
			// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (created == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			// The order is: status, AudioService, then the broadcast, which also makes the new
			// playlist current, then an optional save. Any save overwrites EXPANDED with SAVED or
			// ERROR_SAVING.
			setStatus(PlaylistStatus.EXPANDED);
			
			AudioService.onPlaylistExpanded(created);
			
			broadcastPlaylistLoadedOrNot(BROADCAST_PLAYLIST_EXPANDED, null, created);
			
			if (saveAfterExpanding)
				savePlaylist(created, filename);
		}
		else if (ACTION_SAVE.equals(action)) {
			filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// Set before savePlaylist validates its inputs, so a null current playlist or filename
			// ends as ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}
	
	/**
	 * Returns null when the load fails, is cancelled, is stale or finds no file; the status tells
	 * these cases apart. The header is read first so that the age can be checked without reading
	 * the body.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		long elapsedMs;
		Playlist loaded;
		
		loaded = null;

		fileStore = new Playlist.PlaylistStore();
		if (fileStore == null)
			return loaded;

		try {
			elapsedMs = System.currentTimeMillis();
			
			fileStore.readHeader(this, filename);
			// A cancelled header read returns null with the status left at LOADING.
			if (fileStore.isFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (fileStore.isCancelled() || fileStore.isFailed())
				return loaded;
			
			// elapsedMs becomes now minus the stored timestamp. With maxAge 86,400,000 (one day)
			// and a timestamp 90,000,000 ms old, 90,000,000 > 86,400,000 gives STALE. A timestamp
			// in the future gives a negative value, which is also stale. A maxAge of 0 skips this
			// test.
			elapsedMs -= fileStore.timestamp;
			if ((maxAge > 0) && (elapsedMs < 0 || elapsedMs > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return loaded;
			}
			
			loaded = fileStore.readPlaylist(this);

			// AudioService is told at once, but currentPlaylist is set only later, by the loaded
			// broadcast, and only if the load was not cancelled.
			setStatus(PlaylistStatus.FRESH);
			
			AudioService.onPlaylistLoaded(loaded);
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return loaded;
	}
	
	/**
	 * On success it broadcasts PLAYLIST_SAVED and returns. Invalid input and write errors fall
	 * through to an error broadcast that carries the status. The new store replaces fileStore, and
	 * onDestroy leaves it alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null || filename == null || "".equals(filename))
			setStatus(PlaylistStatus.ERROR_SAVING);
		else {
			setStatus(PlaylistStatus.SAVING);
			
			fileStore = new Playlist.PlaylistStore(playlist);
			if (fileStore == null)
				return;
			
			try {
				fileStore.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				e.printStackTrace();
			}
		}
		
		broadcastError(filename, null);
	}
	
	/**
	 * Besides setCurrentPlaylist, this is the only place in this file that assigns
	 * currentPlaylist. Without a playlist, the current status name goes in as the error type.
	 */
	private void broadcastPlaylistLoadedOrNot(String action, String filename, Playlist playlist) {
		Intent intent;
		
		intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlist != null) {
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		}
		else
			intent.putExtra(EXTRA_ERROR_TYPE, status.name());

		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Callers must set the status first, because its name is the error type.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent;

		intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_ERROR_TYPE, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent;
		
		intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * commit writes synchronously, so the persisted value is current before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. The preferences name must match the one in
	 * saveStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		SharedPreferences prefs;
		PlaylistStatus status, defaultStatus;
		
		// Start out assuming it hasn't been touched, for instance, has
		// reset to default values.
		defaultStatus = PlaylistStatus.UNKNOWN;
		status = defaultStatus;

		prefs = context.getSharedPreferences("com.daldavan.vitaalvia.Audioplayer_1613965093_4c024aa190.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", defaultStatus.name()));
		
		return status;
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		
		prefs = getSharedPreferences("com.daldavan.vitaalvia.Audioplayer_1613965093_4c024aa190.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((prefs != null) && ((editor = prefs.edit()) != null)) {
			editor.putString(key, status.name());
			editor.commit();
		}
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * These read the persisted status rather than the field, so they reflect the last setStatus
	 * even when no instance exists. That value stays as last written until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == readStatus(context);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
	}
}
