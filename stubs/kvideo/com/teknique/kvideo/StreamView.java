// Stand-in for the kvideo library's RTSP video view. It plays no video: it keeps the address it
// was opened on and draws a dark fill with that address, and hands its touches to the listener.
package com.teknique.kvideo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import java.io.IOException;

public class StreamView extends RelativeLayout {
	public int woverride;
	public int hoverride;

	private final StreamViewListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String url;
	private boolean inputEvents;
	private Point start;
	private long lastUp;
	private byte taps;

	public StreamView(Context context, StreamViewListener listener, KGLSetup setup) {
		super(context);
		this.listener = listener;
		setWillNotDraw(false);
		setBackgroundColor(Color.rgb(16, 16, 24));
		paint.setColor(Color.WHITE);
		paint.setTextSize(24);
	}

	public void open(String url) {
		this.url = url;
		invalidate();
		listener.StreamViewStarted(this);
	}

	/** The address this view was opened on, null once closed. */
	public String getUrl() {
		return url;
	}

	public void close() throws IOException {
		url = null;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void enableInputEvents(boolean enable) {
		inputEvents = enable;
	}

	/** Scales a point within size to a w x h video. */
	public Point translateScreenToVideo(Point point, Rect size, int w, int h) {
		return new Point((point.x - size.left) * w / size.width(), (point.y - size.top) * h / size.height());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (url != null) {
			canvas.drawText(url, 16, getHeight() / 2f, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!inputEvents) {
			return super.onTouchEvent(event);
		}
		Point point = new Point((int) event.getX(), (int) event.getY());
		Rect size = new Rect(0, 0, getWidth(), getHeight());
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			taps = (byte) (event.getEventTime() - lastUp <= ViewConfiguration.getDoubleTapTimeout() ? taps + 1 : 1);
			start = point;
			listener.StreamViewGotTouch(this, point, size, taps);
			break;
		case MotionEvent.ACTION_MOVE:
			listener.StreamViewGotTouchMove(this, start, point, size, taps);
			break;
		case MotionEvent.ACTION_UP:
			lastUp = event.getEventTime();
			listener.StreamViewGotTouchRelease(this, point, size, taps);
			break;
		case MotionEvent.ACTION_CANCEL:
			listener.StreamViewGotTouchCancel(this, point, size, taps);
			break;
		}
		return true;
	}
}
