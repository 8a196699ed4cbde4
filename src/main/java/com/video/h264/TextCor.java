/*
 * Draws its own text so it can move it left one pixel per frame once startScroll is called. init
 * must run first; until then the view draws as a plain TextView.
 */
package com.video.h264;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.TextView;

public class TextCor extends TextView {
	private Paint paint = null;
	private String text = "";
	private float textLength = 0f;
	private float viewWidth = 0f;
	private float x = 0f;
	private float y = 0f;
	private boolean isStarting = false;

	public TextCor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(WindowManager windowManager) {
		paint = getPaint();
		text = getText().toString();
		textLength = paint.measureText(text);
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		viewWidth = metrics.widthPixels;
		x = getPaddingLeft();
		// The baseline is placed so the top of the text sits at the top padding, because ascent is
		// negative.
		y = getPaddingTop() - paint.ascent();
	}

	public void startScroll() {
		isStarting = true;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (paint == null) {
			super.onDraw(canvas);
			return;
		}
		paint.setColor(getCurrentTextColor());
		canvas.drawText(text, x, y, paint);
		if (!isStarting)
			return;
		x -= 1f;
		// Once the text has fully passed the left edge, it restarts at the right edge, using the
		// screen width read in init.
		if (x < -textLength)
			x = viewWidth;
		invalidate();
	}
}
