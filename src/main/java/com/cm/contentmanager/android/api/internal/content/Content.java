/*
 * Holds one content as the sync service builds it from the backend's JSON, stores it in the temp
 * and live tables, and passes it in an intent extra to the download job. The content id is the key
 * that ties this together: handshake matches temp and live rows by it, names the creative's file
 * with it, and links tags to it.
 */
package com.cm.contentmanager.android.api.internal.content;

import java.io.Serializable;

/**
 * A content as stored in the content database and listed by the backend. It travels
 * between components as a Serializable intent extra.
 */
public class Content implements Serializable {
	/**
	 * Fixed so that an instance written into an intent extra reads back into this same class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Separate from mContentId; the handshake never sets it from the backend's list.
	 */
	private long mId;
	private long mContentId;
	private long mContentGroupId;
	private long mApplicationId;
	/**
	 * Taken from the backend as given, or 0 when absent; the download job does not compare it with
	 * the downloaded file.
	 */
	private long mSizeInBytes;
	private long mTimeCreatedMs;
	/**
	 * Compared with the live copy's value to decide whether the creative must be fetched again, so
	 * any change, even backwards, triggers a download.
	 */
	private long mTimeUpdatedMs;
	private String mName;
	private String mType;
	/**
	 * A download address as text, unlike the android Uri in the public Content, and passed
	 * straight to the downloader.
	 */
	private String mUri;
	/**
	 * When true, the download job skips the content unless Wi-Fi is connected.
	 */
	private boolean mUpdateOverWifiOnly;
	/**
	 * The backend's value, or true when the backend leaves the field out.
	 */
	private boolean mCollectUsageData;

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
	 * @return the uri
	 */
	public String getUri() {
		return mUri;
	}

	/**
	 * @param pUri the uri to set
	 */
	public void setUri(final String pUri) {
		mUri = pUri;
	}

	/**
	 * @return the update over wifi only
	 */
	public boolean isUpdateOverWifiOnly() {
		return mUpdateOverWifiOnly;
	}

	/**
	 * @param pUpdateOverWifiOnly the update over wifi only to set
	 */
	public void setUpdateOverWifiOnly(final boolean pUpdateOverWifiOnly) {
		mUpdateOverWifiOnly = pUpdateOverWifiOnly;
	}

	/**
	 * @return the collect usage data
	 */
	public boolean isCollectUsageData() {
		return mCollectUsageData;
	}

	/**
	 * @param pCollectUsageData the collect usage data to set
	 */
	public void setCollectUsageData(final boolean pCollectUsageData) {
		mCollectUsageData = pCollectUsageData;
	}
}
