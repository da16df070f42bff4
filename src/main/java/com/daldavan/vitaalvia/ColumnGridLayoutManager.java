/*
 * A GridLayoutManager that, once attached to a RecyclerView, may raise the span count so that
 * items come close to the width they would have across the full screen at the suggested count. The
 * count given from outside is kept in spanCount as the suggestion, and computeSpanCount derives
 * the count actually applied. When the view has no width yet, the computation is repeated after
 * its next layout by a one-shot listener.
 */
package com.daldavan.vitaalvia;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * Holds the suggested count, not the applied one.
	 */
	protected int spanCount;

	/**
	 * A weak reference, so the manager does not keep a detached view alive; it is cleared on
	 * detach.
	 */
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference(null);

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	/**
	 * Removes itself on the first callback, so it runs once; the removal method changed name at
	 * Jelly Bean.
	 */
	protected final class SpanAdjustListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanAdjustListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@Override public final void onGlobalLayout() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			// Goes straight to the superclass, so spanCount keeps the suggested value.
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
		}
	}

	protected final int computeSpanCount(int suggestedSpanCount) {

		// Check for resolved recycler (weak ref).
		RecyclerView adjustRecycler = recyclerRef.get();
		if (adjustRecycler==null) return suggestedSpanCount;

		// Not laid out yet, so recompute the span count after the next layout pass.
		if (adjustRecycler.getWidth()==0) {
			adjustRecycler.getViewTreeObserver().addOnGlobalLayoutListener(new SpanAdjustListener(adjustRecycler));
			return suggestedSpanCount;
		}

		Context context = adjustRecycler.getContext();
		// The ideal width is screen width divided by the suggested count. Counts from the
		// suggested count up to eight more are tried, and the search stops once the difference
		// grows. For example, with a 1080 screen, a suggested count of 2 (ideal 540) and a
		// 2160-wide view, the trials give 1080, 720, 540 and 432, so it picks 4. On an equal
		// difference it keeps the smaller count, and it never goes below the suggestion.
		if (DisplayUtils.useAdaptiveColumns(context)) {

			int recyclerWidth = adjustRecycler.getWidth();
			int screenWidth = DisplayUtils.getScreenWidth(context);
			int idealItemWidth = screenWidth  / suggestedSpanCount;
			int leastDelta = Integer.MAX_VALUE;
			int spanCount = suggestedSpanCount;
			int delta = Integer.MAX_VALUE;

			// Try up to nine span counts, starting at the suggested one.
			final int spanCountsToTry = 9;
			for (int i=0; i<spanCountsToTry; i++) {
				int candidateSpanCount = suggestedSpanCount + i;
				int estimate = recyclerWidth / candidateSpanCount;
				delta = Math.abs(estimate - idealItemWidth);
				if (delta < leastDelta) {
					leastDelta = delta;
					spanCount = candidateSpanCount;
				} else if (delta > leastDelta) {
					break;
				}
			}
			return spanCount;
		} else {
			return suggestedSpanCount;
		}
	}

	@Override public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		// The reference must be set before computing, or computeSpanCount returns the suggestion
		// unchanged.
		recyclerRef = new WeakReference(recyclerView);
		super.setSpanCount(computeSpanCount(spanCount));
	}

	@Override public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		// After detach, computeSpanCount returns the suggested count until the next attach.
		recyclerRef = new WeakReference(null);
	}

	/**
	 * Keeps the field in step with every count set from outside, so each computation starts from
	 * the suggested count; adjusted counts go to the superclass directly.
	 */
	@Override public void setSpanCount(int suggestedSpanCount) {
		super.setSpanCount(suggestedSpanCount);
		this.spanCount = suggestedSpanCount;
	}
}
