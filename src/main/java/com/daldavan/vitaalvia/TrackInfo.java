/*
 * Carries the result of one TrackInfoFetcher lookup to its listener; the result is fixed at
 * construction.
 */
package com.daldavan.vitaalvia;

/**
 * What a lookup read from a track.
 */
public class TrackInfo {

    /**
     * Null when the track has no tags or there was nothing to read, as for a stream.
     */
    public final TagInfo tags;

    public TrackInfo(final TagInfo tags) {
        this.tags = tags;
    }
}
