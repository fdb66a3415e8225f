/*
 * A generic SQLite store that queues stats of one kind until each is deleted by its row id. A
 * subclass passes its database name, table and column DDL to the constructor, which shares one
 * DatabaseHelper per database name across all adapters. open gets a writable database. insert,
 * fetchAllStats and deleteStat use it, and close closes the shared helper, so the calls must run
 * in that order. The subclass supplies cursorToStat for its own columns, while this class reads
 * and writes the columns of Stat.
 */
package com.cm.contentmanager.android.api.internal.contentstats;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cm.contentmanager.android.api.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stats DB Adapter: keeps one kind of stat in its own SQLite database and table, where the rows
 * wait until the DownloaderService has uploaded them. Every table holds the columns of Stat; a
 * subclass adds those of its own kind. Open before use and close after; callers hold the stats
 * helper's monitor around the whole sequence.
 * 
 * @param <T>
 *            the kind of stat
 */
public abstract class StatsDbAdapter<T extends Stat> {
	public static final String KEY_ROWID = "_id";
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

	/**
	 * Every stat helper passes this version. Raising it makes onUpgrade drop and recreate each
	 * stat table on its next open, which discards any rows still queued.
	 */
	public static final int DATABASE_VERSION = 1;

	/**
	 * One helper per database is kept for the process and shared by every adapter of that kind,
	 * like ContentDbAdapter's.
	 */
	private static final Map<String, DatabaseHelper> mDbHelpers = new HashMap<String, DatabaseHelper>();
	private final DatabaseHelper mDbHelper;
	/**
	 * Null until open is called. insert, fetchAllStats and deleteStat all dereference it, so
	 * calling them before open throws a NullPointerException.
	 */
	private SQLiteDatabase mDb;

	/**
	 * Keeps the table name and the full create statement of one database, so that onCreate and
	 * onUpgrade can build the table without the adapter.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		private final String mTable;
		private final String mCreateTableDdl;

		private DatabaseHelper(final Context context, final String pDatabaseName, final String pTable, final String pColumnsDdl) {
			super(context, pDatabaseName, null, DATABASE_VERSION);
			mTable = pTable;
			// The column order is _id, then the subclass columns, then the Stat columns. For the
			// download table the text runs "..._id integer primary key autoincrement,content_id
			// integer not null,...size_in_bytes integer not null,device_id text default null,...",
			// which is why each subclass definition must end with a comma.
			mCreateTableDdl = "create table if not exists " + pTable + " ("
					+ KEY_ROWID + " integer primary key autoincrement,"
					+ pColumnsDdl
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
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			db.execSQL(mCreateTableDdl);
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
			// The table is only a queue of stats waiting for upload: a new schema starts it anew.
			db.execSQL("drop table if exists " + mTable);
			onCreate(db);
		}
	}

	/**
	 * @param ctx
	 *            the Context within which to work
	 * @param pDatabaseName
	 *            the database file of this kind of stat
	 * @param pTable
	 *            its table
	 * @param pColumnsDdl
	 *            the DDL of the kind's own columns, each followed by a comma
	 */
	protected StatsDbAdapter(final Context ctx, final String pDatabaseName, final String pTable, final String pColumnsDdl) {
		// HashMap is not thread-safe, and without this lock two adapters built at the same time
		// could create separate helpers for the same file.
		synchronized (mDbHelpers) {
			if (!mDbHelpers.containsKey(pDatabaseName)) {
				// The application context lives as long as the process, like the helper stored in
				// the static map, so no shorter-lived context is held.
				mDbHelpers.put(pDatabaseName, new DatabaseHelper(ctx.getApplicationContext(), pDatabaseName, pTable, pColumnsDdl));
			}
			mDbHelper = mDbHelpers.get(pDatabaseName);
		}
	}

	/**
	 * Opens the database for writing.
	 */
	public void open() {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			// On first use this creates the file and the table through onCreate. If the stored
			// version is older it runs onUpgrade instead, and it throws SQLiteException when the
			// database cannot be opened.
			mDb = mDbHelper.getWritableDatabase();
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
			// Closes the shared helper and with it the database that every adapter of this name
			// obtained from it; mDb still refers to that closed database, so open must be called
			// again before further use.
			mDbHelper.close();
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * Stores a stat: the kind's own values and those of Stat.
	 * 
	 * @param pStat
	 *            - the stat
	 * @param pValues
	 *            - the kind's own values
	 * @return rowId or -1 if failed
	 */
	protected long insert(final T pStat, final ContentValues pValues) {
		// The shared columns are added to the caller's ContentValues in place, so after this it
		// holds the whole row; null strings become SQL nulls.
		pValues.put(KEY_DEVICE_ID, pStat.getDeviceId());
		pValues.put(KEY_LATITUDE, pStat.getLatitude());
		pValues.put(KEY_LONGITUDE, pStat.getLongitude());
		pValues.put(KEY_PROVIDER, pStat.getProvider());
		pValues.put(KEY_SPEED, pStat.getSpeed());
		pValues.put(KEY_ACCURACY, pStat.getAccuracy());
		pValues.put(KEY_BEARING, pStat.getBearing());
		pValues.put(KEY_ALTITUDE, pStat.getAltitude());
		pValues.put(KEY_EVENT_TIME_MS, pStat.getEventTimeMs());
		pValues.put(KEY_EVENT_TIME_ZONE_OFFSET_MS, pStat.getEventTimeZoneOffsetMs());
		// The values are never empty here, so the null column hack argument can stay null.
		// SQLiteDatabase.insert reports failure by returning -1 rather than throwing.
		return mDb.insert(mDbHelper.mTable, null, pValues);
	}

	/**
	 * @param pCursor
	 *            - a cursor on a row
	 * @return a stat of this kind with its own fields read from the row
	 */
	protected abstract T cursorToStat(final Cursor pCursor);

	/**
	 * @return every stored stat, oldest first
	 */
	public List<T> fetchAllStats() {
		Cursor lCursor = null;
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			final List<T> lStats = new ArrayList<T>();
			// A null projection selects every column, which cursorToStat relies on. Ordering by
			// the autoincrement row id returns the rows in insertion order.
			lCursor = mDb.query(mDbHelper.mTable, null, null, null, null, null, KEY_ROWID);
			while (lCursor.moveToNext()) {
				// The subclass creates the object and fills its own fields first; the shared
				// fields and the id are set below, so cursorToStat need not handle them.
				final T lStat = cursorToStat(lCursor);
				lStat.setId(lCursor.getLong(lCursor.getColumnIndex(KEY_ROWID)));
				lStat.setDeviceId(lCursor.getString(lCursor.getColumnIndex(KEY_DEVICE_ID)));
				lStat.setLatitude(lCursor.getString(lCursor.getColumnIndex(KEY_LATITUDE)));
				lStat.setLongitude(lCursor.getString(lCursor.getColumnIndex(KEY_LONGITUDE)));
				lStat.setProvider(lCursor.getString(lCursor.getColumnIndex(KEY_PROVIDER)));
				lStat.setSpeed(lCursor.getString(lCursor.getColumnIndex(KEY_SPEED)));
				lStat.setAccuracy(lCursor.getString(lCursor.getColumnIndex(KEY_ACCURACY)));
				lStat.setBearing(lCursor.getString(lCursor.getColumnIndex(KEY_BEARING)));
				lStat.setAltitude(lCursor.getString(lCursor.getColumnIndex(KEY_ALTITUDE)));
				lStat.setEventTimeMs(lCursor.getLong(lCursor.getColumnIndex(KEY_EVENT_TIME_MS)));
				lStat.setEventTimeZoneOffsetMs(lCursor.getLong(lCursor.getColumnIndex(KEY_EVENT_TIME_ZONE_OFFSET_MS)));
				lStats.add(lStat);
			}
			// An empty table gives an empty list, never null.
			return lStats;
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
			// The cursor is closed even when mapping a row throws; it is still null only when
			// query itself threw.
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
	public boolean deleteStat(final long pId) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			// The id is bound as an argument rather than concatenated into the clause. delete
			// returns the number of rows removed, so an id that is already gone or was never
			// stored gives false.
			return mDb.delete(mDbHelper.mTable, KEY_ROWID + "=?", new String[] { String.valueOf(pId) }) > 0;
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}
}
