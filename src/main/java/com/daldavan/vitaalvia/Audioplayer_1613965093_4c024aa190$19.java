package com.daldavan.vitaalvia;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of the info dialog.
 */
final class Audioplayer_1613965093_4c024aa190$19 implements Runnable {

    final Audioplayer_1613965093_4c024aa190 owner;

    Audioplayer_1613965093_4c024aa190$19(final Audioplayer_1613965093_4c024aa190 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
