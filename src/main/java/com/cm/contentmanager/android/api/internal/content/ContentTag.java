/*
 * Links one tag string to a content by content id; the sync builds one per entry of a content's
 * tags array, first in the temp table, then copies them all to the live one.
 */
package com.cm.contentmanager.android.api.internal.content;

/**
 * A tag attached to a content.
 */
public class ContentTag {
	private long mId;
	private long mContentId;
	private String mTag;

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
	 * @return the tag
	 */
	public String getTag() {
		return mTag;
	}

	/**
	 * @param pTag the tag to set
	 */
	public void setTag(final String pTag) {
		mTag = pTag;
	}
}
