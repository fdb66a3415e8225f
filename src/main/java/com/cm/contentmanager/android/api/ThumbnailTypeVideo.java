/*
 * Wraps MediaStore's video thumbnail kind ints in a typed enum so callers cannot pass an unrelated
 * number; getType() unwraps it.
 */
package com.cm.contentmanager.android.api;

import android.provider.MediaStore;

/**
 * Thumbnail kinds for videos, as ThumbnailUtils.createVideoThumbnail takes them.
 */
public enum ThumbnailTypeVideo {
	/**
	 * Each value holds the matching MediaStore constant.
	 */
	THUMBNAIL_MICRO_KIND(MediaStore.Video.Thumbnails.MICRO_KIND), THUMBNAIL_MINI_KIND(MediaStore.Video.Thumbnails.MINI_KIND);

	private final int mType;

	private ThumbnailTypeVideo(final int pType) {
		mType = pType;
	}

	/**
	 * @return the kind that ThumbnailUtils.createVideoThumbnail takes
	 */
	public int getType() {
		return mType;
	}
}
