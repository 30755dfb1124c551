/*
 * Static helpers that read the current resources' configuration and display metrics; the private
 * constructor stops the class from being instantiated.
 */
package com.ixdato.ad3iya.mobkiya;

import android.content.Context;
import android.content.res.Configuration;

public final class ScreenUtils
{
	private ScreenUtils()
	{
	}

	/**
	 * True for a screen layout size of large or more.
	 */
	static boolean isLargeScreen(Context context)
	{
		// The mask keeps only the size bits, and those constants rise from small to xlarge, so
		// xlarge passes too.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The screen's width in pixels.
	 */
	static int getScreenWidth(Context context)
	{
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
