/*
 * Starts a new thread for each fetch. The thread parses the item's location as a URI and answers
 * http and https streams with a TrackInfo whose tags are null. Anything else is opened with
 * mp3agic's Mp3File, and the ID3v2 tag is preferred over ID3v1. Every listener call comes on that
 * worker thread, not the caller's, so a listener that touches views has to post back to the main
 * thread itself.
 */
package com.daldavan.vitaalvia;

import android.net.Uri;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.IOException;

/**
 * Reads a track's ID3 tags on a worker thread. A stream (an http or https URL) has nothing to
 * read here.
 */
final class TrackInfoFetcher {

    interface Listener {

        void onTrackInfo(TrackInfo trackInfo);

        /**
         * statusCode -1: the track can't be read, and onTrackInfo(null) follows.
         */
        void onStatus(String diag, int statusCode);
    }

    static void fetch(final AudioItem item, final Listener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Uri.parse does not check the string: a bare path such as /x/a.mp3 gives a null
                // scheme and falls through to the file branch.
                final Uri uri = Uri.parse(item.location);
                final String scheme = uri.getScheme();
                if ("http".equals(scheme) || "https".equals(scheme)) {
                    // Sent as a TrackInfo rather than null, so a listener can tell a stream apart
                    // from an unreadable file.
                    listener.onTrackInfo(new TrackInfo(null));
                    return;
                }
                final Mp3File mp3;
                try {
                    mp3 = new Mp3File("file".equals(scheme) ? uri.getPath() : item.location);
                } catch (IOException | UnsupportedTagException | InvalidDataException
                        | IllegalArgumentException e) {
                    // mp3agic 0.9.1 throws IllegalArgumentException for a file under 128 bytes.
                    listener.onStatus(e.toString(), -1);
                    // onStatus always comes first here, so the null that follows can be matched to
                    // its diagnostic.
                    listener.onTrackInfo(null);
                    return;
                }
                // The ID3v2 tag can be held as ID3v1 because it is a subtype, so one set of
                // getters serves both. tag is null when the file has neither tag.
                final ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
                listener.onTrackInfo(new TrackInfo(tag == null ? null
                        : new TagInfo(tag.getArtist(), tag.getAlbum(), tag.getGenreDescription())));
            }
        }).start();
    }
}
