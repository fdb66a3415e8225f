/*
 * Holds one usage event of a managed content: its content, application and content group ids and
 * an event type string, next to the fields inherited from Stat. ContentStatsDbAdapter maps these
 * to and from its own table.
 */
package com.cm.contentmanager.android.api.internal.contentstats;

/**
 * A usage event of a managed content, kept until it is uploaded.
 */
public class ContentStat extends Stat {
	private long mContentId;
	private long mApplicationId;
	private long mContentGroupId;
	/**
	 * Free text: nothing here ties it to EventType, and a null value is stored as SQL null because
	 * the column allows it.
	 */
	private String mEventType;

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
	 * @return the event type
	 */
	public String getEventType() {
		return mEventType;
	}

	/**
	 * @param pEventType the event type to set
	 */
	public void setEventType(final String pEventType) {
		mEventType = pEventType;
	}
}
