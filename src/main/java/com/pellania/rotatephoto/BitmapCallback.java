package com.pellania.rotatephoto;

import android.graphics.Bitmap;

/**
 * Receives a decoded image on the UI thread; bitmap is null when the decode failed.
 */
public interface BitmapCallback {
    void onBitmapReady(Bitmap bitmap, String mimeType);
}
