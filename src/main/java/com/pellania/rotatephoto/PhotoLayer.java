/*
 * Draws one bitmap region into a destination rectangle with a filtering paint, optionally crossed
 * out by a red diagonal line. Alpha switches between opaque and translucent. shift and unshift
 * move the rectangle diagonally by offsetStep, at most once in each direction.
 */
package com.pellania.rotatephoto;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class PhotoLayer {

	public boolean showCross = false;
	public int id = 0;
	private boolean offsetApplied = false;
	public boolean animating = false;
	/**
	 * Pixels moved on each axis by shift, shared by every layer.
	 */
	public static int offsetStep = 5;

	Bitmap bitmap;
	Rect dstRect, srcRect, tempRect;
	Paint paint;

	public PhotoLayer(Bitmap bitmap, Rect dstRect, Rect srcRect, int id) {
		this.bitmap = bitmap;
		this.dstRect = new Rect();
		this.srcRect = new Rect();
		this.id = id;
		this.tempRect = new Rect();
		// Both rectangles are copied, so later changes by the caller do not move the layer.
		this.dstRect.set(dstRect);
		this.srcRect.set(srcRect);

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
	}

	public void draw(Canvas canvas) {
		canvas.drawBitmap(bitmap, srcRect, dstRect, paint);

		if (showCross) {
			float crossLen = 0.28f;
			// The line runs from upper right to lower left, each end 28% of the size from the
			// centre. A 100x100 rect at the origin gives (78,22) to (22,78).
			int boundX1 = dstRect.centerX() + (int) (dstRect.width() * crossLen);
			int boundY1 = dstRect.centerY() - (int) (dstRect.height() * crossLen);
			int boundX2 = dstRect.centerX() - (int) (dstRect.width() * crossLen);
			int boundY2 = dstRect.centerY() + (int) (dstRect.height() * crossLen);
			// setColor resets the alpha to red's 255, so the current alpha is put back after it.
			int alpha = paint.getAlpha();
			paint.setColor(Color.RED);
			paint.setAlpha(alpha);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(2);
			canvas.drawLine(boundX1, boundY1, boundX2, boundY2, paint);
		}
	}
	
	public boolean isFullyVisible() {
		return paint.getAlpha() == 255 && !animating;
	}

	public void shift() {
		// The flag makes repeated shifts, or repeated unshifts, do nothing.
		if (offsetApplied) return;
		offsetApplied = true;
		dstRect.offset(offsetStep, offsetStep);
	}

	public void unshift() {
		if (!offsetApplied) return;
		offsetApplied = false;
		dstRect.offset(-offsetStep, -offsetStep);
	}

	public boolean isShifted() {
		return offsetApplied;
	}
	
	public void setOpaque() {
		paint.setAlpha(255);
	}
	
	public void setTranslucent() {
		// 64 out of 255 is about a quarter of full opacity.
		paint.setAlpha(64);
	}
}
