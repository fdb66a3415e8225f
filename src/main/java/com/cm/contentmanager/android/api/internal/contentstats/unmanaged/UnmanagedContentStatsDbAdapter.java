/*
 * Stores UnmanagedContentStat rows in their own SQLite file and table by giving StatsDbAdapter
 * four nullable text columns and the code that maps them both ways. createContentStat fills those
 * columns and calls insert, which adds the shared Stat columns and writes the row. cursorToStat
 * reads them back for fetchAllStats. The adapter must be opened first, and its database name
 * differs from the managed one, so the two kinds get separate helpers.
 */
package com.cm.contentmanager.android.api.internal.contentstats.unmanaged;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.cm.contentmanager.android.api.internal.contentstats.StatsDbAdapter;
import com.cm.contentmanager.android.api.util.Logger;

/**
 * Unmanaged Content Stats DB Adapter: keeps the usage events of unmanaged contents in their own SQLite table.
 */
public class UnmanagedContentStatsDbAdapter extends StatsDbAdapter<UnmanagedContentStat> {
	public static final String KEY_TRACKING_ID = "tracking_id";
	public static final String KEY_URL_HASH = "url_hash";
	public static final String KEY_URL = "url";
	public static final String KEY_EVENT_TYPE = "event_type";

	public static final String DATABASE_NAME = "unmanaged_content_stats_db.sqlite";
	public static final String UNMANAGED_CONTENT_STATS_TABLE = "unmanaged_content_stats";

	/**
	 * @param ctx
	 *            the Context within which to work
	 */
	public UnmanagedContentStatsDbAdapter(final Context ctx) {
		// Unlike the managed tables, every column of this kind may be null, so a stat without a
		// tracking id or hash still inserts. Each definition again ends with a comma for the
		// splice in the base helper.
		super(ctx, DATABASE_NAME, UNMANAGED_CONTENT_STATS_TABLE, ""
				+ KEY_TRACKING_ID + " text default null,"
				+ KEY_URL_HASH + " text default null,"
				+ KEY_URL + " text default null,"
				+ KEY_EVENT_TYPE + " text default null,");
	}

	/**
	 * Stores a stat.
	 * 
	 * @param pUnmanagedContentStat
	 *            - the stat
	 * @return rowId or -1 if failed
	 */
	public long createContentStat(final UnmanagedContentStat pUnmanagedContentStat) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			final ContentValues lValues = new ContentValues();
			lValues.put(KEY_TRACKING_ID, pUnmanagedContentStat.getTrackingId());
			lValues.put(KEY_URL_HASH, pUnmanagedContentStat.getUrlHash());
			lValues.put(KEY_URL, pUnmanagedContentStat.getUrl());
			lValues.put(KEY_EVENT_TYPE, pUnmanagedContentStat.getEventType());
			// Returns the new row id, or -1 when SQLiteDatabase.insert could not write the row.
			return insert(pUnmanagedContentStat, lValues);
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	@Override
	protected UnmanagedContentStat cursorToStat(final Cursor pCursor) {
		final UnmanagedContentStat lUnmanagedContentStat = new UnmanagedContentStat();
		lUnmanagedContentStat.setTrackingId(pCursor.getString(pCursor.getColumnIndex(KEY_TRACKING_ID)));
		lUnmanagedContentStat.setUrlHash(pCursor.getString(pCursor.getColumnIndex(KEY_URL_HASH)));
		lUnmanagedContentStat.setUrl(pCursor.getString(pCursor.getColumnIndex(KEY_URL)));
		// Every column here is text, so getString returns null for a stored null, and the fields
		// of the fetched stat match what was put in.
		lUnmanagedContentStat.setEventType(pCursor.getString(pCursor.getColumnIndex(KEY_EVENT_TYPE)));
		return lUnmanagedContentStat;
	}
}
