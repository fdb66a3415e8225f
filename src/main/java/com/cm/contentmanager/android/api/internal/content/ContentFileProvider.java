/*
 * Hands out file descriptors for paths carried in content URIs and answers every other provider
 * call with null or zero. Only the URI's path is used, so the authority and any query are ignored,
 * and the mode string is ignored too.
 */
package com.cm.contentmanager.android.api.internal.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.cm.contentmanager.android.api.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the files behind the URIs that ContentManagerJsi gives to JavaScript: the authority of
 * Configuration.CONTENT_PROVIDER_URI_PREFIX followed by a file's absolute path. Files are opened
 * read-only; nothing else is offered.
 */
public class ContentFileProvider extends ContentProvider {

	/**
	 * @return true: there is nothing to set up
	 */
	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * Opens the file at the URI's path for reading.
	 * 
	 * @param pUri
	 *            - the content URI
	 * @param pMode
	 *            - the mode asked for; the file is opened read-only whatever it is
	 * @return the open file
	 * @throws FileNotFoundException
	 *             when there is no such file
	 */
	@Override
	public ParcelFileDescriptor openFile(final Uri pUri, final String pMode) throws FileNotFoundException {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}

			// The path is used as is: a URI whose path is /a/b/42 opens the file /a/b/42, and a
			// missing file makes open throw FileNotFoundException to the caller.
			return ParcelFileDescriptor.open(new File(pUri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
		} finally {
			// The exit log runs in finally, so it is written even when opening fails.
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * @return null: the files are not offered as rows
	 */
	@Override
	public Cursor query(final Uri pUri, final String[] pProjection, final String pSelection, final String[] pSelectionArgs, final String pSortOrder) {
		// Clients that query get null rather than an empty cursor, so they must check for it.
		return null;
	}

	/**
	 * @return null: no type is known
	 */
	@Override
	public String getType(final Uri pUri) {
		return null;
	}

	/**
	 * @return null: nothing is inserted
	 */
	@Override
	public Uri insert(final Uri pUri, final ContentValues pValues) {
		return null;
	}

	/**
	 * @return 0: nothing is deleted
	 */
	@Override
	public int delete(final Uri pUri, final String pSelection, final String[] pSelectionArgs) {
		return 0;
	}

	/**
	 * @return 0: nothing is updated
	 */
	@Override
	public int update(final Uri pUri, final ContentValues pValues, final String pSelection, final String[] pSelectionArgs) {
		return 0;
	}
}
