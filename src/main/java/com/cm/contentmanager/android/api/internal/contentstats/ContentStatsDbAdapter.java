package com.cm.contentmanager.android.api.internal.contentstats;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cm.contentmanager.android.api.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Content Stats DB Adapter: keeps the usage events of managed contents in their own SQLite table.
 * The rows wait there until the DownloaderService has uploaded them. Open before use and close
 * after; callers hold the stats helper's monitor around the whole sequence.
 */
public class ContentStatsDbAdapter {
	public static final String KEY_ROWID = "_id";
	public static final String KEY_CONTENT_ID = "content_id";
	public static final String KEY_APPLICATION_ID = "application_id";
	public static final String KEY_CONTENT_GROUP_ID = "content_group_id";
	public static final String KEY_EVENT_TYPE = "event_type";
	public static final String KEY_DEVICE_ID = "device_id";
	public static final String KEY_LATITUDE = "latitude";
	public static final String KEY_LONGITUDE = "longitude";
	public static final String KEY_PROVIDER = "provider";
	public static final String KEY_SPEED = "speed";
	public static final String KEY_ACCURACY = "accuracy";
	public static final String KEY_BEARING = "bearing";
	public static final String KEY_ALTITUDE = "altitude";
	public static final String KEY_EVENT_TIME_MS = "event_time_ms";
	public static final String KEY_EVENT_TIME_ZONE_OFFSET_MS = "event_time_zone_offset_ms";

	public static final String DATABASE_NAME = "content_stats_db.sqlite";
	public static final int DATABASE_VERSION = 1;
	public static final String CONTENT_STATS_TABLE = "content_stats";

	private static final String CREATE_CONTENT_STATS_TABLE_DDL = "create table if not exists " + CONTENT_STATS_TABLE + " ("
			+ KEY_ROWID
			+ " integer primary key autoincrement,"
			+ KEY_CONTENT_ID + " integer not null,"
			+ KEY_APPLICATION_ID + " integer not null,"
			+ KEY_CONTENT_GROUP_ID + " integer not null,"
			+ KEY_EVENT_TYPE + " text default null,"
			+ KEY_DEVICE_ID + " text default null,"
			+ KEY_LATITUDE + " text default null,"
			+ KEY_LONGITUDE + " text default null,"
			+ KEY_PROVIDER + " text default null,"
			+ KEY_SPEED + " text default null,"
			+ KEY_ACCURACY + " text default null,"
			+ KEY_BEARING + " text default null,"
			+ KEY_ALTITUDE + " text default null,"
			+ KEY_EVENT_TIME_MS + " integer not null,"
			+ KEY_EVENT_TIME_ZONE_OFFSET_MS + " integer not null"
			+ ");";

	/**
	 * One helper is kept for the process and shared by every adapter, like ContentDbAdapter's.
	 */
	private static DatabaseHelper mDbHelper = null;
	private SQLiteDatabase mDb;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		private DatabaseHelper(final Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		public static synchronized DatabaseHelper getInstance(final Context ctx) {
			if (mDbHelper == null) {
				mDbHelper = new DatabaseHelper(ctx.getApplicationContext());
			}
			return mDbHelper;
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			db.execSQL(CREATE_CONTENT_STATS_TABLE_DDL);
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
			// The table is only a queue of stats waiting for upload: a new schema starts it anew.
			db.execSQL("drop table if exists " + CONTENT_STATS_TABLE);
			onCreate(db);
		}
	}

	/**
	 * @param ctx
	 *            the Context within which to work
	 */
	public ContentStatsDbAdapter(final Context ctx) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			DatabaseHelper.getInstance(ctx);
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * Opens the database for writing.
	 * 
	 * @return this adapter
	 */
	public ContentStatsDbAdapter open() {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			mDb = mDbHelper.getWritableDatabase();
			return this;
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * Closes the database.
	 */
	public void close() {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			mDbHelper.close();
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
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
			lValues.put(KEY_DEVICE_ID, pContentStat.getDeviceId());
			lValues.put(KEY_LATITUDE, pContentStat.getLatitude());
			lValues.put(KEY_LONGITUDE, pContentStat.getLongitude());
			lValues.put(KEY_PROVIDER, pContentStat.getProvider());
			lValues.put(KEY_SPEED, pContentStat.getSpeed());
			lValues.put(KEY_ACCURACY, pContentStat.getAccuracy());
			lValues.put(KEY_BEARING, pContentStat.getBearing());
			lValues.put(KEY_ALTITUDE, pContentStat.getAltitude());
			lValues.put(KEY_EVENT_TIME_MS, pContentStat.getEventTimeMs());
			lValues.put(KEY_EVENT_TIME_ZONE_OFFSET_MS, pContentStat.getEventTimeZoneOffsetMs());
			return mDb.insert(CONTENT_STATS_TABLE, null, lValues);
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * @return every stored stat, oldest first
	 */
	public List<ContentStat> fetchAllContentStats() {
		Cursor lCursor = null;
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			final List<ContentStat> lContentStats = new ArrayList<ContentStat>();
			lCursor = mDb.query(CONTENT_STATS_TABLE, null, null, null, null, null, KEY_ROWID);
			while (lCursor.moveToNext()) {
				lContentStats.add(cursorToContentStat(lCursor));
			}
			return lContentStats;
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
			if (lCursor != null) {
				lCursor.close();
			}
		}
	}

	/**
	 * Removes an uploaded stat.
	 * 
	 * @param pId
	 *            - the stat's row id
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteContentStat(final long pId) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			return mDb.delete(CONTENT_STATS_TABLE, KEY_ROWID + "=?", new String[] { String.valueOf(pId) }) > 0;
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/*
	 * Convert the cursor to a stat
	 */
	private ContentStat cursorToContentStat(final Cursor pCursor) {
		final ContentStat lContentStat = new ContentStat();
		lContentStat.setId(pCursor.getLong(pCursor.getColumnIndex(KEY_ROWID)));
		lContentStat.setContentId(pCursor.getLong(pCursor.getColumnIndex(KEY_CONTENT_ID)));
		lContentStat.setApplicationId(pCursor.getLong(pCursor.getColumnIndex(KEY_APPLICATION_ID)));
		lContentStat.setContentGroupId(pCursor.getLong(pCursor.getColumnIndex(KEY_CONTENT_GROUP_ID)));
		lContentStat.setEventType(pCursor.getString(pCursor.getColumnIndex(KEY_EVENT_TYPE)));
		lContentStat.setDeviceId(pCursor.getString(pCursor.getColumnIndex(KEY_DEVICE_ID)));
		lContentStat.setLatitude(pCursor.getString(pCursor.getColumnIndex(KEY_LATITUDE)));
		lContentStat.setLongitude(pCursor.getString(pCursor.getColumnIndex(KEY_LONGITUDE)));
		lContentStat.setProvider(pCursor.getString(pCursor.getColumnIndex(KEY_PROVIDER)));
		lContentStat.setSpeed(pCursor.getString(pCursor.getColumnIndex(KEY_SPEED)));
		lContentStat.setAccuracy(pCursor.getString(pCursor.getColumnIndex(KEY_ACCURACY)));
		lContentStat.setBearing(pCursor.getString(pCursor.getColumnIndex(KEY_BEARING)));
		lContentStat.setAltitude(pCursor.getString(pCursor.getColumnIndex(KEY_ALTITUDE)));
		lContentStat.setEventTimeMs(pCursor.getLong(pCursor.getColumnIndex(KEY_EVENT_TIME_MS)));
		lContentStat.setEventTimeZoneOffsetMs(pCursor.getLong(pCursor.getColumnIndex(KEY_EVENT_TIME_ZONE_OFFSET_MS)));
		return lContentStat;
	}
}
