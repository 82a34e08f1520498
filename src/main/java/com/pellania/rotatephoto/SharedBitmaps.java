package com.pellania.rotatephoto;

import com.pellania.framework.impl.AndroidPixmap;

/**
 * Static slots shared across screens. They live as long as the process, not just one activity.
 */
public class SharedBitmaps {
	public static AndroidPixmap originalBitmap;
	public static AndroidPixmap rotatedBitmap;
	public static AndroidPixmap resultBitmap;
	public static AndroidPixmap previewBitmap;
	public static SoundEffect editState;
}
