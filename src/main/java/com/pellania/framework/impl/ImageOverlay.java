/*
 * Draws the crop overlay: a frame around boundsRect, a gray dim outside it whose opacity changes
 * with elapsed time, optional edge handles, and a focus crosshair with a circle, an angle label
 * and a handle icon. It also decodes asset images into AndroidPixmap, draws into a bitmap it wraps
 * with its own canvas, and cuts a rotated box out of a bitmap. A single Paint is shared by every
 * method, and each method sets only the attributes it needs, so style, stroke width and cap carry
 * over from one call to the next. setBitmap must come before fillBitmap or drawBitmapOnto.
 */
package com.pellania.framework.impl;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.pellania.rotatephoto.DensityUtil;
import com.pellania.rotatephoto.MainActivity;
import com.pellania.rotatephoto.SharedBitmaps;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class ImageOverlay {
    Paint paint;
    MainActivity activity;
    AssetManager assets;
    Bitmap bitmap;
    Canvas canvas;
    /**
     * Reused by every cropRotated call to hold the cut-out box.
     */
    Rect cropRect;
    /**
     * Reused by drawFocus as the target square of the handle icon.
     */
    Rect drawRect;

    /**
     * The crop frame in canvas coordinates; the dim covers everything outside it.
     */
    public RectF boundsRect;
    /**
     * Centre of the crosshair and circle, and the circle's radius in pixels.
     */
    public int focusX, focusY, focusRadius;
    /**
     * Centre of the handle icon; the icon's side is 40 dp converted to pixels.
     */
    public int centerX, centerY, handleSize;
    public int strokeColor = 0xFF222222;
    /**
     * Opacity of the dim, recalculated on every drawOverlay call.
     */
    public int alpha = 0xFF;
    /**
     * Seconds accumulated by drawOverlay; nothing in this class resets it.
     */
    public float phase = 0;
    public boolean fadingIn = true;
    public boolean showHandles = false;
    public Rect clipRect = null;
    /**
     * Alpha, out of 255, of the crosshair lines and circle.
     */
    public int crosshairAlpha = 128;
    public float textSize = 16f;
    public float strokeWidth = 1;

    public ImageOverlay(AssetManager assets, MainActivity activity) {
        this.assets = assets;
        this.activity = activity;

        paint = new Paint();
        cropRect = new Rect();
        drawRect = new Rect();
        boundsRect = new RectF();
        handleSize = (int) DensityUtil.dpToPx(activity, 40);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
    }

    public void drawOverlay(Canvas canvas, float deltaTime) {
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
        canvas.drawRect(boundsRect, paint);

        // Fading in: the dim stays at 0x80 until 1.5 s, then climbs by 1020 per second and is
        // capped at 0xFF; for example, phase 1.55 gives about 128 + 51 = 179. Fading out: the dim
        // starts at 0xFF, drops 1020 per second and never goes below 0x80; for example, phase 0.1
        // gives 153.
        phase += deltaTime;
        if (fadingIn) {
            if (phase > 3) {
                alpha = 0xFF;
            } else if (phase > 1.5f) {
                alpha = 0x80 + (int) ((phase - 1.5f) * 4.0f * 255);
                if (alpha > 0xFF) {
                    alpha = 0xFF;
                }
            } else {
                alpha = 0x80;
            }
        } else {
            alpha = 0xFF - (int) (phase * 4.0f * 255);
            if (alpha < 0x80) {
                alpha = 0x80;
            }
        }
        // The DIFFERENCE clip keeps the gray fill off the area inside boundsRect.
        canvas.clipRect(boundsRect, Region.Op.DIFFERENCE);
        canvas.drawARGB(alpha, 0x44, 0x44, 0x44);
        // REPLACE swaps the clip for clipRect, so the handles and later drawing are no longer
        // limited to the area outside the frame.
        canvas.clipRect(clipRect, Region.Op.REPLACE);

        // Draws square points at the midpoint of each edge, eight times the stroke width. The
        // paint keeps the wider stroke and square cap after this.
        if (showHandles) {
            canvas.drawRect(boundsRect, paint);
            paint.setStrokeWidth(strokeWidth * 8);
            paint.setStrokeCap(Paint.Cap.SQUARE);
            canvas.drawPoint(boundsRect.left, boundsRect.centerY(), paint);
            canvas.drawPoint(boundsRect.centerX(), boundsRect.top, paint);
            canvas.drawPoint(boundsRect.right, boundsRect.centerY(), paint);
            canvas.drawPoint(boundsRect.centerX(), boundsRect.bottom, paint);
        }
    }

    /**
     * The canvas writes into this bitmap, so it has to be mutable for Canvas to accept it.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        canvas = new Canvas(bitmap);
    }

    /**
     * Decodes an asset with the requested pixel config. A failed open or a null decode becomes a
     * RuntimeException. The stream is closed in every case, and a failure to close is only
     * printed. The pixmap records the decoded bitmap's actual config, which may differ from the
     * requested one.
     */
    public AndroidPixmap loadBitmap(String fileName, Bitmap.Config config, boolean atlas) {
        InputStream in = null;
        Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;

        try {
            in = assets.open(fileName);
            bitmap = BitmapFactory.decodeStream(in, null, options);
            if (bitmap == null)
                throw new RuntimeException("Couldn't load bitmap from asset '" + fileName + "'");
        } catch (IOException e) {
            throw new RuntimeException("Couldn't load bitmap from asset '" + fileName + "'");
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return new AndroidPixmap(bitmap, bitmap.getConfig(), atlas);
    }

    /**
     * When alpha is true, CLEAR mode wipes the bitmap to transparent and color has no effect;
     * otherwise color is drawn over the existing pixels.
     */
    public void fillBitmap(int color, boolean alpha) {
        if (alpha) {
            canvas.drawColor(color, PorterDuff.Mode.CLEAR);
        } else {
            canvas.drawColor(color);
        }
    }

    /**
     * Draws red arms 128 px each way from the focus point and a green circle, both at
     * crosshairAlpha. The label shows the angle to one decimal with a degree sign (12.345 becomes
     * "12.3°"). It is drawn in black, then in white offset by strokeWidth, so the black shows as a
     * shadow.
     */
    public void drawFocus(Canvas canvas, float angle) {
        paint.setColor(0xFFFF0000);
        paint.setAlpha(crosshairAlpha);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawLine(focusX - 128, focusY, focusX + 128, focusY, paint);
        canvas.drawLine(focusX, focusY - 128, focusX, focusY + 128, paint);

        paint.setColor(0xFF00FF00);
        paint.setAlpha(crosshairAlpha);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawCircle(focusX, focusY, focusRadius, paint);

        String text = String.format(Locale.US, "%.1f%c", angle, 0x00B0);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStyle(Paint.Style.FILL);
        // setColor also resets alpha to opaque, so the label ignores crosshairAlpha.
        paint.setColor(0xFF000000);
        paint.setTextSize(textSize);
        canvas.drawText(text, focusX, focusY, paint);
        paint.setColor(0xFFFFFFFF);
        canvas.drawText(text, focusX + strokeWidth, focusY + strokeWidth, paint);

        // The icon is scaled into a handleSize square centred on centerX, centerY, at full alpha.
        int halfSize = handleSize / 2;
        paint.setAlpha(0xFF);
        drawRect.set(centerX - halfSize, centerY - halfSize,
                centerX + halfSize, centerY + halfSize);
        canvas.drawBitmap(SharedBitmaps.handleIcon.getBitmap(), null, drawRect, paint);
    }

    /**
     * Draws the pixmap unscaled at the top-left of the bitmap given to setBitmap.
     */
    public void drawBitmapOnto(AndroidPixmap pixmap) {
        paint.setAlpha(0xFF);
        paint.setFilterBitmap(true);
        canvas.drawBitmap(pixmap.bitmap, 0, 0, paint);
    }

    /**
     * Draws the source rotated about center onto a bitmap that holds both the source and the box,
     * then cuts a horizontal by vertical box around the middle.
     */
    public Bitmap cropRotated(Bitmap bitmap, int horizontal, int vertical, Point center, float degrees) {
        // Shift that moves the chosen centre to the middle of the source.
        int offX = bitmap.getWidth() / 2 - center.x;
        int offY = bitmap.getHeight() / 2 - center.y;

        // Sizes of zero or less become 2, so each half-size below is at least 1.
        horizontal = horizontal <= 0 ? 2 : horizontal;
        vertical = vertical <= 0 ? 2 : vertical;
        // A turned box can be longer than the source along a side, e.g. after a quarter turn.
        Bitmap turned = Bitmap.createBitmap(Math.max(horizontal, bitmap.getWidth()),
                Math.max(vertical, bitmap.getHeight()), Bitmap.Config.ARGB_8888);
        // Worked example: a 100×60 source with centre (30,30) and a 80×120 box gives offX 20 and
        // offY 0, and turned is 100×120. Point (30,30) moves to (50,30), the rotation about
        // (50,30) leaves it there, and the final shift of (0,30) puts it at (50,60), the middle of
        // turned.
        Matrix matrix = new Matrix();
        matrix.preTranslate(offX, offY);
        matrix.postRotate(-degrees, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        matrix.postTranslate(turned.getWidth() / 2 - bitmap.getWidth() / 2,
                turned.getHeight() / 2 - bitmap.getHeight() / 2);
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        new Canvas(turned).drawBitmap(bitmap, matrix, paint);

        // Integer halves drop a pixel from odd sizes; for example, horizontal 81 gives a crop 80
        // wide. A size of 1 gives a half of 0 and a zero-width box, which the next step widens.
        int centeredX = turned.getWidth() / 2;
        int centeredY = turned.getHeight() / 2;
        int halfWidth = horizontal / 2;
        int halfHeight = vertical / 2;
        int left = Math.max(centeredX - halfWidth, 0);
        int top = Math.max(centeredY - halfHeight, 0);
        int right = Math.min(centeredX + halfWidth, turned.getWidth());
        int bottom = Math.min(centeredY + halfHeight, turned.getHeight());
        cropRect.set(left, top, right, bottom);
        // Keep the crop at least one pixel wide and high
        if (cropRect.width() == 0) {
            // Grows the box one pixel toward the left or top when there is room, and toward the
            // right or bottom otherwise.
            if (cropRect.left > 0) {
                cropRect.set(left - 1, top, right, bottom);
            } else {
                cropRect.set(left, top, right + 1, bottom);
            }
        }
        if (cropRect.height() == 0) {
            if (cropRect.top > 0) {
                cropRect.set(left, top - 1, right, bottom);
            } else {
                cropRect.set(left, top, right, bottom + 1);
            }
        }

        // Pixels the rotated image does not cover stay transparent.
        return Bitmap.createBitmap(turned, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
    }
}
