package com.teldano;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that adapts its span count to the width
 * of the attached RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	/**
	 * Recomputes the span count once the RecyclerView has a measured width.
	 */
	protected final class SpanCountListener implements
			ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public SpanCountListener(RecyclerView recyclerView) {

			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {

			// Removes itself first, so it runs only once. If the width is still 0,
			// computeSpanCount registers a new listener.
			View target = this.recyclerView;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				target.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				// JellyBean
				target.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			/*
			 * Now that the layout has ended, we have a measured
			 * width, so we can compute the span count.
			 */
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));

		}



	}

	/**
	 * A weak reference, so the layout manager does not keep a detached RecyclerView alive.
	 */
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(
			null);

	/**
	 * Set through the setSpanCount override, which GridLayoutManager's constructor calls. Having
	 * no initializer, the field keeps that value.
	 */
	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int spanCount) {

		super(context, spanCount);
	}

	/**
	 * Computes the number of columns per row for the attached RecyclerView.
	 */
	protected final int computeSpanCount(int columnsPerRow) {

		RecyclerView recyclerView = recyclerRef.get();
		if (recyclerView == null) {
			return columnsPerRow;
		} else if (recyclerView.getWidth() == 0) {
			// Not laid out yet; try again after the next layout pass
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
					new SpanCountListener(recyclerView));
			return columnsPerRow;
		} else {
			Context context = recyclerView.getContext();
				if (ScreenUtils.usesColumnLayout(context)) {

				int rowWidth = recyclerView.getWidth();
				// The nominal width of a cell
				int nominalCellWidth = ScreenUtils.getNominalWidth(context)
						/ columnsPerRow;

				/*
				 * Try column counts starting at the requested one and pick
				 * the one whose cell width comes closest to the nominal cell
				 * width. Stop as soon as the deviation grows again.
				 */
				final int maxCheckAhead = 9;

				int bestCasePerRow = columnsPerRow;

				int bestCaseDeviance = Integer.MAX_VALUE;
				int previousDeviance = Integer.MAX_VALUE;

				// At most 9 counts are tried. For example, with nominal width 1200, 4 columns and
				// row width 1800: 450, 360, 300 and 257 give deviations 150, 60, 0 and 43, so 6 is
				// returned.
				for (int offset = 0; offset < maxCheckAhead; offset++) {
					int columnsToTest = columnsPerRow + offset;
					int cellWidthToTest = rowWidth / columnsToTest;
					int deviance = Math.abs(cellWidthToTest
							- nominalCellWidth);
					if (deviance < bestCaseDeviance) {
						bestCasePerRow = columnsToTest;
						bestCaseDeviance = deviance;
					} else if (deviance > previousDeviance) {
						return bestCasePerRow; // Already getting worse
					}
					previousDeviance = deviance;
				}

				return bestCasePerRow;
			} else {

				return columnsPerRow;
			}

		}

	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {

		super.onAttachedToWindow(view);
		// On attach, the span count is recomputed from the last requested count.
		recyclerRef = new WeakReference<RecyclerView>(view);
		super.setSpanCount(computeSpanCount(spanCount));

	}

	@Override
	public void onDetachedFromWindow(RecyclerView view,
			RecyclerView.Recycler recycler) {

		super.onDetachedFromWindow(view, recycler);
		recyclerRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {

		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

}
