/*
 * Drives one track-info lookup from launch to display. onCreate builds an AudioItem from the
 * launching intent, puts up the spinner in dialog 3 and starts TrackInfoFetcher with a
 * TrackInfoCallback. The callback hands results to postTrackInfo, which moves them to the main
 * thread and picks one of three handlers. Each handler closes dialog 3. The two that succeed fill
 * the info fields, rebuild infoText with updateInfoText, drop any cached dialog 2 and show it
 * again, so onCreateDialog builds it from the new text. The info fields, infoText and
 * lastDiagnostic are state shared by the callback, the handlers and onCreateDialog.
 */
package com.daldavan.vitaalvia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

/**
 * The player activity. Launched with a track (the intent's data is its location, a file path or a
 * URL, and Intent.EXTRA_TITLE its title), it looks up the track's tags while dialog 3 shows and
 * then shows them in dialog 2.
 */
public class Audioplayer_1613965093_4c024aa190 extends Activity {

    /**
     * Last diagnostic text kept from the fetcher's status reports; both info handlers clear it.
     */
    String lastDiagnostic;

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    boolean infoShown;

    /**
     * The message of dialog 2, built only by updateInfoText.
     */
    private String infoText;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Uri data = getIntent().getData();
        // Without data there is nothing to look up, so no dialog shows and no lookup starts.
        if (data == null) {
            return;
        }
        final String title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
        // With no title extra, the title falls back to the last path segment, so a location ending
        // in /talk.mp3 is titled talk.mp3; for a location with no path segments the title is null.
        final AudioItem item = new AudioItem(title != null ? title : data.getLastPathSegment(),
                data.toString());
        // The spinner goes up before the lookup starts and stays until one of the three handlers
        // removes it.
        showDialog(3);
        // Whatever thread the fetcher answers on, postTrackInfo brings the result to the main
        // thread before any dialog is touched.
        TrackInfoFetcher.fetch(item, new TrackInfoCallback(this, item));
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2:
                // The message is read from infoText only once, when the dialog is built, which is
                // why the handlers remove dialog 2 before showing it again.
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info)
                        .setMessage(infoText)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
            case 3:
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setIndeterminate(true);
                progress.setMessage(getString(R.string.track_info_loading));
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Hands a lookup's result over to the main thread: tags to ShowTagInfo, a track with nothing to
     * look up or no tags to ShowUntaggedInfo, a failed lookup (null) to ShowInfoError.
     */
    static void postTrackInfo(final Audioplayer_1613965093_4c024aa190 owner, final AudioItem item,
                              final TrackInfo info) {
        owner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null result is checked first, so a failed lookup never reaches the tag checks.
                if (info == null) {
                    new ShowInfoError(owner).run();
                } else if (info.tags != null) {
                    new ShowTagInfo(owner, item).onTagInfo(info.tags);
                } else {
                    new ShowUntaggedInfo(owner, item).run();
                }
            }
        });
    }

    /**
     * Puts the info fields into the text dialog 2 shows, a missing value as blank.
     */
    static void updateInfoText(final Audioplayer_1613965093_4c024aa190 owner) {
        // In this order the values fill the format arguments of R.string.track_info_text, so
        // reordering them changes which value lands where.
        final String[] values = {owner.infoTitle, owner.infoArtist, owner.infoAlbum,
                owner.infoGenre, owner.infoComment, owner.infoLocation};
        for (int i = 0; i < values.length; i++) {
            if (values[i] == null) {
                values[i] = "";
            }
        }
        // The cast passes the array as the varargs list itself rather than as a single argument.
        owner.infoText = owner.getString(R.string.track_info_text, (Object[]) values);
    }

    /**
     * A lookup that came back with info leaves no diagnostic behind.
     */
    static void clearDiagnostic(final Audioplayer_1613965093_4c024aa190 owner) {
        owner.lastDiagnostic = null;
    }

    /**
     * Forgets an info dialog made earlier, so that dialog 2 is built anew with the new fields.
     */
    static void removeInfoDialog(final Audioplayer_1613965093_4c024aa190 owner) {
        owner.removeDialog(2);
    }

    /**
     * Passes track info lookups for one item back to its owner.
     */
    static final class TrackInfoCallback implements TrackInfoFetcher.Listener {

        final Audioplayer_1613965093_4c024aa190 owner;

        final AudioItem item;

        TrackInfoCallback(final Audioplayer_1613965093_4c024aa190 owner,
                          final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            Audioplayer_1613965093_4c024aa190.postTrackInfo(owner, item, trackInfo);
        }

        @Override
        public final void onStatus(final String diag, final int statusCode) {
            // Only -3 and -1 store the diagnostic text. All other status codes are ignored.
            if ((statusCode == -3) || (statusCode == -1)) {
                owner.lastDiagnostic = diag;
            }
        }
    }

    /**
     * Fills the owner's info fields from tag data and shows dialog 2 in place of dialog 3.
     */
    static final class ShowTagInfo implements TagInfoListener {

        final Audioplayer_1613965093_4c024aa190 owner;

        final AudioItem item;

        ShowTagInfo(final Audioplayer_1613965093_4c024aa190 owner,
                    final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTagInfo(final TagInfo tagInfoData) {
            owner.removeDialog(3);

            Audioplayer_1613965093_4c024aa190.clearDiagnostic(owner);

            // The title always comes from the item, never from the tags.
            owner.infoTitle = item.title;
            // Without tag data, the tag fields are blanked rather than keeping values from an
            // earlier item.
            if (tagInfoData != null) {
                owner.infoArtist = tagInfoData.artist;
                owner.infoAlbum = tagInfoData.album;
                owner.infoGenre = tagInfoData.genre;
            } else {
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoGenre = "";
            }
            // Neither branch supplies a comment, so it is always cleared.
            owner.infoComment = "";
            owner.infoLocation = item.location;

            // infoText must be rebuilt before dialog 2 is shown, since onCreateDialog reads it
            // then.
            Audioplayer_1613965093_4c024aa190.updateInfoText(owner);

            owner.infoShown = true;

            Audioplayer_1613965093_4c024aa190.removeInfoDialog(owner);

            // With dialog 2 removed just above, this call builds it fresh through onCreateDialog.
            owner.showDialog(2);
        }
    }

    /**
     * Shows dialog 2 with only the item's title and location, with every tag field blank. Unlike
     * the tag listener, removeInfoDialog runs before the fields are set.
     */
    static final class ShowUntaggedInfo implements Runnable {

        final Audioplayer_1613965093_4c024aa190 owner;

        final AudioItem item;

        ShowUntaggedInfo(final Audioplayer_1613965093_4c024aa190 owner,
                         final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);

            Audioplayer_1613965093_4c024aa190.clearDiagnostic(owner);

            // Removing dialog 2 before the fields are set does no harm, because the dialog is only
            // built again at showDialog below.
            Audioplayer_1613965093_4c024aa190.removeInfoDialog(owner);

            owner.infoTitle = item.title;

            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
            owner.infoComment = "";
            owner.infoLocation = item.location;

            Audioplayer_1613965093_4c024aa190.updateInfoText(owner);

            owner.infoShown = true;
            owner.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and shows a long toast instead of the info dialog.
     */
    static final class ShowInfoError implements Runnable {

        final Audioplayer_1613965093_4c024aa190 owner;

        ShowInfoError(final Audioplayer_1613965093_4c024aa190 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);

            // Unlike the other handlers, this one leaves the info fields, infoText and
            // lastDiagnostic as they were, and any cached dialog 2 stays cached.
            Toast.makeText(owner, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
