/*
 * Draws a loading bar as a coloured rectangle over a TextView, as wide as the progress percentage
 * of the view's width. A Handler runnable raises the progress field one step at a time until
 * setProgress stores it, and each change redraws through invalidate.
 */
package com.ximalaya.ting.android.opensdk.auth.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

public class LoadingBar extends TextView {

	private static final int DEFAULT_COLOR = 0xfff86442;
	private static final int MAX_PROGRESS = 100;
	private Paint paint;
	private int color;
	private int progress;

	private Handler handler;
	/**
	 * Raises the field before calling setProgress, because setProgress only stores values of 7 or
	 * more; below 7 it only schedules the next tick.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			progress = progress + 1;
			setProgress(progress);
		}
	};

	public LoadingBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public LoadingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LoadingBar(Context context) {
		super(context);
		init();
	}

	private void init() {
		handler = new Handler();
		paint = new Paint();
		resetColor();
	}

	private void resetColor() {
		color = DEFAULT_COLOR;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setColor(color);
		canvas.drawRect(getRect(), paint);
	}

	private Rect getRect() {
		int left = getLeft();
		int top = getTop();
		// Integer maths truncates: a 250 px view at progress 7 gives 250*7/100 = 17 px.
		int right = getLeft() + ((getRight() - getLeft()) * this.progress / MAX_PROGRESS);
		int bottom = getBottom();
		// Canvas coordinates are local to the view, so the rectangle starts at 0,0.
		return new Rect(0, 0, right - left, bottom - top);
	}

	// Keeps stepping the progress every 70 ms until it reaches 7, then stops.
	public final void setProgress(int progress) {
		if (progress < 7) {
			handler.postDelayed(progressRunnable, 70);
		} else {
			// Drops pending ticks so the bar holds the stored value; setProgress(100) fills the
			// full width.
			handler.removeCallbacks(progressRunnable);
			this.progress = progress;
		}
		invalidate();
	}

}
