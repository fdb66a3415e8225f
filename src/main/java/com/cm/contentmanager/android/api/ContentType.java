/*
 * Pairs IMAGE and VIDEO with the lowercase text stored for them; getType() gives that text, not
 * the upper-case enum name.
 */
package com.cm.contentmanager.android.api;

/**
 * The kinds of content. The type text is what the content table's type column holds.
 */
public enum ContentType {
	IMAGE("image"), VIDEO("video");

	private final String mType;

	private ContentType(final String pType) {
		mType = pType;
	}

	/**
	 * @return the text stored for this type
	 */
	public String getType() {
		return mType;
	}
}
