// Stand-in for the kvideo library's KUtils: only what this app calls.
package com.teknique.kvideo;

import android.content.Context;
import android.content.res.Configuration;

public class KUtils {
	/** True when the screen's size class is large or xlarge. */
	public static boolean hasLargeDisplay(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
