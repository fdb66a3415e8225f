/*
 * Carries one content's values to application code as a plain bean with no logic: each setter
 * stores its argument unchanged and each getter returns it, so nulls, zero ids and unmatched time
 * stamps pass through untouched. Unlike the internal content that the sync service stores and
 * serializes, this one has no content id, size or download flags. It points at its creative
 * through a java.io.File and an android Uri rather than a download string.
 */
package com.cm.contentmanager.android.api;

import android.net.Uri;
import java.io.File;

/**
 * A content (image or video) kept by the content manager, with its local file and Uri.
 */
public class Content {
	/**
	 * Zero until setId is called, since a long field defaults to 0.
	 */
	private long mId;
	private long mApplicationId;
	private long mContentGroupId;
	/**
	 * Creation and update times are in milliseconds as the names say; nothing here checks that the
	 * update time follows the creation time.
	 */
	private long mTimeCreatedMs;
	private long mTimeUpdatedMs;
	private String mName;
	private String mType;
	/**
	 * The file and the Uri are set separately, so nothing keeps them pointing at the same
	 * creative.
	 */
	private File mFile;
	private Uri mUri;

	/**
	 * @return the id
	 */
	public long getId() {
		return mId;
	}

	/**
	 * @param pId the id to set
	 */
	public void setId(final long pId) {
		mId = pId;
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
	 * @return the time created ms
	 */
	public long getTimeCreatedMs() {
		return mTimeCreatedMs;
	}

	/**
	 * @param pTimeCreatedMs the time created ms to set
	 */
	public void setTimeCreatedMs(final long pTimeCreatedMs) {
		mTimeCreatedMs = pTimeCreatedMs;
	}

	/**
	 * @return the time updated ms
	 */
	public long getTimeUpdatedMs() {
		return mTimeUpdatedMs;
	}

	/**
	 * @param pTimeUpdatedMs the time updated ms to set
	 */
	public void setTimeUpdatedMs(final long pTimeUpdatedMs) {
		mTimeUpdatedMs = pTimeUpdatedMs;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return mName;
	}

	/**
	 * @param pName the name to set
	 */
	public void setName(final String pName) {
		mName = pName;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return mType;
	}

	/**
	 * @param pType the type to set
	 */
	public void setType(final String pType) {
		mType = pType;
	}

	/**
	 * @return the file
	 */
	public File getFile() {
		return mFile;
	}

	/**
	 * @param pFile the file to set
	 */
	public void setFile(final File pFile) {
		mFile = pFile;
	}

	/**
	 * @return the uri
	 */
	public Uri getUri() {
		return mUri;
	}

	/**
	 * @param pUri the uri to set
	 */
	public void setUri(final Uri pUri) {
		mUri = pUri;
	}
}
