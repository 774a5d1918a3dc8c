// Stand-in for the kvideo library's StreamView callbacks, as ViewFinderActivity implements them.
package com.teknique.kvideo;

import android.graphics.Point;
import android.graphics.Rect;

public interface StreamViewListener {
	void StreamViewResized(StreamView sv, Rect newrect);
	void StreamViewStarted(StreamView sv);
	void StreamViewStopped(StreamView sv);
	void StreamViewFailed(StreamView sv);
	void StreamViewGotTouch(StreamView sv, Point point, Rect size, Byte taps);
	void StreamViewGotTouchMove(StreamView sv, Point start, Point end, Rect size, Byte taps);
	void StreamViewGotTouchRelease(StreamView sv, Point point, Rect size, Byte taps);
	void StreamViewGotTouchCancel(StreamView sv, Point point, Rect size, Byte taps);
}
