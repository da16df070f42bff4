/*
 * Shares one playlist across threads through a volatile static field that the managers write and
 * the package reads.
 */
package com.daldavan.vitaalvia;

/**
 * Keeps the playlist that playback is to use, as the playlist managers hand it over after a load
 * or an expansion. A plain class, not an Android Service: nothing here starts it.
 */
public class AudioService {
	private static volatile Playlist playlist;
	
	/** A load that ended without a playlist (null) leaves the kept one in place. */
	public static void onPlaylistLoaded(Playlist loaded) {
		if (loaded != null)
			playlist = loaded;
	}
	
	/**
	 * Unlike a load, an expansion always replaces the kept playlist, even with null.
	 */
	public static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
	
	static Playlist getPlaylist() {
		return playlist;
	}
}
