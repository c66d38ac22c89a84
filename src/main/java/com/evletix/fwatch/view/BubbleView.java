/*
 * Redraws on every animation frame, working out each ring's phase from the time since
 * construction. It then draws the rings and, when coreRadius is set, a solid core. The setters
 * invalidate the view so the next frame uses the new sizes.
 */
package com.evletix.fwatch.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Radar "bubble" over the watch position: rings grow from the core radius to the maximum radius
 * and fade out, over and over.
 */
public class BubbleView extends View {

	private static final long PERIOD = 2000;
	private static final int RINGS = 3;
	private static final int COLOR = 0x00AAFF;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int maxWidth;
	private int coreRadius;
	private final long startTime = SystemClock.uptimeMillis();

	public BubbleView(Context context) {
		this(context, null);
	}

	public BubbleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.FILL);
	}

	/**
	 * 最大半径（像素）
	 */
	public void setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
		invalidate();
	}

	/**
	 * 中心实心圆半径（像素）
	 */
	public void setCoreRadius(int coreRadius) {
		this.coreRadius = coreRadius;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With no maximum set, half the shorter side is used, so a 200x100 view gives 50.
		int max = maxWidth > 0 ? maxWidth : Math.min(getWidth(), getHeight()) / 2;
		if (max <= 0) {
			// Before layout the size is zero. Returning here also skips scheduling the next frame
			// until something invalidates the view again.
			return;
		}
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		long elapsed = SystemClock.uptimeMillis() - startTime;
		for (int i = 0; i < RINGS; i++) {
			// Rings are offset by thirds of the period: 0, 666 and 1333 ms after integer division.
			// At 1000 ms elapsed, the phases are therefore 0.5, 0.833 and 0.1665.
			float phase = ((elapsed + i * PERIOD / RINGS) % PERIOD) / (float) PERIOD;
			float radius = coreRadius + (max - coreRadius) * phase;
			// Alpha falls from 0x66 at the core to 0 at the edge, so phase 0.5 gives 51.
			int alpha = (int) (0x66 * (1 - phase));
			paint.setColor((alpha << 24) | COLOR);
			canvas.drawCircle(cx, cy, radius, paint);
		}
		if (coreRadius > 0) {
			paint.setColor(0x99000000 | COLOR);
			canvas.drawCircle(cx, cy, coreRadius, paint);
		}
		// Requests the next frame, which keeps the rings moving as long as onDraw keeps running.
		postInvalidateOnAnimation();
	}
}
