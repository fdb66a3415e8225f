/*
 * Lists the kinds of usage event for managed content stats, each carrying the lowercase text that
 * getType hands out for storage; IMPRESSION is the only one.
 */
package com.cm.contentmanager.android.api.internal.contentstats;

/**
 * The kinds of usage event a stat records. The type text is what is stored and uploaded.
 */
public enum EventType {
	IMPRESSION("impression");

	private final String mType;

	private EventType(final String pType) {
		mType = pType;
	}

	/**
	 * @return the text stored for this event type
	 */
	public String getType() {
		return mType;
	}
}
