/*
 * Decodes a photo off the UI thread, scales it down to suit the display, turns it upright from its
 * EXIF orientation, and hands the bitmap and its MIME type to a callback on the UI thread. load
 * stores the path and callback in fields and then runs DecodeTask, which reads and rewrites path,
 * width, height and mimeType as it goes. A content URI is first copied to a temporary file, so one
 * path-based decode and EXIF read serve both kinds of source.
 */
package com.pellania.rotatephoto;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Display;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageLoader {

	String path = "", mimeType = "";
	int width = 0, height = 0;
	MainActivity activity;
	BitmapCallback callback;
	
	/**
	 * The task runs a bounds-only pass, picks a sample size from those bounds, decodes, then
	 * rotates. A null result means the image could not be read.
	 */
	public class DecodeTask extends AsyncTask<Void, Void, Bitmap> {
		@Override
		@SuppressLint("NewApi")
		protected Bitmap doInBackground(Void... unused) {
			BitmapFactory.Options optionsOBounds = new BitmapFactory.Options();
			optionsOBounds.inJustDecodeBounds = true;

			// A content URI is opened twice: once for the bounds pass, which uses up the stream,
			// and again for the copy to the temp file.
			if (path.startsWith("content://")) {
				try {
					ContentResolver cr = activity.getContentResolver();
					InputStream inputStream = cr.openInputStream(Uri.parse(path));					
					BitmapFactory.decodeStream(inputStream, null, optionsOBounds);
					inputStream.close();										
					height = optionsOBounds.outHeight;
					width = optionsOBounds.outWidth;					
					mimeType = optionsOBounds.outMimeType;					
					inputStream = cr.openInputStream(Uri.parse(path));
					String filename = "tempimg.jpg";
					
					// The temp file keeps a .png suffix for PNG sources and .jpg for all others.
					// An exception leaves path unchanged, and height stays zero if it came before
					// the bounds were read.
					if (mimeType != null && mimeType.contains("png")) {						
						filename = "tempimg.png";
					}
					
					File tempFile = new File(
							activity.getExternalFilesDir(null), filename);					
					copyStream(inputStream, tempFile); 
					inputStream.close();					
					// From here on, path names the local copy, which both the full decode and the
					// EXIF read use.
					path = tempFile.getPath();
				} catch (Exception e) {
					e.printStackTrace();
				}				
			} else {
				BitmapFactory.decodeFile(path, optionsOBounds);				
				height = optionsOBounds.outHeight;
				width = optionsOBounds.outWidth;				
				mimeType = optionsOBounds.outMimeType;
			}
			
			// A zero height means the bounds pass failed, so nothing is decoded.
			if (height == 0) return null;		
			
			// Reusing the bounds options object carries the sample size into the real decode.
			optionsOBounds.inSampleSize = calculateSampleSize(height, width);						
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 && 
					Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {				
				optionsOBounds.inPreferQualityOverSpeed = true;
			}

			optionsOBounds.inJustDecodeBounds = false;
			
			// JPEG has no alpha, so RGB_565 halves memory compared with ARGB_8888. Dithering is
			// asked for only up to API 23.
			if (mimeType != null && (mimeType.contains("jpeg") || mimeType.contains("jpg"))) {				
				optionsOBounds.inPreferredConfig = Bitmap.Config.RGB_565;				
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {					
					optionsOBounds.inDither = true;
				}
			}	

			Bitmap temp = BitmapFactory.decodeFile(path, optionsOBounds);
			
			if (temp == null) {
				return null;			
			} else {
				// For a content URI this reads the EXIF data of the temp copy.
				Matrix matrix = getOrientationMatrix(path);
				
				if (matrix != null) {
					Bitmap bmRotated = Bitmap.createBitmap(temp, 0, 0, 
							temp.getWidth(), temp.getHeight(), matrix, true);					
					// createBitmap can return the source itself, so the original is replaced and
					// recycled only when the result is a different bitmap.
					if (bmRotated != null && bmRotated != temp) {						
						temp.recycle();
						temp = bmRotated;						
					}
				}
			}

			// A height-to-width ratio of 1 or more counts as portrait, squares included. When the
			// rotation changed that, width and height swap so they describe the upright image. For
			// example, bounds 4000 wide by 3000 high, rotated to a 1500x2000 bitmap, leave width
			// 3000 and height 4000.
			boolean portraitBmp = temp.getHeight() / (temp.getWidth() * 1f) >= 1f;
			boolean portraitSrc = height / (width * 1f) >= 1f;			
					
			if (portraitBmp != portraitSrc) {					
				int temp2 = width;
				width = height;
				height = temp2;
			}
			
			return temp;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {		
			deliverResult(bitmap);
		}

		/**
		 * Runs on the UI thread from onPostExecute. A null callback drops the result, and a null
		 * bitmap is passed on as it is.
		 */
		protected void deliverResult(final Bitmap bitmap) {
			if (callback != null) {
				callback.onBitmapReady(bitmap, mimeType);
			}
		}

		@Override
		protected void onPreExecute() {
		}
	}

	public ImageLoader(MainActivity activity) {
		this.activity = activity;
	}

	public void load(String path, BitmapCallback callback) {		
		this.path = path;
		this.callback = callback;
		new DecodeTask().execute();
	}
	
	/**
	 * The longest display side sets a target: above 1600 it becomes 2000, below 800 it becomes
	 * 1000, from 800 to 1023 it becomes 1500, and otherwise it stays as is. The sample size then
	 * rises by one until the longest image side divided by it fits. On a 1080x1920 display the
	 * target is 2000, and a 5000-pixel side gives 5000/2=2500, then 5000/3=1666, so 3 is returned.
	 */
	public int calculateSampleSize(int height, int width) {
		Display display = activity.getWindowManager().getDefaultDisplay();		
		Point displaySize = DensityUtil.getDisplaySize(display);		
		int dw = displaySize.x;
		int dh = displaySize.y;	
		int maxSize = dw > dh ? dw : dh;				
		
		if (maxSize > 1600) maxSize = 2000;
		else if (maxSize < 800) maxSize = 1000;
		else if (maxSize < 1024) maxSize = 1500;
		
		int srcSize = height > width ? height : width;		
		int sampleSize = 1;
		
		while (srcSize > maxSize) {
			srcSize = (height > width ? height : width) / ++sampleSize;
		}		
		
		return sampleSize;
	}
	
	/**
	 * Copies in 4 KB chunks until read returns -1. The output stream is closed even when a read or
	 * write throws.
	 */
	private void copyStream(InputStream inputStream, File filePath) {
		try {
			OutputStream output = new FileOutputStream(filePath);
			try {
				byte[] buffer = new byte[4096];
				int read;

				while ((read = inputStream.read(buffer, 0, buffer.length)) >= 0) {
					output.write(buffer, 0, read);
				}
			} finally {
				output.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A part-written copy would decode as a cut-off photo, so it is removed.
			filePath.delete();
		}
	}
	
	/**
	 * Maps the EXIF orientation tag to a matrix. It returns null for normal, undefined or unknown
	 * values and when the file cannot be read, so the caller skips the transform.
	 */
	public Matrix getOrientationMatrix(String filePath) {

		boolean overrideRotation = false;
		Matrix matrix = null;
		ExifInterface exif;
		try {
			exif = new ExifInterface(filePath);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);

			matrix = new Matrix();

			switch (orientation) {
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:			
				overrideRotation = true;
				matrix.setScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				overrideRotation = true;
				matrix.setRotate(180);
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:					
				overrideRotation = true;
				matrix.setRotate(180);
				// setRotate followed by postScale(-1, 1) rotates first, then mirrors horizontally.
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_TRANSPOSE:					
				overrideRotation = true;
				matrix.setRotate(90);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				overrideRotation = true;
				matrix.setRotate(90);
				break;
			case ExifInterface.ORIENTATION_TRANSVERSE:
				overrideRotation = true;
				matrix.setRotate(-90);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				overrideRotation = true;
				matrix.setRotate(-90);
				break;
			case ExifInterface.ORIENTATION_NORMAL:
			case ExifInterface.ORIENTATION_UNDEFINED:					
				overrideRotation = false;
				break;
			default:
				overrideRotation = false;
				break;
			}
		} catch (Exception e) {			
			overrideRotation = false;
			e.printStackTrace();
		}

		if (overrideRotation) {
			return matrix;
		} else {
			return null;
		}
	}
}
