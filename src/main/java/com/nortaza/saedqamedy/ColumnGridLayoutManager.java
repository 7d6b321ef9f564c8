package com.nortaza.saedqamedy;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that, when DisplayHelper allows it, raises the span count so columns stay
 * close to the reference column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak so a detached RecyclerView is not kept alive; it is cleared on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * Mirrors the last value given to setSpanCount.
     */
    protected int spanCount;
    /**
     * The column count given to the constructor and the starting point for each recalculation.
     */
    private final int initialSpanCount;

    /**
     * Constructor that sets the initial number of columns.
     * @param context Context for creation.
     * @param initialSpanCount Initial number of columns.
     */
    public ColumnGridLayoutManager(Context context, int initialSpanCount) {
        super(context, initialSpanCount);
        this.initialSpanCount = initialSpanCount;
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Returns the input unchanged with no attached view, zero width, or adaptation off. Otherwise
     * the result is between the input and the input plus 8. An input of 0 divides by zero.
     */
    protected final int computeSpanCount(int baseSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return baseSpanCount;
        }
        if (recyclerView.getWidth() == 0) {
            //The recycler view has not been measured yet so it has 0 width.
            // Postpone calculation til after layout
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
            return baseSpanCount;
        }
        Context recyclerViewContext = recyclerView.getContext();
        if (DisplayHelper.shouldAdaptColumns(recyclerViewContext)) {
            int recyclerWidth = recyclerView.getWidth();
            int extraColumns = 0;
            // Example: reference 1200 and input 3 give a unit of 400. A width of 1800 gives deltas
            // 200, 50, 40, 100 for 3 to 6 columns, so 5 is chosen.
            int unitWidth = DisplayHelper.getReferenceWidth(recyclerViewContext) / baseSpanCount;
            int targetSpanCount = baseSpanCount;
            int minDelta = Integer.MAX_VALUE;
            int prevDelta = Integer.MAX_VALUE;
            // Try up to 9 more columns and keep the count whose column width is closest to the reference width
            while (extraColumns < 9) {
                int candidate = baseSpanCount + extraColumns;
                int delta = Math.abs((recyclerWidth / candidate) - unitWidth);
                if (delta < minDelta) {
                    targetSpanCount = candidate;
                    minDelta = delta;
                } else if (delta > prevDelta) {
                    return targetSpanCount;
                }
                extraColumns++;
                prevDelta = delta;
            }
            return targetSpanCount;
        }
        return baseSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(initialSpanCount));
    }

    /**
     * When the recycler view has been detached from the window the weak reference must be released
     * @param view The RecyclerView hosting this LayoutManager.
     * @param recycler The recycler to use for detaching views.
     */
    @Override
    public void onDetachedFromWindow(RecyclerView view, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spancount){
        super.setSpanCount(spancount);
        this.spanCount = spancount;
    }

    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView view) {
            recyclerView = view;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            final ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            // The listener is removed first so it runs only once; removeGlobalOnLayoutListener is
            // the name below API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                observer.removeGlobalOnLayoutListener(this);
            } else {
                observer.removeOnGlobalLayoutListener(this);
            }
            // Assumes the view's layout manager is a GridLayoutManager; any other type throws
            // ClassCastException.
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(initialSpanCount));
        }
    }
}
