package com.cm.contentmanager.android.api.internal.contentdownloadstats;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cm.contentmanager.android.api.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Content Download Stats DB Adapter: keeps the creative downloads in their own SQLite table.
 * The rows wait there until the DownloaderService has uploaded them. Open before use and close
 * after; callers hold the stats helper's monitor around the whole sequence.
 */
public class ContentDownloadStatsDbAdapter {
	public static final String KEY_ROWID = "_id";
	public static final String KEY_CONTENT_ID = "content_id";
	public static final String KEY_APPLICATION_ID = "application_id";
	public static final String KEY_CONTENT_GROUP_ID = "content_group_id";
	public static final String KEY_SIZE_IN_BYTES = "size_in_bytes";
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

	public static final String DATABASE_NAME = "content_download_stats_db.sqlite";
	public static final int DATABASE_VERSION = 1;
	public static final String CONTENT_DOWNLOAD_STATS_TABLE = "content_download_stats";

	private static final String CREATE_CONTENT_DOWNLOAD_STATS_TABLE_DDL = "create table if not exists " + CONTENT_DOWNLOAD_STATS_TABLE + " ("
			+ KEY_ROWID
			+ " integer primary key autoincrement,"
			+ KEY_CONTENT_ID + " integer not null,"
			+ KEY_APPLICATION_ID + " integer not null,"
			+ KEY_CONTENT_GROUP_ID + " integer not null,"
			+ KEY_SIZE_IN_BYTES + " integer not null,"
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
			db.execSQL(CREATE_CONTENT_DOWNLOAD_STATS_TABLE_DDL);
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
			// The table is only a queue of stats waiting for upload: a new schema starts it anew.
			db.execSQL("drop table if exists " + CONTENT_DOWNLOAD_STATS_TABLE);
			onCreate(db);
		}
	}

	/**
	 * @param ctx
	 *            the Context within which to work
	 */
	public ContentDownloadStatsDbAdapter(final Context ctx) {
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
	public ContentDownloadStatsDbAdapter open() {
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
			lValues.put(KEY_DEVICE_ID, pContentDownloadStat.getDeviceId());
			lValues.put(KEY_LATITUDE, pContentDownloadStat.getLatitude());
			lValues.put(KEY_LONGITUDE, pContentDownloadStat.getLongitude());
			lValues.put(KEY_PROVIDER, pContentDownloadStat.getProvider());
			lValues.put(KEY_SPEED, pContentDownloadStat.getSpeed());
			lValues.put(KEY_ACCURACY, pContentDownloadStat.getAccuracy());
			lValues.put(KEY_BEARING, pContentDownloadStat.getBearing());
			lValues.put(KEY_ALTITUDE, pContentDownloadStat.getAltitude());
			lValues.put(KEY_EVENT_TIME_MS, pContentDownloadStat.getEventTimeMs());
			lValues.put(KEY_EVENT_TIME_ZONE_OFFSET_MS, pContentDownloadStat.getEventTimeZoneOffsetMs());
			return mDb.insert(CONTENT_DOWNLOAD_STATS_TABLE, null, lValues);
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * @return every stored stat, oldest first
	 */
	public List<ContentDownloadStat> fetchAllContentDownloadStats() {
		Cursor lCursor = null;
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			final List<ContentDownloadStat> lContentDownloadStats = new ArrayList<ContentDownloadStat>();
			lCursor = mDb.query(CONTENT_DOWNLOAD_STATS_TABLE, null, null, null, null, null, KEY_ROWID);
			while (lCursor.moveToNext()) {
				lContentDownloadStats.add(cursorToContentDownloadStat(lCursor));
			}
			return lContentDownloadStats;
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
	public boolean deleteContentDownloadStat(final long pId) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			return mDb.delete(CONTENT_DOWNLOAD_STATS_TABLE, KEY_ROWID + "=?", new String[] { String.valueOf(pId) }) > 0;
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/*
	 * Convert the cursor to a stat
	 */
	private ContentDownloadStat cursorToContentDownloadStat(final Cursor pCursor) {
		final ContentDownloadStat lContentDownloadStat = new ContentDownloadStat();
		lContentDownloadStat.setId(pCursor.getLong(pCursor.getColumnIndex(KEY_ROWID)));
		lContentDownloadStat.setContentId(pCursor.getLong(pCursor.getColumnIndex(KEY_CONTENT_ID)));
		lContentDownloadStat.setApplicationId(pCursor.getLong(pCursor.getColumnIndex(KEY_APPLICATION_ID)));
		lContentDownloadStat.setContentGroupId(pCursor.getLong(pCursor.getColumnIndex(KEY_CONTENT_GROUP_ID)));
		lContentDownloadStat.setSizeInBytes(pCursor.getLong(pCursor.getColumnIndex(KEY_SIZE_IN_BYTES)));
		lContentDownloadStat.setDeviceId(pCursor.getString(pCursor.getColumnIndex(KEY_DEVICE_ID)));
		lContentDownloadStat.setLatitude(pCursor.getString(pCursor.getColumnIndex(KEY_LATITUDE)));
		lContentDownloadStat.setLongitude(pCursor.getString(pCursor.getColumnIndex(KEY_LONGITUDE)));
		lContentDownloadStat.setProvider(pCursor.getString(pCursor.getColumnIndex(KEY_PROVIDER)));
		lContentDownloadStat.setSpeed(pCursor.getString(pCursor.getColumnIndex(KEY_SPEED)));
		lContentDownloadStat.setAccuracy(pCursor.getString(pCursor.getColumnIndex(KEY_ACCURACY)));
		lContentDownloadStat.setBearing(pCursor.getString(pCursor.getColumnIndex(KEY_BEARING)));
		lContentDownloadStat.setAltitude(pCursor.getString(pCursor.getColumnIndex(KEY_ALTITUDE)));
		lContentDownloadStat.setEventTimeMs(pCursor.getLong(pCursor.getColumnIndex(KEY_EVENT_TIME_MS)));
		lContentDownloadStat.setEventTimeZoneOffsetMs(pCursor.getLong(pCursor.getColumnIndex(KEY_EVENT_TIME_ZONE_OFFSET_MS)));
		return lContentDownloadStat;
	}
}
