/*
 * Holds decoded bitmaps for the process in one lazily created LruCache that is limited by memory
 * size rather than by count. Both the budget and the size of each entry are measured in kilobytes,
 * so eviction follows the real bitmap bytes. Callers reach it through getInstance and use get and
 * put with their own string keys.
 */
package com.cm.contentmanager.android.api.internal.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.cm.contentmanager.android.api.util.Logger;

/**
 * Keeps decoded images in memory, up to an eighth of the memory the VM may use; the least
 * recently used ones go first.
 */
public class BitmapDrawableCache {

	private static BitmapDrawableCache mBitmapDrawableCache;

	private final LruCache<String, Bitmap> mCache;

	private BitmapDrawableCache() {
		// The budget is an eighth of the maximum heap in kilobytes. For a 64 MB heap that is
		// 67108864 / 1024 / 8 = 8192 KB, and the min with Integer.MAX_VALUE keeps the int cast in
		// range.
		final int lMaxKilobytes = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 1024 / 8);
		mCache = new LruCache<String, Bitmap>(lMaxKilobytes) {
			@Override
			protected int sizeOf(final String pKey, final Bitmap pBitmap) {
				// Rounds down to whole kilobytes, but never below 1, so a 500-byte bitmap counts
				// as 1 KB rather than 0 and every entry uses some of the budget.
				return Math.max(1, pBitmap.getByteCount() / 1024);
			}
		};
	}

	/**
	 * @return the one cache of the process
	 */
	public static synchronized BitmapDrawableCache getInstance() {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}

			// getInstance is synchronized, so even with concurrent first calls only one cache is
			// ever created.
			if (mBitmapDrawableCache == null) {
				mBitmapDrawableCache = new BitmapDrawableCache();
			}
			return mBitmapDrawableCache;
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * @param pKey
	 *            - the key the image was put under
	 * @return the image, or null when it is not cached
	 */
	public Bitmap get(final String pKey) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}

			return mCache.get(pKey);
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * Caches an image. A null image (a file that did not decode) is not cached.
	 * 
	 * @param pKey
	 *            - the key
	 * @param pBitmap
	 *            - the image
	 */
	public void put(final String pKey, final Bitmap pBitmap) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}

			// LruCache throws a NullPointerException on a null value, which is why a bitmap that
			// failed to decode is skipped here instead of passed on.
			if (pBitmap != null) {
				mCache.put(pKey, pBitmap);
			}
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}
}
