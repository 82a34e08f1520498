/*
 * Static slots for shared pixmaps and a click sound, reachable from anywhere in the app without
 * passing references.
 */
package com.pellania.rotatephoto;

import com.pellania.framework.impl.AndroidPixmap;

public class SharedBitmaps {
	public static AndroidPixmap buttonSheet;
	public static AndroidPixmap handleIcon;
	public static AndroidPixmap menuSheet;
	public static AndroidPixmap menuBackground;
	public static SoundEffect clickSound;
}
