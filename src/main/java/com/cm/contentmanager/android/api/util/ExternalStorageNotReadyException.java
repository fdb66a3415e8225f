/*
 * Checked exception that getStorageDirectory throws with the storage state in its message, so
 * callers must handle unmounted storage.
 */
package com.cm.contentmanager.android.api.util;

/**
 * Thrown when the external storage, where the contents' files are kept, is not mounted.
 */
public class ExternalStorageNotReadyException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * @param pMessage what is not ready
	 */
	public ExternalStorageNotReadyException(final String pMessage) {
		super(pMessage);
	}
}
