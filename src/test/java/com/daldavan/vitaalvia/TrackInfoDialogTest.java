/*
 * Builds small MP3 files in a temporary folder, optionally tagged through mp3agic with artist,
 * album and genre. It checks the text ShowTrackInfo.show reports for tagged, untagged, streamed,
 * missing and non-audio tracks. info builds the expected dialog title and field lines, so each
 * test compares the full shown text.
 */
package com.daldavan.vitaalvia;

import static org.junit.Assert.assertEquals;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoDialogTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private File mp3(String name, String... tags) throws Exception {
        // The 960 bytes hold ten copies of the same four-byte header, one every 96 bytes, with
        // zeros between them, so that mp3agic can open the file for tagging.
        byte[] raw = new byte[960];
        for (int i = 0; i < raw.length; i += 96) {
            raw[i] = (byte) 0xFF;
            raw[i + 1] = (byte) 0xFB;
            raw[i + 2] = 0x14;
            raw[i + 3] = (byte) 0xC4;
        }
        File file = new File(dir.getRoot(), name);
        Files.write(file.toPath(), raw);
        // Without tags the raw file is returned as is. Otherwise tags[0], tags[1] and tags[2]
        // become artist, album and genre, and album may be null.
        if (tags.length == 0) return file;
        Mp3File mp3 = new Mp3File(file.getPath());
        ID3v24Tag tag = new ID3v24Tag();
        tag.setArtist(tags[0]);
        tag.setAlbum(tags[1]);
        tag.setGenreDescription(tags[2]);
        mp3.setId3v2Tag(tag);
        // The tagged copy is saved under a new name with a "tagged-" prefix, and that name later
        // shows up as the fallback title.
        File tagged = new File(dir.getRoot(), "tagged-" + name);
        mp3.save(tagged.getPath());
        return tagged;
    }

    private static String info(String title, String artist, String album, String genre,
                               String location) {
        // Comment is always empty because the tags set none.
        return "Track info\nTitle: " + title + "\nArtist: " + artist + "\nAlbum: " + album
                + "\nGenre: " + genre + "\nComment: \nLocation: " + location;
    }

    @Test
    public void taggedMp3sShowTheirTags() throws Exception {
        // A given title is shown as is. Without one, the title falls back to the file name from
        // the URI's path (here tagged-two.mp3), and the null album shows as empty.
        String one = mp3("one.mp3", "Ann", "First", "Rock").getPath();
        assertEquals(info("One", "Ann", "First", "Rock", one), ShowTrackInfo.show(one, "One"));
        String two = "file://" + mp3("two.mp3", "Bob", null, "Jazz").getPath();
        assertEquals(info("tagged-two.mp3", "Bob", "", "Jazz", two),
                ShowTrackInfo.show(two, null));
    }

    @Test
    public void untaggedMp3AndStreamShowTitleAndLocationOnly() throws Exception {
        String plain = mp3("plain.mp3").getPath();
        assertEquals(info("Plain", "", "", "", plain), ShowTrackInfo.show(plain, "Plain"));
        // Port 1 on the loopback address offers no stream, yet the dialog still shows the name
        // from the path and the location.
        String stream = "http://127.0.0.1:1/stream.mp3";
        assertEquals(info("stream.mp3", "", "", "", stream), ShowTrackInfo.show(stream, null));
    }

    @Test
    public void missingOrNonAudioFileShowsToastOnly() throws Exception {
        String toast = "Toast: Unable to get track info";
        // A missing path and a file holding text both end in the same toast instead of the dialog.
        assertEquals(toast, ShowTrackInfo.show(dir.getRoot() + "/missing.mp3", "Gone"));
        File text = dir.newFile("notes.mp3");
        Files.write(text.toPath(), "not audio at all".getBytes());
        assertEquals(toast, ShowTrackInfo.show(text.getPath(), "Notes"));
    }
}
