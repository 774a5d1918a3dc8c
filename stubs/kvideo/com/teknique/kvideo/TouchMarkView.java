// Stand-in for the kvideo library's touch mark: a small filled circle.
package com.teknique.kvideo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class TouchMarkView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TouchMarkView(Context context, int x, int y) {
		super(context);
		paint.setColor(Color.YELLOW);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
	}
}
