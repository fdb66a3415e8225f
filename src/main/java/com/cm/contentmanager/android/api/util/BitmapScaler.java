/*
 * Decodes an image file in two passes. A bounds-only pass reads its size, and a power-of-two
 * sample size is chosen so the decoded image stays at or above the limit. A final resize then
 * brings the longest side down to the limit. The result is kept in mScaled and read through
 * getScaled.
 */
package com.cm.contentmanager.android.api.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;

/**
 * Decodes an image file so that its longest side is at most a given number of pixels, keeping
 * its ratio. A large image is decoded with a sample size first, so it never needs its full size
 * in memory.
 */
public class BitmapScaler {

	private final Bitmap mScaled;

	/**
	 * Decodes and scales the image.
	 * 
	 * @param pFile
	 *            - the image file
	 * @param pMaxDimension
	 *            - the longest side allowed, in pixels
	 * @throws IOException
	 *             when the file is no decodable image
	 */
	public BitmapScaler(final File pFile, final int pMaxDimension) throws IOException {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}

			final BitmapFactory.Options lBounds = new BitmapFactory.Options();
			lBounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(pFile.getAbsolutePath(), lBounds);
			if (lBounds.outWidth <= 0 || lBounds.outHeight <= 0) {
				throw new IOException("No image in " + pFile.getAbsolutePath());
			}

			final int lLongest = Math.max(lBounds.outWidth, lBounds.outHeight);
			final BitmapFactory.Options lOptions = new BitmapFactory.Options();
			lOptions.inSampleSize = 1;
			// Doubles while one more halving would still leave at least pMaxDimension. A 400 px
			// side with limit 100 goes to 2 (200), then to 4 (100), and stops before 8 (50).
			while (lLongest / (lOptions.inSampleSize * 2) >= pMaxDimension) {
				lOptions.inSampleSize *= 2;
			}

			final Bitmap lBitmap = BitmapFactory.decodeFile(pFile.getAbsolutePath(), lOptions);
			if (lBitmap == null) {
				throw new IOException("Unable to decode " + pFile.getAbsolutePath());
			}

			// Taken from the decoded bitmap itself rather than from the bounds divided by the
			// sample size.
			final int lSide = Math.max(lBitmap.getWidth(), lBitmap.getHeight());
			if (lSide <= pMaxDimension) {
				mScaled = lBitmap;
			} else {
				final float lRatio = (float) pMaxDimension / lSide;
				// Both sides use the same ratio and never drop below 1 px, so a 150x75 bitmap with
				// limit 100 gives 100x50.
				mScaled = Bitmap.createScaledBitmap(lBitmap, Math.max(1, Math.round(lBitmap.getWidth() * lRatio)),
						Math.max(1, Math.round(lBitmap.getHeight() * lRatio)), true);
			}
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * @return the scaled image
	 */
	public Bitmap getScaled() {
		return mScaled;
	}
}
