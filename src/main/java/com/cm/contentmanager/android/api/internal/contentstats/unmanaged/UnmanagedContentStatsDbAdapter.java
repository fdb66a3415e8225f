package com.cm.contentmanager.android.api.internal.contentstats.unmanaged;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cm.contentmanager.android.api.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Unmanaged Content Stats DB Adapter: keeps the usage events of unmanaged contents in their own SQLite table.
 * The rows wait there until the DownloaderService has uploaded them. Open before use and close
 * after; callers hold the stats helper's monitor around the whole sequence.
 */
public class UnmanagedContentStatsDbAdapter {
	public static final String KEY_ROWID = "_id";
	public static final String KEY_TRACKING_ID = "tracking_id";
	public static final String KEY_URL_HASH = "url_hash";
	public static final String KEY_URL = "url";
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

	public static final String DATABASE_NAME = "unmanaged_content_stats_db.sqlite";
	public static final int DATABASE_VERSION = 1;
	public static final String UNMANAGED_CONTENT_STATS_TABLE = "unmanaged_content_stats";

	private static final String CREATE_UNMANAGED_CONTENT_STATS_TABLE_DDL = "create table if not exists " + UNMANAGED_CONTENT_STATS_TABLE + " ("
			+ KEY_ROWID
			+ " integer primary key autoincrement,"
			+ KEY_TRACKING_ID + " text default null,"
			+ KEY_URL_HASH + " text default null,"
			+ KEY_URL + " text default null,"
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
			db.execSQL(CREATE_UNMANAGED_CONTENT_STATS_TABLE_DDL);
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
			// The table is only a queue of stats waiting for upload: a new schema starts it anew.
			db.execSQL("drop table if exists " + UNMANAGED_CONTENT_STATS_TABLE);
			onCreate(db);
		}
	}

	/**
	 * @param ctx
	 *            the Context within which to work
	 */
	public UnmanagedContentStatsDbAdapter(final Context ctx) {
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
	public UnmanagedContentStatsDbAdapter open() {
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
			lValues.put(KEY_DEVICE_ID, pUnmanagedContentStat.getDeviceId());
			lValues.put(KEY_LATITUDE, pUnmanagedContentStat.getLatitude());
			lValues.put(KEY_LONGITUDE, pUnmanagedContentStat.getLongitude());
			lValues.put(KEY_PROVIDER, pUnmanagedContentStat.getProvider());
			lValues.put(KEY_SPEED, pUnmanagedContentStat.getSpeed());
			lValues.put(KEY_ACCURACY, pUnmanagedContentStat.getAccuracy());
			lValues.put(KEY_BEARING, pUnmanagedContentStat.getBearing());
			lValues.put(KEY_ALTITUDE, pUnmanagedContentStat.getAltitude());
			lValues.put(KEY_EVENT_TIME_MS, pUnmanagedContentStat.getEventTimeMs());
			lValues.put(KEY_EVENT_TIME_ZONE_OFFSET_MS, pUnmanagedContentStat.getEventTimeZoneOffsetMs());
			return mDb.insert(UNMANAGED_CONTENT_STATS_TABLE, null, lValues);
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * @return every stored stat, oldest first
	 */
	public List<UnmanagedContentStat> fetchAllContentStats() {
		Cursor lCursor = null;
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			final List<UnmanagedContentStat> lUnmanagedContentStats = new ArrayList<UnmanagedContentStat>();
			lCursor = mDb.query(UNMANAGED_CONTENT_STATS_TABLE, null, null, null, null, null, KEY_ROWID);
			while (lCursor.moveToNext()) {
				lUnmanagedContentStats.add(cursorToUnmanagedContentStat(lCursor));
			}
			return lUnmanagedContentStats;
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
			return mDb.delete(UNMANAGED_CONTENT_STATS_TABLE, KEY_ROWID + "=?", new String[] { String.valueOf(pId) }) > 0;
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/*
	 * Convert the cursor to a stat
	 */
	private UnmanagedContentStat cursorToUnmanagedContentStat(final Cursor pCursor) {
		final UnmanagedContentStat lUnmanagedContentStat = new UnmanagedContentStat();
		lUnmanagedContentStat.setId(pCursor.getLong(pCursor.getColumnIndex(KEY_ROWID)));
		lUnmanagedContentStat.setTrackingId(pCursor.getString(pCursor.getColumnIndex(KEY_TRACKING_ID)));
		lUnmanagedContentStat.setUrlHash(pCursor.getString(pCursor.getColumnIndex(KEY_URL_HASH)));
		lUnmanagedContentStat.setUrl(pCursor.getString(pCursor.getColumnIndex(KEY_URL)));
		lUnmanagedContentStat.setEventType(pCursor.getString(pCursor.getColumnIndex(KEY_EVENT_TYPE)));
		lUnmanagedContentStat.setDeviceId(pCursor.getString(pCursor.getColumnIndex(KEY_DEVICE_ID)));
		lUnmanagedContentStat.setLatitude(pCursor.getString(pCursor.getColumnIndex(KEY_LATITUDE)));
		lUnmanagedContentStat.setLongitude(pCursor.getString(pCursor.getColumnIndex(KEY_LONGITUDE)));
		lUnmanagedContentStat.setProvider(pCursor.getString(pCursor.getColumnIndex(KEY_PROVIDER)));
		lUnmanagedContentStat.setSpeed(pCursor.getString(pCursor.getColumnIndex(KEY_SPEED)));
		lUnmanagedContentStat.setAccuracy(pCursor.getString(pCursor.getColumnIndex(KEY_ACCURACY)));
		lUnmanagedContentStat.setBearing(pCursor.getString(pCursor.getColumnIndex(KEY_BEARING)));
		lUnmanagedContentStat.setAltitude(pCursor.getString(pCursor.getColumnIndex(KEY_ALTITUDE)));
		lUnmanagedContentStat.setEventTimeMs(pCursor.getLong(pCursor.getColumnIndex(KEY_EVENT_TIME_MS)));
		lUnmanagedContentStat.setEventTimeZoneOffsetMs(pCursor.getLong(pCursor.getColumnIndex(KEY_EVENT_TIME_ZONE_OFFSET_MS)));
		return lUnmanagedContentStat;
	}
}
