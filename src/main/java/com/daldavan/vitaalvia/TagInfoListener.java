/*
 * Receives a TagInfo once a track's tags have been read.
 */
package com.daldavan.vitaalvia;

/**
 * Takes the tags read from a track.
 */
public interface TagInfoListener {

    void onTagInfo(TagInfo tagInfo);
}
