/*
 * Robolectric tests that attach a RecyclerView to an activity window, lay it out at 1080 x 1920 px
 * and check the span count a ColumnGridLayoutManager with a default of 3 settles on. The expected
 * count is 5 for the 1920 px wide list, 3 when adaptive_columns is false, and 3 until the first
 * layout. One test checks that CustomCheckboxPreference lets its title wrap.
 */
package com.priratra.djtiktok.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A 1080 x 1920 px portrait screen, as in ColumnGridLayoutManager's own example. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ColumnGridLayoutManagerTest {
    private Activity activity;
    private FrameLayout root;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so views added to root are
        // attached to its window.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    // a list 1920 px wide in the activity's window
    private RecyclerView addList() {
        RecyclerView list = new RecyclerView(activity);
        // The fixed 1920 px width is wider than the 1080 px root, but FrameLayout measures a child
        // that has an exact size at that size, so the list ends up 1920 px wide.
        root.addView(list, new FrameLayout.LayoutParams(1920, ViewGroup.LayoutParams.MATCH_PARENT));
        return list;
    }

    private void layout() {
        root.requestLayout();
        // Idling the main looper runs tasks posted during attach before the explicit measure and
        // layout below.
        shadowOf(Looper.getMainLooper()).idle();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // No real frame is drawn, so this dispatch is what fires any global-layout listeners on
        // the tree.
        root.getViewTreeObserver().dispatchOnGlobalLayout();
    }

    @Test
    public void wideListGetsMoreColumns() {
        RecyclerView list = addList();
        layout();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        list.setLayoutManager(manager);

        // The list was laid out before the manager was set, so its width is already known and the
        // count is 5 at once, not the default 3.
        assertEquals(5, manager.getSpanCount());

        // attached again, it adapts from the default count once more
        root.removeView(list);
        root.addView(list);
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    public void adaptiveColumnsOffKeepsTheDefault() {
        // commit() writes synchronously, so the value is stored before the manager is created.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("adaptive_columns", false).commit();
        RecyclerView list = addList();
        layout();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        list.setLayoutManager(manager);

        assertEquals(3, manager.getSpanCount());
    }

    @Test
    public void zeroWidthWaitsForTheFirstLayoutThenAdaptsOnce() {
        RecyclerView list = addList();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        list.setLayoutManager(manager);
        // No layout pass has run yet, so the list's width is still zero and the default 3 stays.
        assertEquals(3, manager.getSpanCount());

        layout();
        assertEquals(5, manager.getSpanCount());
        layout();
        // A second layout at the same width leaves the count at 5.
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A long title that wraps");
        View view = LayoutInflater.from(activity)
                .inflate(android.support.v7.preference.R.layout.preference, root, false);
        ((TextView) view.findViewById(android.R.id.title)).setSingleLine(true);
        preference.onBindViewHolder(android.support.v7.preference.PreferenceViewHolder.createInstanceForTests(view));

        assertFalse(((TextView) view.findViewById(android.R.id.title)).isSingleLine());
    }
}
