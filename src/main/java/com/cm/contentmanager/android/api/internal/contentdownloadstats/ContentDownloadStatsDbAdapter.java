/*
 * Stores ContentDownloadStat rows in their own SQLite file and table by giving StatsDbAdapter the
 * four columns of this kind and the code that maps them both ways. createContentDownloadStat puts
 * those columns into a ContentValues and hands it to insert, which adds the Stat columns and
 * writes the row. When reading, fetchAllStats in the base class calls cursorToStat for the four
 * columns of this kind and then fills in the rest. The adapter must be opened before either call.
 */
package com.cm.contentmanager.android.api.internal.contentdownloadstats;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.cm.contentmanager.android.api.internal.contentstats.StatsDbAdapter;
import com.cm.contentmanager.android.api.util.Logger;

/**
 * Content Download Stats DB Adapter: keeps the creative downloads in their own SQLite table.
 */
public class ContentDownloadStatsDbAdapter extends StatsDbAdapter<ContentDownloadStat> {
	public static final String KEY_CONTENT_ID = "content_id";
	public static final String KEY_APPLICATION_ID = "application_id";
	public static final String KEY_CONTENT_GROUP_ID = "content_group_id";
	public static final String KEY_SIZE_IN_BYTES = "size_in_bytes";

	public static final String DATABASE_NAME = "content_download_stats_db.sqlite";
	public static final String CONTENT_DOWNLOAD_STATS_TABLE = "content_download_stats";

	/**
	 * @param ctx
	 *            the Context within which to work
	 */
	public ContentDownloadStatsDbAdapter(final Context ctx) {
		// Each definition ends in a comma because the base helper splices this text between the
		// _id column and device_id; without the comma the create statement would be invalid SQL.
		super(ctx, DATABASE_NAME, CONTENT_DOWNLOAD_STATS_TABLE, ""
				+ KEY_CONTENT_ID + " integer not null,"
				+ KEY_APPLICATION_ID + " integer not null,"
				+ KEY_CONTENT_GROUP_ID + " integer not null,"
				+ KEY_SIZE_IN_BYTES + " integer not null,");
	}

	/**
	 * Stores a stat.
	 * 
	 * @param pContentDownloadStat
	 *            - the stat
	 * @return rowId or -1 if failed
	 */
	public long createContentDownloadStat(final ContentDownloadStat pContentDownloadStat) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			final ContentValues lValues = new ContentValues();
			lValues.put(KEY_CONTENT_ID, pContentDownloadStat.getContentId());
			lValues.put(KEY_APPLICATION_ID, pContentDownloadStat.getApplicationId());
			lValues.put(KEY_CONTENT_GROUP_ID, pContentDownloadStat.getContentGroupId());
			lValues.put(KEY_SIZE_IN_BYTES, pContentDownloadStat.getSizeInBytes());
			// Returns the row id from SQLiteDatabase.insert, or -1 when the row could not be
			// written; the id field of the passed stat is left unchanged.
			return insert(pContentDownloadStat, lValues);
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	@Override
	protected ContentDownloadStat cursorToStat(final Cursor pCursor) {
		final ContentDownloadStat lContentDownloadStat = new ContentDownloadStat();
		// The base query selects every column, so each key here names a column of the current row;
		// cursorToStat must not move the cursor, because fetchAllStats reads the shared columns
		// from the same position.
		lContentDownloadStat.setContentId(pCursor.getLong(pCursor.getColumnIndex(KEY_CONTENT_ID)));
		lContentDownloadStat.setApplicationId(pCursor.getLong(pCursor.getColumnIndex(KEY_APPLICATION_ID)));
		lContentDownloadStat.setContentGroupId(pCursor.getLong(pCursor.getColumnIndex(KEY_CONTENT_GROUP_ID)));
		lContentDownloadStat.setSizeInBytes(pCursor.getLong(pCursor.getColumnIndex(KEY_SIZE_IN_BYTES)));
		return lContentDownloadStat;
	}
}
