/*
 * Holds one creative download as a kind of Stat: the content, application and content group ids
 * and the size of the download, next to the device, location and time fields that Stat carries.
 * ContentDownloadStatsDbAdapter writes these four values into their own columns and reads them
 * back in cursorToStat, while StatsDbAdapter handles the fields inherited from Stat.
 */
package com.cm.contentmanager.android.api.internal.contentdownloadstats;

import com.cm.contentmanager.android.api.internal.contentstats.Stat;

/**
 * A download of a content's creative, kept until it is uploaded.
 */
public class ContentDownloadStat extends Stat {
	private long mContentId;
	private long mApplicationId;
	private long mContentGroupId;
	/**
	 * Each of the four longs goes into a not-null integer column, so a value that was never set is
	 * stored as 0 rather than rejected.
	 */
	private long mSizeInBytes;

	/**
	 * @return the content id
	 */
	public long getContentId() {
		return mContentId;
	}

	/**
	 * @param pContentId the content id to set
	 */
	public void setContentId(final long pContentId) {
		mContentId = pContentId;
	}

	/**
	 * @return the application id
	 */
	public long getApplicationId() {
		return mApplicationId;
	}

	/**
	 * @param pApplicationId the application id to set
	 */
	public void setApplicationId(final long pApplicationId) {
		mApplicationId = pApplicationId;
	}

	/**
	 * @return the content group id
	 */
	public long getContentGroupId() {
		return mContentGroupId;
	}

	/**
	 * @param pContentGroupId the content group id to set
	 */
	public void setContentGroupId(final long pContentGroupId) {
		mContentGroupId = pContentGroupId;
	}

	/**
	 * @return the size in bytes
	 */
	public long getSizeInBytes() {
		return mSizeInBytes;
	}

	/**
	 * @param pSizeInBytes the size in bytes to set
	 */
	public void setSizeInBytes(final long pSizeInBytes) {
		mSizeInBytes = pSizeInBytes;
	}
}
