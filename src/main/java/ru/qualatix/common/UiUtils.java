package ru.qualatix.common;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

public class UiUtils {

	/**
	 * True on API 11 or later with a large or xlarge screen, where the two-pane UI is used.
	 */
	public static boolean isHoneycombTablet(Context ctx) {
		int size = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
