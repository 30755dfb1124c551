/*
 * Checks the span count of ColumnGridLayoutManager inside a Robolectric activity. On a large
 * screen the requested 3 becomes 5, and on a normal screen it stays 3. The count also comes out 5
 * when the manager is set before layout and when the view is detached and then reattached.
 */
package com.ixdato.ad3iya.mobkiya;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest
{
	/**
	 * A 2000 px wide RecyclerView in an activity's window, laid out before the manager is set when
	 * laidOut is true.
	 */
	private static ColumnGridLayoutManager attach(boolean laidOut)
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView recyclerView = new RecyclerView(activity);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
		if (!laidOut)
			recyclerView.setLayoutManager(manager);
		// The view's width is fixed at 2000 px by its layout params, and its height fills the
		// window.
		activity.setContentView(recyclerView, new FrameLayout.LayoutParams(2000, ViewGroup.LayoutParams.MATCH_PARENT));
		// No layout has run yet, so the requested count of 3 still holds.
		if (!laidOut)
			assertEquals(3, manager.getSpanCount());
		// Idling the main looper runs the pending layout pass.
		shadowOf(Looper.getMainLooper()).idle();
		if (laidOut)
			recyclerView.setLayoutManager(manager);
		return manager;
	}

	@Test
	@Config(qualifiers = "w1200dp-h800dp-large-mdpi")
	public void largeScreenTakesTheColumnCountNearestTheRequestedCellWidth()
	{
		assertEquals(5, attach(true).getSpanCount());
	}

	@Test
	@Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
	public void normalScreenKeepsTheRequestedCount()
	{
		assertEquals(3, attach(true).getSpanCount());
	}

	@Test
	@Config(qualifiers = "w1200dp-h800dp-large-mdpi")
	public void countIsWorkedOutOnceTheViewHasBeenLaidOutAndAgainOnReattach()
	{
		ColumnGridLayoutManager manager = attach(false);
		assertEquals(5, manager.getSpanCount());

		RecyclerView recyclerView = manager.recyclerRef.get();
		ViewGroup parent = (ViewGroup) recyclerView.getParent();
		// Removing and re-adding the view detaches and reattaches it, and the count must come out
		// 5 again.
		parent.removeView(recyclerView);
		parent.addView(recyclerView);
		assertEquals(5, manager.getSpanCount());
	}
}
