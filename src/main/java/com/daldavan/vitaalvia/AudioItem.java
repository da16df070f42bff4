/*
 * Holds a track's title, location, description and type as final fields, fixed once the item is
 * built.
 */
package com.daldavan.vitaalvia;

/**
 * One track: a playlist's track or the item whose info the player shows.
 */
public class AudioItem {

    public final String title;

    /**
     * A file path or a URL.
     */
    public final String location;

    public final String description;

    public final String trackType;

    /**
     * The short form sets description and trackType to empty strings, never null.
     */
    public AudioItem(String title, String location) {
        this(title, location, "", "");
    }

    public AudioItem(String title, String location, String description, String trackType) {
        this.title = title;
        this.location = location;
        this.description = description;
        this.trackType = trackType;
    }
}
