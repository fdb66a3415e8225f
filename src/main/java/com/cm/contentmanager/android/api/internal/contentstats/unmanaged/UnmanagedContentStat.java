/*
 * Holds one usage event of an unmanaged content, identified by its URL and URL hash together with
 * the tracking id and an event type, on top of the fields inherited from Stat.
 * UnmanagedContentStatsDbAdapter maps these to and from its own table.
 */
package com.cm.contentmanager.android.api.internal.contentstats.unmanaged;

import com.cm.contentmanager.android.api.internal.contentstats.Stat;

/**
 * A usage event of an unmanaged content (a URL), kept until it is uploaded.
 */
public class UnmanagedContentStat extends Stat {
	/**
	 * All four fields are strings kept in nullable text columns, so any of them may be null in a
	 * fetched stat.
	 */
	private String mTrackingId;
	private String mUrlHash;
	private String mUrl;
	private String mEventType;

	/**
	 * @return the tracking id
	 */
	public String getTrackingId() {
		return mTrackingId;
	}

	/**
	 * @param pTrackingId the tracking id to set
	 */
	public void setTrackingId(final String pTrackingId) {
		mTrackingId = pTrackingId;
	}

	/**
	 * @return the url hash
	 */
	public String getUrlHash() {
		return mUrlHash;
	}

	/**
	 * @param pUrlHash the url hash to set
	 */
	public void setUrlHash(final String pUrlHash) {
		mUrlHash = pUrlHash;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return mUrl;
	}

	/**
	 * @param pUrl the url to set
	 */
	public void setUrl(final String pUrl) {
		mUrl = pUrl;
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
