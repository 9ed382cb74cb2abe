package org.obvario.pubs.acsmobile.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.obvario.pubs.acsmobile.imageloader.ImageDimension;

/**
 * Utility class for the image cache
 *
 */

public class ImageUtils {
	/**
	 * Scales the image contained in imageData to the maximum width and height specified in maxWidth and maxHeight.
	 * 
	 * @param imageData
	 * @param maxWidth
	 * @param maxHeight
	 */
	public static Bitmap scaleImage(byte[] imageData, int maxWidth, int maxHeight) {
		if (imageData == null)
			return null;

	    // Determine how much to scale down the image
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Reads only the dimensions into outWidth and outHeight; no pixels are allocated.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(imageData, 0, imageData.length, opts);
	    
	    int scale = 1;
		int width = opts.outWidth;
		int height = opts.outHeight;
		// Each round halves both sides and doubles the scale, and stops once one side drops below
		// its limit. E.g. 1000x800 with max 300x300: 500x400 still fits, so scale becomes 2; then
		// 250 is below 300 and the loop stops.
		while (true) {
			width = width/2;
			if (width < maxWidth)
				break;
			
			height = height/2;
			if (height < maxHeight)
				break;
			
			scale *= 2;
		}

		// Decode bitmap with inSampleSize set to the scale
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The scale is a power of two, which the decoder takes as it is.
		options.inSampleSize = scale;
		options.inScaled = true;
		
		return BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
	}
	
	/**
	 * Returns Dimension(width, height) for the capture image to make it fit within maxWidth and maxHeight. If the image
	 * is smaller than both, this returns Dimension(captureWidth, captureHeight).
	 * 
	 * @param captureWidth
	 * @param captureHeight
	 * @param maxWidth
	 * @param maxHeight
	 * @return
	 */
	public static ImageDimension resize(int captureWidth, int captureHeight, int maxWidth, int maxHeight) { 
		int width, height;
		
		// Only the side over its limit is clamped, and the other follows the same ratio. Casts
		// truncate toward zero.
		if (captureWidth > maxWidth && captureHeight <= maxHeight) {
			width = maxWidth; 
			height = (int)((float)maxWidth/(float)captureWidth*captureHeight); 
		} else if (captureWidth <= maxWidth && captureHeight > maxHeight) {
			width = (int)((float)maxHeight/(float)captureHeight*captureWidth); 
			height = maxHeight; 
		} else if (captureWidth > maxWidth && captureHeight > maxHeight) { 
			float widthScaleRatio = (float)maxWidth/(float)captureWidth;
			float heightScaleRatio = (float)maxHeight/(float)captureHeight;
			// The smaller ratio keeps both sides within limits: 2000x1000 into 800x800 gives
			// ratios 0.4 and 0.8, so the result is 800x400.
			float scaleRatio = widthScaleRatio < heightScaleRatio ? widthScaleRatio : heightScaleRatio;
			width = (int)(captureWidth * scaleRatio);
			height = (int)(captureHeight * scaleRatio);
		} else { 
			width = captureWidth;
			height = captureHeight;
		} 
		
		return new ImageDimension(width, height); 
	}
	
	/**
	 * Converts the byte array to a Bitmap
	 * 
	 * @param data
	 * @return
	 */
	public static Bitmap getBitmap(byte[] data) {
		// data must not be null. The result is null if the bytes cannot be decoded.
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}
	
	/**
	 * Used for determining if the device has network connectivity.
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No other network type is counted. A device without one of them has no info for it.
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return (mobile != null && mobile.isConnectedOrConnecting()) || (wifi != null && wifi.isConnectedOrConnecting());
	}
}
