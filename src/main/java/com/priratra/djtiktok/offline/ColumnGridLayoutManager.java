/*
 * A grid layout manager that, once its RecyclerView has a width, picks a column count whose
 * columns come closest to the width you get by splitting the screen into the constructor's count.
 * If the view has not been laid out yet, a one-shot global layout listener recomputes the count
 * after layout. The RecyclerView is held through a weak reference that is set on attach and
 * cleared on detach, so computeSpanCount falls back to the default when no view is attached.
 */
package com.priratra.djtiktok.offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    protected int spanCount;

    // the count given to the constructor, which adaptation always starts from
    protected final int defaultSpanCount;

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it fires once, using the pre-API-16 method name
            // on older devices.
            View view = recyclerView;
            if (Build.VERSION.SDK_INT < 16) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(defaultSpanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        defaultSpanCount = spanCount;
    }

    /**
     * Example: screen 1080 and default 3 give a target of 360; a view 1800 wide yields differences
     * 240, 90, 0 for 3, 4, 5 columns, then 60 for 6, which is worse than the previous one, so 5 is
     * chosen. The count never drops below the default and tries at most nine values.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return defaultSpanCount;
        }
        if (recyclerView.getWidth() == 0) {
            // Width 0 means not yet laid out; the listener repeats this calculation after layout.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return defaultSpanCount;
        }
        Context context = recyclerView.getContext();
        if (ScreenUtils.useAdaptiveColumns(context)) {
            // pick the span count whose column width is closest to the default column width
            int width = recyclerView.getWidth();
            int targetColumnWidth = ScreenUtils.getScreenWidth(context) / defaultSpanCount;
            int spanCount = defaultSpanCount;
            int bestDifference = Integer.MAX_VALUE;
            int previousDifference = Integer.MAX_VALUE;
            int step = 0;
            while (step < 9) {
                int columns = defaultSpanCount + step;
                int abs = Math.abs((width / columns) - targetColumnWidth);
                if (abs < bestDifference) {
                    spanCount = columns;
                    bestDifference = abs;
                } else if (abs > previousDifference) {
                    break;
                }
                step++;
                previousDifference = abs;
            }
            return spanCount;
        }
        recyclerView.getWidth();
        return defaultSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // Starts from the constructor's count, so attaching again does not adapt an adapted count.
        setSpanCount(computeSpanCount(defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int count) {
        super.setSpanCount(count);
        // Keeps a copy of the last count applied, including the adapted ones.
        spanCount = count;
    }
}
