/*
 * show starts the player activity with an ACTION_VIEW intent for the location. It then polls until
 * the activity reports its info shown or a new toast appears, and returns text for whichever
 * happened. TrackInfoDialogTest calls show directly, and print uses it for a single run.
 */
package com.daldavan.vitaalvia;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Launches the player for -Dtrack (a file path or URL) and prints what the screen then shows:
 * dialog 2's title and fields, or the toast. Its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowTrackInfo {

    static String show(String location, String title) throws InterruptedException {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(location));
        if (title != null) intent.putExtra(Intent.EXTRA_TITLE, title);
        // Toasts are counted before launch, so only a toast shown during this run counts.
        int toasts = ShadowToast.shownToastCount();
        Audioplayer_1613965093_4c024aa190 activity = Robolectric
                .buildActivity(Audioplayer_1613965093_4c024aa190.class, intent).setup().get();
        // Polls up to 500 times at 10 ms each, about 5 seconds in all, idling the main looper each
        // time so that results posted back from other threads get handled.
        for (int i = 0; i < 500 && !activity.infoShown
                && ShadowToast.shownToastCount() == toasts; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Calling equals on the constant returns false instead of throwing when no dialog was
        // shown and the id is null.
        if (Integer.valueOf(2).equals(shadowOf(activity).getLastShownDialogId())) {
            ShadowAlertDialog shown = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
            // The title line plus the message is the whole text the dialog tests compare.
            return shown.getTitle() + "\n" + shown.getMessage();
        }
        return ShadowToast.shownToastCount() > toasts
                ? "Toast: " + ShadowToast.getTextOfLatestToast() : "Nothing shown";
    }

    @Test
    public void print() throws InterruptedException {
        System.out.println(show(System.getProperty("track"), null));
    }
}
