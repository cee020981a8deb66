/*
 * Scales a drawable down to roughly the screen's size and shows it in an ImageView. The first
 * decode reads only the image's dimensions. The loop then picks a power-of-two sample size from
 * them. The second decode loads the scaled pixels into the view.
 */
package com.quaredex.lagunikeardila;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.ImageView;

final class ImageHelper {

	private ImageHelper() {
	}

	/**
	 * Decodes a drawable resource scaled down by a power of two to about the screen's size, so a
	 * large background image does not exhaust memory, and shows it in view. If the resource cannot
	 * be decoded the view is left as it is.
	 */
	static void setImage(ImageView view, Resources resources, int drawableId) {
		DisplayMetrics metrics = resources.getDisplayMetrics();
		int maxSide = Math.max(metrics.widthPixels, metrics.heightPixels);

		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, the decode fills outWidth and outHeight without allocating
		// pixels, so a large image costs nothing here.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(resources, drawableId, options);

		int sampleSize = 1;
		// If the metrics report a zero size, no scaling is done and the image loads at full size.
		if (maxSide > 0) {
			// Halve until the smaller side of the image fits the screen's larger side.
			while (Math.min(options.outWidth, options.outHeight) / (sampleSize * 2) >= maxSide) {
				// Example: for an 8000x6000 image on a 1080x1920 screen, maxSide is 1920. 6000/2 =
				// 3000 is at least 1920, so the sample size becomes 2. 6000/4 = 1500 is not, so
				// the image loads at 4000x3000.
				sampleSize *= 2;
			}
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		try {
			Bitmap bitmap = BitmapFactory.decodeResource(resources, drawableId, options);
			if (bitmap != null) {
				view.setImageBitmap(bitmap);
			}
		} catch (OutOfMemoryError e) {
			// Running out of memory is only printed, and the view keeps whatever it showed before.
			e.printStackTrace();
		}
	}
}
