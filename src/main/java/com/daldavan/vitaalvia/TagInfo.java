/*
 * Holds a track's artist, album and genre as TrackInfoFetcher fills them from an ID3 tag. The
 * values are fixed once made.
 */
package com.daldavan.vitaalvia;

/**
 * The tags read from a track.
 */
public class TagInfo {

    public final String artist;

    public final String album;

    public final String genre;

    public TagInfo(final String artist, final String album, final String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
