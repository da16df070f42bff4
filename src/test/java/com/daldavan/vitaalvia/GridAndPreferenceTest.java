/*
 * Checks two layout behaviours under Robolectric at a 1080 by 1920 dp mdpi configuration: the span
 * count ColumnGridLayoutManager picks for a recycler 1500 px wide, with the adaptive-columns
 * preference on and off, and how CustomCheckboxPreference binds its title. The span helper writes
 * the preference before the first layout. It then lays the recycler out, detaches it and
 * reattaches it at the same size, and checks that the count holds across both passes.
 */
package com.daldavan.vitaalvia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class GridAndPreferenceTest {

    /**
     * Returns the span count chosen for a recycler laid out at exactly 1500 by 400 px. The 3 given
     * to the constructor is the count expected when adapting is off.
     */
    private int spanCountInRecyclerOf1500px(boolean adaptive) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // commit() writes synchronously, so the manager already sees the value when it first
        // measures.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(DisplayUtils.PREF_ADAPTIVE_COLUMNS, adaptive).commit();
        FrameLayout parent = new FrameLayout(activity);
        RecyclerView recycler = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recycler.setLayoutManager(manager);
        parent.addView(recycler, new FrameLayout.LayoutParams(1500, 400));
        activity.setContentView(parent);
        // Runs the pending layout pass. Without it the recycler width would still be 0, and the
        // width check below would fail.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, recycler.getWidth());
        int spanCount = manager.getSpanCount();
        // Re-adding the same recycler at the same size must leave the count unchanged, so a second
        // layout pass cannot drift to another value.
        parent.removeView(recycler);
        parent.addView(recycler, new FrameLayout.LayoutParams(1500, 400));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(spanCount, manager.getSpanCount());
        return spanCount;
    }

    @Test
    public void gridAdaptsItsSpanCountToTheRecyclerWidthUnlessTurnedOff() {
        // With adapting on, 1500 px yields 4 columns. With it off, the count stays at the 3 passed
        // to the constructor.
        assertEquals(4, spanCountInRecyclerOf1500px(true));
        assertEquals(3, spanCountInRecyclerOf1500px(false));
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout item = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        // The title starts single-line, so the assertions below can only pass if binding changes
        // it.
        title.setSingleLine(true);
        item.addView(title);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need a second line on a narrow screen");

        // The holder wraps the bare layout, so the preference finds the title view by
        // android.R.id.title.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));

        assertFalse(title.isSingleLine());
        assertTrue(title.getMaxLines() > 1);
    }
}
