/*
 * Lets callers pick an image thumbnail size by enum rather than int.
 */
package com.cm.contentmanager.android.api;

/**
 * Thumbnail kinds for images: micro is a 96x96 crop, mini is 512x384.
 */
public enum ThumbnailTypeImage {
	THUMBNAIL_MICRO_KIND, THUMBNAIL_MINI_KIND
}
