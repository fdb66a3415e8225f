/*
 * Stores ContentStat rows in their own SQLite file and table by giving StatsDbAdapter the column
 * DDL of this kind and the code that maps the columns both ways. createContentStat fills the three
 * id columns and event_type, then insert adds the shared Stat columns and writes the row.
 * cursorToStat reads them back for fetchAllStats. The adapter must be opened first.
 */
package com.cm.contentmanager.android.api.internal.contentstats;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.cm.contentmanager.android.api.util.Logger;

/**
 * Content Stats DB Adapter: keeps the usage events of managed contents in their own SQLite table.
 */
public class ContentStatsDbAdapter extends StatsDbAdapter<ContentStat> {
	public static final String KEY_CONTENT_ID = "content_id";
	public static final String KEY_APPLICATION_ID = "application_id";
	public static final String KEY_CONTENT_GROUP_ID = "content_group_id";
	public static final String KEY_EVENT_TYPE = "event_type";

	public static final String DATABASE_NAME = "content_stats_db.sqlite";
	public static final String CONTENT_STATS_TABLE = "content_stats";

	/**
	 * @param ctx
	 *            the Context within which to work
	 */
	public ContentStatsDbAdapter(final Context ctx) {
		// As in the other adapters, every definition ends with a comma because the base helper
		// appends the Stat columns right after it. Only event_type may be null.
		super(ctx, DATABASE_NAME, CONTENT_STATS_TABLE, ""
				+ KEY_CONTENT_ID + " integer not null,"
				+ KEY_APPLICATION_ID + " integer not null,"
				+ KEY_CONTENT_GROUP_ID + " integer not null,"
				+ KEY_EVENT_TYPE + " text default null,");
	}

	/**
	 * Stores a stat.
	 * 
	 * @param pContentStat
	 *            - the stat
	 * @return rowId or -1 if failed
	 */
	public long createContentStat(final ContentStat pContentStat) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			final ContentValues lValues = new ContentValues();
			lValues.put(KEY_CONTENT_ID, pContentStat.getContentId());
			lValues.put(KEY_APPLICATION_ID, pContentStat.getApplicationId());
			lValues.put(KEY_CONTENT_GROUP_ID, pContentStat.getContentGroupId());
			lValues.put(KEY_EVENT_TYPE, pContentStat.getEventType());
			// Returns the new row id, or -1 from SQLiteDatabase.insert when the write failed.
			return insert(pContentStat, lValues);
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	@Override
	protected ContentStat cursorToStat(final Cursor pCursor) {
		final ContentStat lContentStat = new ContentStat();
		lContentStat.setContentId(pCursor.getLong(pCursor.getColumnIndex(KEY_CONTENT_ID)));
		lContentStat.setApplicationId(pCursor.getLong(pCursor.getColumnIndex(KEY_APPLICATION_ID)));
		lContentStat.setContentGroupId(pCursor.getLong(pCursor.getColumnIndex(KEY_CONTENT_GROUP_ID)));
		// getString returns null for a stored SQL null, so a stat saved without an event type
		// comes back with a null type.
		lContentStat.setEventType(pCursor.getString(pCursor.getColumnIndex(KEY_EVENT_TYPE)));
		return lContentStat;
	}
}
