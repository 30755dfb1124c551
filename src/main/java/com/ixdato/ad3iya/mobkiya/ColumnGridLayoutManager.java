/*
 * Grid layout manager that can raise the requested column count on a large screen. setSpanCount
 * stores the requested count in columns. On attach, and again after the first layout if the view's
 * width was still zero, computeSpanCount works out the span to apply. That span is set through the
 * superclass, so columns keeps the requested value.
 */
package com.ixdato.ad3iya.mobkiya;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{

	protected final class GlobalLayoutListener implements
			ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;

		public GlobalLayoutListener(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}

		@Override
		@SuppressWarnings("deprecation")
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		public final void onGlobalLayout()
		{
			final RecyclerView view = recyclerView;
			// The listener removes itself first so it runs only once, and platforms older than
			// Jelly Bean only have the deprecated removal method.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			else
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			int spanCount = computeSpanCount(columns);
			// super's setter, so columns keeps the requested count
			ColumnGridLayoutManager.super.setSpanCount(spanCount);
		}
	}

	/**
	 * Held weakly so the manager does not keep the RecyclerView alive; it holds null while
	 * detached.
	 */
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);
	protected int columns;

	public ColumnGridLayoutManager(Context context, int spanCount)
	{
		super(context, spanCount);
	}

	protected final int computeSpanCount(int itemsPerRow)
	{
		RecyclerView recyclerView = recyclerRef.get();
		if (recyclerView == null)
		{
			return itemsPerRow;
		}
		if (recyclerView.getWidth() == 0)
		{
			// not laid out yet: recompute once the layout pass has finished
			ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
            return itemsPerRow;
		}
		Context context = recyclerView.getContext();
		if (ScreenUtils.isLargeScreen(context))
		{
            int measuredWidth = recyclerView.getWidth();
            int width = ScreenUtils.getScreenWidth(context);
            // The target cell width is the screen width split by the requested count; the loop
            // tries itemsPerRow up to itemsPerRow + 8 columns and stops once the gap grows. For
            // example, requested 2, screen 1200 and view 2400 give a target of 600; 2 columns give
            // 1200 (gap 600), 3 give 800 (200), 4 give 600 (0) and 5 give 480 (120), so it stops
            // and returns 4.
            width /= itemsPerRow;
            int minDiff = Integer.MAX_VALUE;
            int previousDiff = Integer.MAX_VALUE;
            int columnCount = itemsPerRow;
            // pick the column count whose cell width is closest to the target width
            for (int i = 0; i < 9; i++)
            {
            	int colCount = itemsPerRow + i;
            	int cellWidth = measuredWidth / colCount;
            	int diff = Math.abs((cellWidth - width));
            	if (diff < minDiff)
            	{
            		columnCount = colCount;
            		minDiff = diff;
            	}
            	else
            	{
            		if (diff > previousDiff)
            		{
            			break;
            		}
            	}
            	previousDiff = diff;
            }
            return columnCount;
		}
		else
		{
            return itemsPerRow;
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView view)
	{
		super.onAttachedToWindow(view);
		recyclerRef = new WeakReference<RecyclerView>(view);
		int spanCount = computeSpanCount(columns);
		super.setSpanCount(spanCount);
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);
		// Cleared so that computeSpanCount falls back to the requested count until the manager is
		// attached again.
		recyclerRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);
		// The requested count that computeSpanCount starts from on attach or after layout.
		columns = spanCount;
	}

}
