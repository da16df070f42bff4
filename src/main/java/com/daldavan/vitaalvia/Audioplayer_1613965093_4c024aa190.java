package com.daldavan.vitaalvia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * The player activity. Launched with a track (the intent's data is its location, a file path or a
 * URL, and Intent.EXTRA_TITLE its title), it looks up the track's tags while dialog 3 shows and
 * then shows them in dialog 2.
 */
public class Audioplayer_1613965093_4c024aa190 extends Activity {

    String lastDiagnostic;

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    boolean infoShown;

    private String infoText;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Uri data = getIntent().getData();
        if (data == null) {
            return;
        }
        final String title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
        final AudioItem item = new AudioItem(title != null ? title : data.getLastPathSegment(),
                data.toString());
        showDialog(3);
        TrackInfoFetcher.fetch(item, new Audioplayer_1613965093_4c024aa190$16(this, item));
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2:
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
     * Hands a lookup's result over to the main thread: tags to $17, a track with nothing to look
     * up or no tags to $18, a failed lookup (null) to $19.
     */
    static void access$3300(final Audioplayer_1613965093_4c024aa190 owner, final AudioItem item,
                            final TrackInfo info) {
        owner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (info == null) {
                    new Audioplayer_1613965093_4c024aa190$19(owner).run();
                } else if (info.tags != null) {
                    new Audioplayer_1613965093_4c024aa190$17(owner, item).onTagInfo(info.tags);
                } else {
                    new Audioplayer_1613965093_4c024aa190$18(owner, item).run();
                }
            }
        });
    }

    /**
     * Puts the info fields into the text dialog 2 shows, a missing value as blank.
     */
    static void access$5100(final Audioplayer_1613965093_4c024aa190 owner) {
        final String[] values = {owner.infoTitle, owner.infoArtist, owner.infoAlbum,
                owner.infoGenre, owner.infoComment, owner.infoLocation};
        for (int i = 0; i < values.length; i++) {
            if (values[i] == null) {
                values[i] = "";
            }
        }
        owner.infoText = owner.getString(R.string.track_info_text, (Object[]) values);
    }

    /**
     * A lookup that came back with info leaves no diagnostic behind.
     */
    static void access$5300(final Audioplayer_1613965093_4c024aa190 owner) {
        owner.lastDiagnostic = null;
    }

    /**
     * Forgets an info dialog made earlier, so that dialog 2 is built anew with the new fields.
     */
    static void access$5500(final Audioplayer_1613965093_4c024aa190 owner) {
        owner.removeDialog(2);
    }
}
