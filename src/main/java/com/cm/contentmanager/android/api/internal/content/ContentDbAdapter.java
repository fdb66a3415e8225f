/*
 * Stores content records and their tags in a local SQLite database. Each kind of record has a main
 * table and a temp table with the same schema. One DatabaseHelper, held in a static field and
 * shared by every adapter, creates the four tables and upgrades version 1 to 2. Each adapter opens
 * a writable database in its constructor, and the data methods run on that handle. Most public
 * methods choose the main or temp table and pass it to a private method that does the work; rows
 * become objects through cursorToContent and cursorToContentTag.
 */
package com.cm.contentmanager.android.api.internal.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cm.contentmanager.android.api.ContentType;
import com.cm.contentmanager.android.api.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Content DB Adapter
 */
public class ContentDbAdapter {
	/**
	 * Autoincrement row key that SQLite assigns on insert. Lookups, deletes and updates in this
	 * class match on content_id instead, so one content id may have several rows with different
	 * _id values.
	 */
	public static final String KEY_ROWID = "_id";
	public static final String KEY_CONTENT_ID = "content_id";
	public static final String KEY_CONTENT_GROUP_ID = "content_group_id";
	public static final String KEY_APPLICATION_ID = "application_id";
	public static final String KEY_NAME = "name";
	public static final String KEY_TYPE = "type";
	public static final String KEY_URI = "uri";
	/**
	 * Boolean columns are written from Content booleans and read back as nonzero means true. This
	 * one has no default, so a row inserted without it reads as false.
	 */
	public static final String KEY_UPDATE_OVER_WIFI_ONLY = "update_over_wifi_only";
	public static final String KEY_COLLECT_USAGE_DATA = "collect_usage_data";
	public static final String KEY_SIZE_IN_BYTES = "size_in_bytes";
	public static final String KEY_TIME_CREATED_MS = "time_created_ms";
	public static final String KEY_TIME_UPDATED_MS = "time_updated_ms";
	
	/**
	 * Column in the tag tables only. It holds the tag text that tag lookups match with a bound
	 * argument.
	 */
	public static final String KEY_TAG = "tag";

	/**
	 * File name handed to SQLiteOpenHelper. Every adapter in the process opens this one file
	 * through the shared helper.
	 */
	public static final String DATABASE_NAME = "content_manager_db.sqlite";
	
    /**
     * Appended to every table name, but with an underscore only in the main names: the main tables
     * are content_list_1 and content_tags_1, and the temp tables are content_list_temp1 and
     * content_tags_temp1.
     */
    public static final int SUFFIX = 1;
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file. A file at 1 triggers
	 * onUpgrade(1, 2), and a new file triggers onCreate.
	 */
	public static final int DATABASE_VERSION = 2;

	/**
	 * Each name joins a String, a char and an int, so the result is plain text; for example,
	 * "content_list" + '_' + 1 gives "content_list_1".
	 */
	public static final String CONTENT_LIST_TABLE = "content_list" + '_' + SUFFIX;
	public static final String CONTENT_LIST_TEMP_TABLE = "content_list_temp" + SUFFIX;
	public static final String CONTENT_TAGS_TABLE = "content_tags" + '_' + SUFFIX;
	public static final String CONTENT_TAGS_TEMP_TABLE = "content_tags_temp" + SUFFIX;

	/**
	 * Schema of the main content table. content_id has no unique constraint. collect_usage_data
	 * defaults to 1, so an insert that leaves it out records usage collection as on.
	 */
	private static final String CREATE_CONTENT_LIST_TABLE_DDL = "create table if not exists " + CONTENT_LIST_TABLE + " ("
			+ KEY_ROWID
			+ " integer primary key autoincrement,"
			+ KEY_CONTENT_ID
			+ " integer not null,"
			+ KEY_CONTENT_GROUP_ID
			+ " integer not null,"
			+ KEY_APPLICATION_ID
			+ " integer not null,"
			+ KEY_NAME
			+ " text default null,"
			+ KEY_TYPE
			+ " text default null,"
			+ KEY_URI
			+ " text default null,"
			+ KEY_UPDATE_OVER_WIFI_ONLY
			+ " integer default null,"
			+ KEY_COLLECT_USAGE_DATA
			+ " integer default 1,"
			+ KEY_SIZE_IN_BYTES
			+ " integer default null,"
			+ KEY_TIME_CREATED_MS
			+ " integer default null,"
			+ KEY_TIME_UPDATED_MS
			+ " integer default null"
			+ ");";

	/**
	 * Temp content table with the same columns as the main one. Both are read by cursorToContent
	 * and written through the same ContentValues, so a column change must be made in both DDL
	 * strings and in onUpgrade.
	 */
	private static final String CREATE_CONTENT_LIST_CLONE_TABLE_DDL = "create table if not exists " + CONTENT_LIST_TEMP_TABLE + " ("
			+ KEY_ROWID
			+ " integer primary key autoincrement,"
			+ KEY_CONTENT_ID
			+ " integer not null,"
			+ KEY_CONTENT_GROUP_ID
			+ " integer not null,"
			+ KEY_APPLICATION_ID
			+ " integer not null,"
			+ KEY_NAME
			+ " text default null,"
			+ KEY_TYPE
			+ " text default null,"
			+ KEY_URI
			+ " text default null,"
			+ KEY_UPDATE_OVER_WIFI_ONLY
			+ " integer default null,"
			+ KEY_COLLECT_USAGE_DATA
			+ " integer default 1,"
			+ KEY_SIZE_IN_BYTES
			+ " integer default null,"
			+ KEY_TIME_CREATED_MS
			+ " integer default null,"
			+ KEY_TIME_UPDATED_MS
			+ " integer default null"
			+ ");";
	
    /**
     * Tag table: one row links one content_id to one tag text. Nothing stops a duplicate pair, so
     * callers check with doesContentTagExist before inserting.
     */
    private static final String CREATE_CONTENT_TAGS_TABLE_DDL = "create table if not exists " + CONTENT_TAGS_TABLE + " ("
            + KEY_ROWID
            + " integer primary key autoincrement,"
            + KEY_CONTENT_ID
            + " integer not null,"
            + KEY_TAG
            + " text default null"
            + ");";
    
    /**
     * Temp tag table with the same columns as the main tag table.
     */
    private static final String CREATE_CONTENT_TAGS_CLONE_TABLE_DDL = "create table if not exists " + CONTENT_TAGS_TEMP_TABLE + " ("
            + KEY_ROWID
            + " integer primary key autoincrement,"
            + KEY_CONTENT_ID
            + " integer not null,"
            + KEY_TAG
            + " text default null"
            + ");";

	/**
	 * Shared by every adapter instance. getInstance creates it on first use, and the constructor
	 * stores the same object back here.
	 */
	private static DatabaseHelper mDbHelper = null;
	private final Context mCtx;
	/**
	 * Writable handle opened once in the constructor. Every query, insert, update and delete below
	 * goes through it.
	 */
	private SQLiteDatabase mDb;

	/**
	 * Database Helper is a private class which is responsible for creating and
	 * upgrading the database.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
	    /**
	     * The null argument selects the default cursor factory. The version passed here decides
	     * whether opening the file runs onCreate or onUpgrade.
	     */
	    private DatabaseHelper(final Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);

			if (Logger.isLogEnabled()) {
				Logger.log("DatabaseHelper");
			}
		}
	    
	    /**
	     * Builds the helper on the first call only. Later calls return that same helper whatever
	     * context they pass. Wrapping in getApplicationContext keeps the helper from holding on to
	     * a shorter-lived context.
	     */
	    public static DatabaseHelper getInstance(final Context ctx) {
            if (mDbHelper == null) {
                mDbHelper = new DatabaseHelper(ctx.getApplicationContext());
            }
            
            return mDbHelper;
	    }

		@Override
		public void onCreate(final SQLiteDatabase db) {
			// Runs when the file has no schema version yet. It creates both content tables and
			// both tag tables, and "if not exists" makes each statement harmless if the table is
			// already there.
			try {
				if (Logger.isLogEnabled()) {
					Logger.log("Entering");
				}
				db.execSQL(CREATE_CONTENT_LIST_TABLE_DDL);
				db.execSQL(CREATE_CONTENT_LIST_CLONE_TABLE_DDL);
				db.execSQL(CREATE_CONTENT_TAGS_TABLE_DDL);
				db.execSQL(CREATE_CONTENT_TAGS_CLONE_TABLE_DDL);
				if (Logger.isLogEnabled()) {
                    Logger.log("Tables " + CONTENT_LIST_TABLE + ", " + CONTENT_LIST_TEMP_TABLE
                            + ", " + CREATE_CONTENT_TAGS_TABLE_DDL
                            + ", " + CREATE_CONTENT_TAGS_CLONE_TABLE_DDL + " created");
                }
			} finally {
				if (Logger.isLogEnabled()) {
					Logger.log("Exiting");
				}
			}
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
			// Upgrades in place instead of dropping tables, so stored rows survive. The column is
			// added with default 1, so every existing row then reads as collecting usage data.
			try {
				if (Logger.isLogEnabled()) {
					Logger.log("Entering");
				}
				if (Logger.isLogEnabled()) {
					Logger.log("Upgrading database from version " + oldVersion + " to " + newVersion);
				}
				
				final String lUpgradeQuery = "ALTER TABLE " + CONTENT_LIST_TABLE + " ADD COLUMN " + KEY_COLLECT_USAGE_DATA + " INTEGER default 1";
				final String lUpgradeQueryClone = "ALTER TABLE " + CONTENT_LIST_TEMP_TABLE + " ADD COLUMN " + KEY_COLLECT_USAGE_DATA + " INTEGER default 1";
				// Only the pair oldVersion 1 to newVersion 2 runs any SQL. Any other pair passes
				// through both switches and leaves the schema as it is. The tag tables are not
				// altered here.
				switch (oldVersion) {
                	case 1:
                	    switch (newVersion) {
                    	    case 2:
                    	        // add the collect usage data column
                    	        db.execSQL(lUpgradeQuery);
                                db.execSQL(lUpgradeQueryClone);
                    	        break;
                	    }
	    }
			} finally {
				if (Logger.isLogEnabled()) {
					Logger.log("Exiting");
				}
			}
		}
	}

	@Deprecated
	private static void onUpgradeFromV1ToV2(final SQLiteDatabase pDb) {
		Cursor lCursor = null;
		ContentValues lInitialValues = null;
		int lRecords = 0;
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}

			lCursor = pDb.query("contents_list" + '_' + SUFFIX, new String[] { KEY_ROWID, KEY_CONTENT_ID, KEY_CONTENT_GROUP_ID, KEY_APPLICATION_ID, KEY_NAME, KEY_TYPE, KEY_URI, KEY_UPDATE_OVER_WIFI_ONLY,
					KEY_COLLECT_USAGE_DATA, KEY_SIZE_IN_BYTES, KEY_TIME_CREATED_MS, KEY_TIME_UPDATED_MS }, null, null, null, null, null,
					null);

			if (lCursor != null) {
				lCursor.moveToFirst();
			}

			while (lCursor != null && !lCursor.isAfterLast()) {
				lInitialValues = new ContentValues();
				lInitialValues.put(KEY_CONTENT_ID, lCursor.getLong(lCursor.getColumnIndex(KEY_CONTENT_ID)));
				lInitialValues.put(KEY_CONTENT_GROUP_ID, lCursor.getLong(lCursor.getColumnIndex(KEY_CONTENT_GROUP_ID)));
				lInitialValues.put(KEY_APPLICATION_ID, lCursor.getLong(lCursor.getColumnIndex(KEY_APPLICATION_ID)));
				lInitialValues.put(KEY_NAME, lCursor.getString(lCursor.getColumnIndex(KEY_NAME)));
				lInitialValues.put(KEY_TYPE, lCursor.getString(lCursor.getColumnIndex(KEY_TYPE)));
				lInitialValues.put(KEY_URI, lCursor.getString(lCursor.getColumnIndex(KEY_URI)));
				lInitialValues.put(KEY_UPDATE_OVER_WIFI_ONLY, lCursor.getInt(lCursor.getColumnIndex(KEY_UPDATE_OVER_WIFI_ONLY)));
				lInitialValues.put(KEY_COLLECT_USAGE_DATA, lCursor.getInt(lCursor.getColumnIndex(KEY_COLLECT_USAGE_DATA)));
				lInitialValues.put(KEY_SIZE_IN_BYTES, lCursor.getLong(lCursor.getColumnIndex(KEY_SIZE_IN_BYTES)));
				lInitialValues.put(KEY_TIME_CREATED_MS, lCursor.getLong(lCursor.getColumnIndex(KEY_TIME_CREATED_MS)));
				lInitialValues.put(KEY_TIME_UPDATED_MS, lCursor.getLong(lCursor.getColumnIndex(KEY_TIME_UPDATED_MS)));

				pDb.insert("contents_list" + '_' + (SUFFIX + 1), null, lInitialValues);
				lCursor.moveToNext();
				lRecords++;
			}
			
			if (Logger.isLogEnabled()) {
				Logger.log(lRecords + " records moved");
			}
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
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx
	 *            the Context within which to work
	 */
	public ContentDbAdapter(final Context ctx) {
	    
		// The Entering and Exiting log lines in the finally block wrap each method in this class,
		// so the exit is logged even when the body throws.
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}

			mCtx = ctx;

			// Goes through getInstance so that all adapters share one helper, and so one
			// connection, instead of each opening its own.
			mDbHelper = DatabaseHelper.getInstance(ctx);
			// Opening the writable database is the step that creates or upgrades the file through
			// onCreate or onUpgrade, so that work happens on whatever thread builds the adapter.
			mDb = mDbHelper.getWritableDatabase();
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * Returns the shared handle opened in the constructor. Callers can run their own statements or
	 * transactions on the same connection the adapter uses.
	 */
	public SQLiteDatabase getDatabase() {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}

			return mDb;
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * Create a new content using the fields supplied. If the content is
	 * successfully created return the new rowId for it, otherwise return
	 * a -1 to indicate failure.
	 * 
	 * @param content
	 * @return rowId or -1 if failed
	 */
	public long createContent(final Content content) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			// Writes to the main table; createTempContent does the same with the temp table.
			return createContent(content, CONTENT_LIST_TABLE);
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * Inserts into the temp table. It returns the new row id, or -1 when the insert fails, as
	 * createContent does.
	 */
	public long createTempContent(final Content content) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			return createContent(content, CONTENT_LIST_TEMP_TABLE);
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * Copies every Content field except its row id into ContentValues, so SQLite assigns a fresh
	 * _id each time. Calling this twice with the same content gives two rows with the same
	 * content_id.
	 */
	private long createContent(final Content content, final String tableName) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			final ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_CONTENT_ID, content.getContentId());
			initialValues.put(KEY_CONTENT_GROUP_ID, content.getContentGroupId());
			initialValues.put(KEY_APPLICATION_ID, content.getApplicationId());
			initialValues.put(KEY_NAME, content.getName());
			initialValues.put(KEY_TYPE, content.getType());
			initialValues.put(KEY_URI, content.getUri());
			// Each Boolean is bound as 1 or 0; cursorToContent reads a nonzero value back as true.
			initialValues.put(KEY_UPDATE_OVER_WIFI_ONLY, content.isUpdateOverWifiOnly());
			initialValues.put(KEY_COLLECT_USAGE_DATA, content.isCollectUsageData());
			initialValues.put(KEY_SIZE_IN_BYTES, content.getSizeInBytes());
			initialValues.put(KEY_TIME_CREATED_MS, content.getTimeCreatedMs());
			initialValues.put(KEY_TIME_UPDATED_MS, content.getTimeUpdatedMs());

			// SQLiteDatabase.insert reports a failed insert by returning -1 instead of throwing,
			// so callers must check the result.
			return mDb.insert(tableName, null, initialValues);
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * Delete the content with the given content id
	 * 
	 * @param contentId
	 *            id of content to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteContent(final long contentId) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			// Targets the main table; deleteTempContent repeats this on the temp table.
			return deleteContent(contentId, CONTENT_LIST_TABLE);
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	public boolean deleteTempContent(final long contentId) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			return deleteContent(contentId, CONTENT_LIST_TEMP_TABLE);
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * The long id is joined straight into the where clause, so no bind arguments are needed. Every
	 * row with that content_id is removed. The result is true when at least one row went, and
	 * false when none matched.
	 */
	private boolean deleteContent(final long contentId, final String tableName) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			return mDb.delete(tableName, KEY_CONTENT_ID + '=' + contentId, null) > 0;
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	public boolean deleteAllContents() {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			// Clears every row of the main content table but leaves the tag tables as they are.
			return deleteAllContents(CONTENT_LIST_TABLE);
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	public boolean deleteAllTempContents() {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			// Clears the temp content table; deleteAllTempContentTags clears the temp tag table.
			return deleteAllContents(CONTENT_LIST_TEMP_TABLE);
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * A null where clause deletes every row and returns the count. An already empty table
	 * therefore yields false, not an error.
	 */
	private boolean deleteAllContents(final String tableName) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			return mDb.delete(tableName, null, null) > 0;
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * Return a list of all contents in the database
	 * 
	 * @return list of all contents
	 */
	public List<Content> fetchAllContents() {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			return fetchAllContents(CONTENT_LIST_TABLE);
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	public List<Content> fetchAllTempContents() {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			return fetchAllContents(CONTENT_LIST_TEMP_TABLE);
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * Reads every row of the given table with no ORDER BY, so the order is whatever SQLite
	 * returns. On an empty table moveToFirst fails and isAfterLast is true, so the loop never runs
	 * and an empty list comes back. The cursor is closed in finally after the list is built.
	 */
	private List<Content> fetchAllContents(final String tableName) {
		Cursor lCursor = null;
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			final List<Content> lContents = new ArrayList<Content>();
			lCursor = mDb.query(tableName, new String[] { KEY_ROWID, KEY_CONTENT_ID, KEY_CONTENT_GROUP_ID, KEY_APPLICATION_ID, KEY_NAME, KEY_TYPE, KEY_URI, KEY_UPDATE_OVER_WIFI_ONLY, KEY_COLLECT_USAGE_DATA,
					KEY_SIZE_IN_BYTES, KEY_TIME_CREATED_MS, KEY_TIME_UPDATED_MS }, null, null, null, null, null);

			if (lCursor != null) {
				lCursor.moveToFirst();
			}

			while (!lCursor.isAfterLast()) {
				final Content lContent = cursorToContent(lCursor);
				lContents.add(lContent);
				lCursor.moveToNext();
			}
			return lContents;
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
	 * Searches the main table only. The type is bound as text from pContentType.getType() and must
	 * equal the string stored from Content.getType() exactly.
	 */
	public List<Content> fetchContentsByType(final ContentType pContentType) {
        Cursor lCursor = null;
        try {
            if (Logger.isLogEnabled()) {
                Logger.log("Entering");
            }
            final List<Content> lContents = new ArrayList<Content>();
            lCursor = mDb.query(CONTENT_LIST_TABLE, new String[] { KEY_ROWID, KEY_CONTENT_ID, KEY_CONTENT_GROUP_ID, KEY_APPLICATION_ID, KEY_NAME, KEY_TYPE, KEY_URI, KEY_UPDATE_OVER_WIFI_ONLY, KEY_COLLECT_USAGE_DATA,
                    KEY_SIZE_IN_BYTES, KEY_TIME_CREATED_MS, KEY_TIME_UPDATED_MS }, KEY_TYPE + "= ?",
                    new String[] { String.valueOf(pContentType.getType()) }, null, null, null);

            if (lCursor != null) {
                lCursor.moveToFirst();
            }

            while (!lCursor.isAfterLast()) {
                final Content lContent = cursorToContent(lCursor);
                lContents.add(lContent);
                lCursor.moveToNext();
            }
            return lContents;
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
	 * Two steps: find tag rows for the tag in the main tag table, then load each content with
	 * fetchContent. The result follows the order of the tag rows. A tag row whose content is
	 * absent adds a null entry, and repeated tag rows add the same content more than once.
	 */
	public List<Content> fetchContentsByTag(final String tag) {
	    try {
            if (Logger.isLogEnabled()) {
                Logger.log("Entering");
            }
            final List<Content> lContents = new ArrayList<Content>();
            final List<ContentTag> lContentTags = fetchContentTags(tag);
            final Iterator<ContentTag> iterator = lContentTags.iterator();
            while (iterator.hasNext()) {
                final ContentTag lContentTag = iterator.next();
                lContents.add(fetchContent(lContentTag.getContentId()));
            }
            return lContents;
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
	}
	
	/**
	 * True when the main tag table has at least one row for both this content id and this tag. An
	 * empty result gives false, as would a null list.
	 */
	public boolean doesContentTagExist(final Long contentId, final String tag) {
	    try {
            if (Logger.isLogEnabled()) {
                Logger.log("Entering");
            }
            
            final List<ContentTag> lContentTags = fetchContentTags(contentId, tag);
            if (lContentTags == null || lContentTags.isEmpty()) {
                return false;
            }
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
	    return true;
	}

	/**
	 * Paged read of the main table; see the private overload for how page numbers map to rows.
	 */
	public List<Content> fetchAllContents(int page, int rowsPerPage) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			return fetchAllContents(page, rowsPerPage, CONTENT_LIST_TABLE);
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * Paged read of the temp table; it uses the same page arithmetic as the main-table version.
	 */
	public List<Content> fetchAllTempContents(int page, int rowsPerPage) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			return fetchAllContents(page, rowsPerPage, CONTENT_LIST_TEMP_TABLE);
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * Pages are numbered from 1. The query asks for the first page*rowsPerPage rows and then skips
	 * the earlier pages on the cursor. For example, page 3 with 10 rows per page sets LIMIT 30,
	 * moves to position 20 and returns rows 20 to 29. Page 0 sets LIMIT 0 and returns an empty
	 * list. A page past the end leaves the cursor after the last row, which also gives an empty
	 * list.
	 */
	private List<Content> fetchAllContents(int page, int rowsPerPage,
			final String tableName) {
		Cursor lCursor = null;
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}

			// Set the limit of retrieved records to pageNumber * rowsLimit
			final String limit = String.valueOf(page * rowsPerPage);

			final List<Content> lContents = new ArrayList<Content>();
			lCursor = mDb.query(tableName, new String[] { KEY_ROWID,
					KEY_CONTENT_ID, KEY_CONTENT_GROUP_ID, KEY_APPLICATION_ID,
					KEY_NAME, KEY_TYPE, KEY_URI, KEY_UPDATE_OVER_WIFI_ONLY,
					KEY_COLLECT_USAGE_DATA, KEY_SIZE_IN_BYTES, KEY_TIME_CREATED_MS,
					KEY_TIME_UPDATED_MS }, null, null, null, null, null, limit);

			// Only pages above 1 need the jump. Page 1 and lower start from the first row like the
			// unpaged reads.
			if (lCursor != null && page > 1) {
				// Move cursor to first record of current page
				lCursor.moveToPosition((page - 1) * rowsPerPage);
			} else if (lCursor != null) {
				lCursor.moveToFirst();
			}

			while (!lCursor.isAfterLast()) {
				final Content lContent = cursorToContent(lCursor);
				lContents.add(lContent);
				lCursor.moveToNext();
			}
			return lContents;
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
	 * Looks in the main table and returns null when no row has this content id.
	 */
	public Content fetchContent(final Long contentId) throws SQLException {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			return fetchContent(contentId, CONTENT_LIST_TABLE);
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	public Content fetchTempContent(final Long contentId) throws SQLException {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			return fetchContent(contentId, CONTENT_LIST_TEMP_TABLE);
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * The loop walks every matching row and keeps overwriting lContent. If several rows share the
	 * content_id, the last one in cursor order is returned, and with none it returns null.
	 */
	private Content fetchContent(final Long pContentId, final String pTableName)
			throws SQLException {
		Cursor lCursor = null;
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}

			Content lContent = null;
			lCursor = mDb.query(false, pTableName, new String[] { KEY_ROWID,
					KEY_CONTENT_ID, KEY_CONTENT_GROUP_ID, KEY_APPLICATION_ID,
					KEY_NAME, KEY_TYPE, KEY_URI, KEY_UPDATE_OVER_WIFI_ONLY,
					KEY_COLLECT_USAGE_DATA, KEY_SIZE_IN_BYTES, KEY_TIME_CREATED_MS,
					KEY_TIME_UPDATED_MS }, KEY_CONTENT_ID + '=' + pContentId,
					null, null, null, null, null);

			if (lCursor != null) {
				lCursor.moveToFirst();
			}
			while (!lCursor.isAfterLast()) {
				lContent = cursorToContent(lCursor);
				lCursor.moveToNext();
			}
			return lContent;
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
	 * Returns every main-table row in the group. The projection lists time_created_ms earlier than
	 * the other reads do, which makes no difference because cursorToContent finds each column by
	 * name.
	 */
	public List<Content> fetchContentByContentGroupId(
			final Long contentGroupId) throws SQLException {
		Cursor lCursor = null;
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}

			final List<Content> lContents = new ArrayList<Content>();
			lCursor = mDb.query(CONTENT_LIST_TABLE, new String[] { KEY_ROWID,
					KEY_CONTENT_ID, KEY_CONTENT_GROUP_ID, KEY_APPLICATION_ID,
					KEY_NAME, KEY_TYPE, KEY_URI, KEY_TIME_CREATED_MS,
					KEY_UPDATE_OVER_WIFI_ONLY, KEY_COLLECT_USAGE_DATA, KEY_SIZE_IN_BYTES,
					KEY_TIME_UPDATED_MS }, KEY_CONTENT_GROUP_ID + '='
					+ contentGroupId, null, null, null, null);

			if (lCursor != null) {
				lCursor.moveToFirst();
			}
			while (!lCursor.isAfterLast()) {
				final Content lContent = cursorToContent(lCursor);
				lContents.add(lContent);
				lCursor.moveToNext();
			}
			return lContents;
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
	 * The group id is joined into the text as a number, while the type is bound through "?". Both
	 * conditions must hold, and only the main table is searched.
	 */
	public List<Content> fetchContentByContentGroupIdAndType(
            final Long contentGroupId, final ContentType pContentType) throws SQLException {
        Cursor lCursor = null;
        try {
            if (Logger.isLogEnabled()) {
                Logger.log("Entering");
            }

            final List<Content> lContents = new ArrayList<Content>();
            lCursor = mDb.query(CONTENT_LIST_TABLE, new String[] { KEY_ROWID,
                    KEY_CONTENT_ID, KEY_CONTENT_GROUP_ID, KEY_APPLICATION_ID,
                    KEY_NAME, KEY_TYPE, KEY_URI, KEY_TIME_CREATED_MS,
                    KEY_UPDATE_OVER_WIFI_ONLY, KEY_COLLECT_USAGE_DATA, KEY_SIZE_IN_BYTES,
                    KEY_TIME_UPDATED_MS }, KEY_CONTENT_GROUP_ID + '='
                    + contentGroupId + " and " + KEY_TYPE + "=?",
                    new String[] { String.valueOf(pContentType.getType()) }, null, null, null);

            if (lCursor != null) {
                lCursor.moveToFirst();
            }
            while (!lCursor.isAfterLast()) {
                final Content lContent = cursorToContent(lCursor);
                lContents.add(lContent);
                lCursor.moveToNext();
            }
            return lContents;
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
            if (lCursor != null) {
                lCursor.close();
            }
        }
    }

	/*
	 * Convert the cursor to content
	 */
	private Content cursorToContent(final Cursor pCursor) {
		final Content lContent = new Content();
		// Every column is found by name with getColumnIndex, so any query feeding this method must
		// include all twelve columns in its projection, in any order.
		lContent.setId(pCursor.getLong(pCursor.getColumnIndex(KEY_ROWID)));
		lContent.setContentId(pCursor.getLong(pCursor
				.getColumnIndex(KEY_CONTENT_ID)));
		lContent.setContentGroupId(pCursor.getLong(pCursor
				.getColumnIndex(KEY_CONTENT_GROUP_ID)));
		lContent.setApplicationId(pCursor.getLong(pCursor
				.getColumnIndex(KEY_APPLICATION_ID)));
		lContent.setName(pCursor.getString(pCursor.getColumnIndex(KEY_NAME)));
		lContent.setType(pCursor.getString(pCursor.getColumnIndex(KEY_TYPE)));
		lContent.setUri(pCursor.getString(pCursor.getColumnIndex(KEY_URI)));
		// The stored value maps to true when nonzero and to false when zero, matching the 1 or 0
		// written by createContent and updateContent.
		final boolean lUpdateOverWifiOnly = pCursor.getInt(pCursor
				.getColumnIndex(KEY_UPDATE_OVER_WIFI_ONLY)) == 0 ? false : true;
		lContent.setUpdateOverWifiOnly(lUpdateOverWifiOnly);
		final boolean lCollectUsageData = pCursor.getInt(pCursor
		        .getColumnIndex(KEY_COLLECT_USAGE_DATA)) == 0 ? false : true;
		lContent.setCollectUsageData(lCollectUsageData);
		lContent.setSizeInBytes(pCursor.getLong(pCursor.getColumnIndex(KEY_SIZE_IN_BYTES)));
		lContent.setTimeCreatedMs(pCursor.getLong(pCursor
				.getColumnIndex(KEY_TIME_CREATED_MS)));
		lContent.setTimeUpdatedMs(pCursor.getLong(pCursor
				.getColumnIndex(KEY_TIME_UPDATED_MS)));
		return lContent;
	}

	/**
	 * Update the content
	 * 
	 * @param content
	 *            content to update
	 * @return true if the content was successfully updated, false otherwise
	 */
	public boolean updateContent(final Content content) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			// Updates the main table; updateTempContent applies the same change to the temp table.
			return updateContent(content, CONTENT_LIST_TABLE);
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	public boolean updateTempContent(final Content content) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			return updateContent(content, CONTENT_LIST_TEMP_TABLE);
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * Rewrites all columns of every row whose content_id matches, ignoring the Content's own row
	 * id. It returns false when no row matched; no row is inserted in that case.
	 */
	private boolean updateContent(final Content content, final String tableName) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			final ContentValues lContentValues = new ContentValues();
			lContentValues.put(KEY_CONTENT_ID, content.getContentId());
			lContentValues.put(KEY_CONTENT_GROUP_ID, content.getContentGroupId());
			lContentValues.put(KEY_APPLICATION_ID, content.getApplicationId());
			lContentValues.put(KEY_NAME, content.getName());
			lContentValues.put(KEY_TYPE, content.getType());
			lContentValues.put(KEY_URI, content.getUri());
			lContentValues.put(KEY_UPDATE_OVER_WIFI_ONLY, content.isUpdateOverWifiOnly());
			lContentValues.put(KEY_COLLECT_USAGE_DATA, content.isCollectUsageData());
			lContentValues.put(KEY_SIZE_IN_BYTES, content.getSizeInBytes());
			lContentValues.put(KEY_TIME_CREATED_MS, content.getTimeCreatedMs());
			lContentValues.put(KEY_TIME_UPDATED_MS, content.getTimeUpdatedMs());
			return mDb.update(tableName, lContentValues, KEY_CONTENT_ID + '='
					+ content.getContentId(), null) > 0;
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * Return the latest update timestamp of the stored contents
	 * 
	 * @return the latest update time in ms, or 0 if there is none
	 */
	public long getLastKnownTimestamp() {
		Cursor lCursor = null;

		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}
			// Sorting by time_updated_ms descending puts the newest update in the first row, so
			// only that row is read. SQLite sorts NULL as the smallest value, so rows without a
			// time come last.
			lCursor = mDb.query(CONTENT_LIST_TABLE, new String[] { KEY_ROWID,
					KEY_CONTENT_ID, KEY_CONTENT_GROUP_ID, KEY_APPLICATION_ID,
					KEY_NAME, KEY_TYPE, KEY_URI, KEY_UPDATE_OVER_WIFI_ONLY,
					KEY_COLLECT_USAGE_DATA, KEY_SIZE_IN_BYTES, KEY_TIME_CREATED_MS,
					KEY_TIME_UPDATED_MS }, null, null, null, null, KEY_TIME_UPDATED_MS + " DESC");

			if (lCursor == null) {
				if (Logger.isWarnEnabled()) {
					Logger.warn("Cursor is NULL");
				}
				// A null cursor and an empty table both lead to 0, so 0 means no known update
				// time.
				return 0;
			} else if (lCursor.moveToFirst()) {
				return lCursor.getLong(lCursor
						.getColumnIndex(KEY_TIME_UPDATED_MS));
			} else {
				if (Logger.isWarnEnabled()) {
					Logger.warn("Cursor is EMPTY");
				}
			}

		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}

			if (lCursor != null) {
				lCursor.close();
			}
		}

		return 0;
	}

    /**
     * Create a new contentTag using the fields supplied. If the contentTag is
     * successfully created then return the new rowId for it, otherwise return
     * a -1 to indicate failure.
     * 
     * @param contentTag
     * @return rowId or -1 if failed
     */
    public long createContentTag(final ContentTag contentTag) {
        try {
            if (Logger.isLogEnabled()) {
                Logger.log("Entering");
            }
            // Inserts into the main tag table; createTempContentTag targets the temp one.
            return createContentTag(contentTag, CONTENT_TAGS_TABLE);
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    public long createTempContentTag(final ContentTag contentTag) {
        try {
            if (Logger.isLogEnabled()) {
                Logger.log("Entering");
            }
            return createContentTag(contentTag, CONTENT_TAGS_TEMP_TABLE);
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    /**
     * Stores only the content id and tag text and lets SQLite assign _id. It does not check for an
     * existing identical pair, and returns the insert row id or -1.
     */
    private long createContentTag(final ContentTag contentTag, final String tableName) {
        try {
            if (Logger.isLogEnabled()) {
                Logger.log("Entering");
            }
            final ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_CONTENT_ID, contentTag.getContentId());
            initialValues.put(KEY_TAG, contentTag.getTag());

            return mDb.insert(tableName, null, initialValues);
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    public boolean deleteAllContentTags() {
        try {
            if (Logger.isLogEnabled()) {
                Logger.log("Entering");
            }
            // Removes every row of the main tag table; content rows are not touched.
            return deleteAllContentTags(CONTENT_TAGS_TABLE);
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    public boolean deleteAllTempContentTags() {
        try {
            if (Logger.isLogEnabled()) {
                Logger.log("Entering");
            }
            return deleteAllContentTags(CONTENT_TAGS_TEMP_TABLE);
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    /**
     * Empties the given tag table. The result is false when it already held no rows.
     */
    private boolean deleteAllContentTags(final String tableName) {
        try {
            if (Logger.isLogEnabled()) {
                Logger.log("Entering");
            }
            return mDb.delete(tableName, null, null) > 0;
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }
    
    public boolean deleteContentTag(final Long contentId, final String tag) {
        try {
            if (Logger.isLogEnabled()) {
                Logger.log("Entering");
            }
            // Deletes from the main tag table; deleteTempContentTag runs the same delete on the
            // temp table.
            return deleteContentTag(CONTENT_TAGS_TABLE, contentId, tag);
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }
    
    public boolean deleteTempContentTag(final Long contentId, final String tag) {
        try {
            if (Logger.isLogEnabled()) {
                Logger.log("Entering");
            }
            return deleteContentTag(CONTENT_TAGS_TEMP_TABLE, contentId, tag);
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    /**
     * The content id is joined into the clause and the tag is bound. String.valueOf turns a null
     * tag into the text "null", so a null tag only matches a row holding that literal text, never
     * a NULL column.
     */
    private boolean deleteContentTag(final String tableName, final Long contentId, final String tag) {
        try {
            if (Logger.isLogEnabled()) {
                Logger.log("Entering");
            }
            return mDb.delete(tableName, KEY_CONTENT_ID + '=' + contentId + " and " + KEY_TAG + "= ?",
                    new String[] { String.valueOf(tag) }) > 0;
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }
    
    /**
     * Reads the main tag table only, matching both content id and tag the same way
     * deleteContentTag does. An empty list means the pair is absent.
     */
    public List<ContentTag> fetchContentTags(final Long contentId, final String tag) {
        Cursor lCursor = null;
        try {
            if (Logger.isLogEnabled()) {
                Logger.log("Entering");
            }
            final List<ContentTag> lContentTags = new ArrayList<ContentTag>();
            lCursor = mDb.query(CONTENT_TAGS_TABLE, new String[] { KEY_ROWID, KEY_CONTENT_ID, KEY_TAG }, KEY_CONTENT_ID + '=' + contentId + " and " + KEY_TAG + "= ?",
                    new String[] { String.valueOf(tag) }, null, null, null);

            if (lCursor != null) {
                lCursor.moveToFirst();
            }

            while (!lCursor.isAfterLast()) {
                final ContentTag lContentTag = cursorToContentTag(lCursor);
                lContentTags.add(lContentTag);
                lCursor.moveToNext();
            }
            return lContentTags;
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
     * Returns every main-tag-table row carrying this tag, across all content ids.
     * fetchContentsByTag builds its result from this list.
     */
    public List<ContentTag> fetchContentTags(final String tag) {
        Cursor lCursor = null;
        try {
            if (Logger.isLogEnabled()) {
                Logger.log("Entering");
            }
            final List<ContentTag> lContentTags = new ArrayList<ContentTag>();
            lCursor = mDb.query(CONTENT_TAGS_TABLE, new String[] { KEY_ROWID, KEY_CONTENT_ID, KEY_TAG }, KEY_TAG + "= ?",
                    new String[] { String.valueOf(tag) }, null, null, null);

            if (lCursor != null) {
                lCursor.moveToFirst();
            }

            while (!lCursor.isAfterLast()) {
                final ContentTag lContentTag = cursorToContentTag(lCursor);
                lContentTags.add(lContentTag);
                lCursor.moveToNext();
            }
            return lContentTags;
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
     * Returns every row of the main tag table in the order SQLite gives.
     */
    public List<ContentTag> fetchAllContentTags() {
        try {
            if (Logger.isLogEnabled()) {
                Logger.log("Entering");
            }
            return fetchAllContentTags(CONTENT_TAGS_TABLE);
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    /**
     * Returns every row of the temp tag table in the order SQLite gives.
     */
    public List<ContentTag> fetchAllTempContentTags() {
        try {
            if (Logger.isLogEnabled()) {
                Logger.log("Entering");
            }
            return fetchAllContentTags(CONTENT_TAGS_TEMP_TABLE);
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    /**
     * Like the content reads, an empty table gives an empty list, and the cursor is closed in
     * finally.
     */
    private List<ContentTag> fetchAllContentTags(final String tableName) {
        Cursor lCursor = null;
        try {
            if (Logger.isLogEnabled()) {
                Logger.log("Entering");
            }
            final List<ContentTag> lContentTags = new ArrayList<ContentTag>();
            lCursor = mDb.query(tableName, new String[] { KEY_ROWID, KEY_CONTENT_ID, KEY_TAG }, null, null, null, null, null);

            if (lCursor != null) {
                lCursor.moveToFirst();
            }

            while (!lCursor.isAfterLast()) {
                final ContentTag lContentTag = cursorToContentTag(lCursor);
                lContentTags.add(lContentTag);
                lCursor.moveToNext();
            }
            return lContentTags;
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
            if (lCursor != null) {
                lCursor.close();
            }
        }
    }

    /*
     * Convert the cursor to content tag
     */
    private ContentTag cursorToContentTag(final Cursor pCursor) {
        final ContentTag lContentTag = new ContentTag();
        // Reads by column name, so any query feeding this method must project _id, content_id and
        // tag.
        lContentTag.setId(pCursor.getLong(pCursor.getColumnIndex(KEY_ROWID)));
        lContentTag.setContentId(pCursor.getLong(pCursor.getColumnIndex(KEY_CONTENT_ID)));
        lContentTag.setTag(pCursor.getString(pCursor.getColumnIndex(KEY_TAG)));
        return lContentTag;
    }
}
