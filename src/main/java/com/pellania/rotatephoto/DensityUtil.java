package com.pellania.rotatephoto;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Display;

public class DensityUtil {

	public static float dpToPx(Context context, float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	public static Point getDisplaySize(Display display) {
		Point size = new Point();
		display.getSize(size);
		return size;
	}

	/**
	 * A file URI gives its path still URL-encoded, which loadImage decodes. A content://media URI
	 * gives the file that MediaStore holds for it. Anything else gives the URI text, which
	 * ImageLoader opens through the ContentResolver when it starts with content://.
	 */
	public static String getFilePath(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getEncodedPath();
		}
		if ("content".equals(uri.getScheme()) && "media".equals(uri.getAuthority())) {
			String path = null;
			Cursor cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					path = cursor.getString(0);
				}
				cursor.close();
			}
			if (path != null) {
				return path;
			}
		}
		return uri.toString();
	}
}
