package com.pellania.framework.impl;

import android.graphics.Bitmap;

/**
 * A decoded bitmap with the image format it came from; format holds the decoder's mime type, or
 * is empty for the app's own art.
 */
public class AndroidPixmap {
    Bitmap bitmap;
    public String format;

    public AndroidPixmap(Bitmap bitmap, Bitmap.Config config, boolean atlas) {
        this(bitmap, config, "", atlas);
    }

    public AndroidPixmap(Bitmap bitmap, Bitmap.Config config, String mimeType, boolean atlas) {
        this.bitmap = bitmap;
        // A missing mime type reads as "null", which RotatePhotoScreen saves as JPEG.
        this.format = String.valueOf(mimeType);
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void dispose() {
        bitmap.recycle();
    }
}
