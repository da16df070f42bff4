/*
 * Holds a playlist's fields and ordered tracks, with two helpers. PlaylistStore writes one
 * playlist to a private app file with DataOutputStream and reads it back in two calls, readHeader
 * then readPlaylist, with the open stream kept between them. PlaylistExpander gathers tracks from
 * parallel string arrays and copies them into a new Playlist when build is called. Each helper
 * keeps a volatile flag that another thread can set to cancel, and is checked between tracks.
 */
package com.daldavan.vitaalvia;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks, in order. A caller makes one with an id and a title, hands it to a
 * playlist manager with setCurrentPlaylist, and the manager expands it with tracks from string
 * arrays, saves it to the app's storage and loads it back.
 */
public class Playlist {
	public String id;
	public String title;
	public String description = "";
	public String imageName = "";
	public String author = "";
	public String notes = "";
	public String category = "";
	
	/**
	 * The list is final but its contents are not: the store and the expander fill it in track
	 * order.
	 */
	public final List<AudioItem> tracks = new ArrayList<>();
	
	public Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}
	
	/**
	 * Reads or writes one playlist as a file in the app's storage: a header (format version and
	 * timestamp), then the playlist's fields and its tracks. A reader is made with no playlist,
	 * and a writer with the playlist to write.
	 */
	public static class PlaylistStore {
		/**
		 * Written first; a file that holds any other value makes readHeader set FAILED.
		 */
		private static final int VERSION = 1;
		
		/**
		 * PENDING while no read or write is under way (before one starts and after one ends
		 * well), RUNNING from readHeader to the end of readPlaylist or during write. Set to
		 * CANCELLED from another thread to stop a read; FAILED after a read or write error or a
		 * file of another format version.
		 */
		public enum State {
			PENDING, RUNNING, CANCELLED, FAILED
		}
		
		/**
		 * Volatile, so a CANCELLED set on another thread is seen by the read loop between tracks.
		 */
		public volatile State state = State.PENDING;
		
		/** The time the store was made, or, after readHeader, the time the file was written. */
		public long timestamp = System.currentTimeMillis();
		
		/**
		 * Null for a reader made with the no-argument constructor, so only a store made with a
		 * playlist can write.
		 */
		private final Playlist playlist;
		
		/**
		 * Opened by readHeader and closed by readPlaylist, so the two calls must come in that
		 * order on the same store.
		 */
		private DataInputStream in;
		
		public PlaylistStore() {
			this(null);
		}
		
		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}
		
		public void write(Context context, String filename) throws IOException {
			state = State.RUNNING;
			// try-with-resources closes the stream even when a write throws. A close failure also
			// lands in the catch and sets FAILED.
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
					context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
				// The order of these writes is the file format; readHeader and readPlaylist read
				// the fields back in exactly this order.
				out.writeInt(VERSION);
				out.writeLong(timestamp);
				// writeUTF throws UTFDataFormatException, an IOException, for a string whose
				// encoding passes 65535 bytes, which sets FAILED.
				out.writeUTF(playlist.id);
				out.writeUTF(playlist.title);
				out.writeUTF(playlist.description);
				out.writeUTF(playlist.imageName);
				out.writeUTF(playlist.author);
				out.writeUTF(playlist.notes);
				out.writeUTF(playlist.category);
				// The count goes before the tracks so the reader knows how many four-string groups
				// follow.
				out.writeInt(playlist.tracks.size());
				for (AudioItem track : playlist.tracks) {
					out.writeUTF(track.title);
					out.writeUTF(track.location);
					out.writeUTF(track.description);
					out.writeUTF(track.trackType);
				}
			}
			catch (IOException e) {
				state = State.FAILED;
				throw e;
			}
			// Reached only after the stream closed without error.
			state = State.PENDING;
		}
		
		/**
		 * Opens the file and reads its header into timestamp, leaving the file open for
		 * readPlaylist. Does nothing once cancelled. A missing file throws FileNotFoundException.
		 */
		public void readHeader(Context context, String filename) throws IOException {
			// A store cancelled before it starts opens no file and stays CANCELLED.
			if (state == State.CANCELLED)
				return;
			state = State.RUNNING;
			try {
				in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
				// A mismatch closes the file and returns without throwing, so a caller must check
				// isFailed before calling readPlaylist.
				if (in.readInt() != VERSION) {
					state = State.FAILED;
					in.close();
					return;
				}
				// Replaces the construction time with the time stored when the file was written.
				timestamp = in.readLong();
			}
			catch (IOException e) {
				state = State.FAILED;
				// in is still null when openFileInput itself threw.
				if (in != null)
					in.close();
				throw e;
			}
		}
		
		/**
		 * Reads the rest of the file that readHeader opened and closes it. Returns null when
		 * cancelled, before or between tracks.
		 */
		public Playlist readPlaylist(Context context) throws IOException {
			Playlist read;
			int count;
			
			try {
				// The early return still passes through the finally, so the file opened by
				// readHeader is closed.
				if (state == State.CANCELLED)
					return null;
				// Java evaluates arguments left to right, so the first string read is the id and
				// the second the title, matching write.
				read = new Playlist(in.readUTF(), in.readUTF());
				read.description = in.readUTF();
				read.imageName = in.readUTF();
				read.author = in.readUTF();
				read.notes = in.readUTF();
				read.category = in.readUTF();
				count = in.readInt();
				// A cancel seen here stops the loop with a partial track list, which the check
				// after finally then discards.
				for (int i = 0; (i < count) && (state != State.CANCELLED); i++)
					read.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
			}
			catch (IOException e) {
				state = State.FAILED;
				throw e;
			}
			finally {
				// Closes the stream on every path: success, cancel or an IOException.
				in.close();
			}
			// Covers a cancel that arrived during the track loop.
			if (state == State.CANCELLED)
				return null;
			state = State.PENDING;
			return read;
		}
		
		public boolean isPending() {
			return state == State.PENDING;
		}
		
		public boolean isRunning() {
			return state == State.RUNNING;
		}
		
		public boolean isCancelled() {
			return state == State.CANCELLED;
		}
		
		public boolean isFailed() {
			return state == State.FAILED;
		}
	}
	
	/**
	 * Builds a playlist from parallel arrays of track files, titles, descriptions and types. A
	 * cancel, from any thread, stops adding tracks and makes build return null.
	 */
	public static class PlaylistExpander {
		private final String id;
		private final String title;
		public String description = "";
		public String imageName = "";
		public String author = "";
		public String notes = "";
		public String category = "";
		
		/**
		 * Accumulates across addTracks calls; build copies the list, so later additions do not
		 * reach a playlist already built.
		 */
		private final List<AudioItem> tracks = new ArrayList<>();
		
		/**
		 * True from the first addTracks until build.
		 */
		private volatile boolean running;
		
		private volatile boolean cancelled;
		
		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}
		
		/**
		 * Adds a track for each file. A title, description or type missing from a shorter array
		 * is the empty string.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			running = true;
			// The file count sets the number of tracks. For example, files {a, b, c} with titles
			// {x, y} give titles x, y and "". Once cancelled, later calls add nothing.
			for (int i = 0; (i < files.length) && !cancelled; i++)
				tracks.add(new AudioItem(at(titles, i), files[i], at(descriptions, i), at(trackTypes, i)));
			return this;
		}
		
		private static String at(String[] values, int i) {
			return (i < values.length) ? values[i] : "";
		}
		
		public Playlist build() {
			Playlist built;
			
			// Cleared even when cancelled, so isPending stays false and isCancelled true
			// afterwards.
			running = false;
			if (cancelled)
				return null;
			built = new Playlist(id, title);
			built.description = description;
			built.imageName = imageName;
			built.author = author;
			built.notes = notes;
			built.category = category;
			// addAll copies the references into the new playlist's own list.
			built.tracks.addAll(tracks);
			return built;
		}
		
		public void cancel() {
			cancelled = true;
		}
		
		public boolean isCancelled() {
			return cancelled;
		}
		
		/**
		 * True before the first addTracks and again after a build without cancel.
		 */
		public boolean isPending() {
			return !running && !cancelled;
		}
		
		public boolean isRunning() {
			return running && !cancelled;
		}
	}
}
