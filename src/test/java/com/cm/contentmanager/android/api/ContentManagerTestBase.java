/*
 * Gives each test a fresh device and backend. Before every test it clears the SDK's static
 * singletons and mounts external storage. It also starts a BackendStub, serving files from a
 * temporary folder, on the port of the system property com.cm.contentmanager.android.api.base_url.
 * Tests seed the device with store and png, seed the backend with item and serve, and drive
 * DownloaderService with run. The SDK writes from other threads, so waitFor, assertRows and
 * alarmIntent poll instead of reading once.
 */
package com.cm.contentmanager.android.api;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.os.Environment;

import com.cm.contentmanager.android.api.download.DownloaderService;
import com.cm.contentmanager.android.api.internal.config.Configuration;
import com.cm.contentmanager.android.api.internal.content.ContentDbAdapter;
import com.cm.contentmanager.android.api.internal.content.ContentTag;
import com.cm.contentmanager.android.api.internal.contentdownloadstats.ContentDownloadStatsHelper;
import com.cm.contentmanager.android.api.internal.contentstats.ContentStatsHelper;
import com.cm.contentmanager.android.api.internal.contentstats.StatsDbAdapter;
import com.cm.contentmanager.android.api.internal.contentstats.unmanaged.UnmanagedContentStatsHelper;
import com.cm.contentmanager.android.api.internal.util.BitmapDrawableCache;
import com.cm.contentmanager.android.api.internal.util.UriManager;
import com.cm.contentmanager.android.api.internal.util.Utils;
import com.cm.contentmanager.backend.BackendStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The one test helper: resets the library's singletons, plays a device with mounted storage,
 * and runs the backend stand-in on the port of the base URL that the build sets.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ContentManagerTestBase {
	/**
	 * The keys start() passes to the factory, which the SDK saves to its preferences.
	 */
	protected static final String CLIENT_KEY = "client-1";
	protected static final String TRACKING_ID = "UA-1";

	/**
	 * A new folder for each test, deleted afterwards, so backend files never carry over between
	 * tests.
	 */
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	protected Application mApp;
	protected File mData;
	protected BackendStub mBackend;

	@Before
	public void setUpDevice() throws Exception {
		// Cleared before anything else, so the next getInstance builds a new manager and new
		// database helpers for this test's Application.
		resetSingletons();
		mApp = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mData = mFolder.newFolder("backend");
		// The property must name a URL with an explicit port. Without the property URI.create
		// fails, and getPort gives -1 when the URL has no port.
		mBackend = new BackendStub(URI.create(System.getProperty("com.cm.contentmanager.android.api.base_url")).getPort(), mData);
	}

	@After
	public void stopBackend() {
		// Frees the port so the next test's BackendStub can bind it.
		mBackend.stop();
	}

	private static void resetSingletons() throws Exception {
		// Each pair is a class and the name of one of its static fields. A renamed field makes
		// getDeclaredField throw NoSuchFieldException, and every test then fails in setup.
		Object[][] lFields = { { ContentManagerFactory.class, "mContentManager" }, { ContentDbAdapter.class, "mDbHelper" },
				{ ContentStatsHelper.class, "mContentStatsHelper" }, { UnmanagedContentStatsHelper.class, "mContentStatsHelper" },
				{ ContentDownloadStatsHelper.class, "mContentDownloadStatsHelper" },
				{ BitmapDrawableCache.class, "mBitmapDrawableCache" }, { UriManager.class, "mUriManager" } };
		for (Object[] lField : lFields) {
			Field f = ((Class<?>) lField[0]).getDeclaredField((String) lField[1]);
			f.setAccessible(true);
			// Open helpers are closed before their field is nulled, so no database handle survives
			// into the next test.
			if (f.get(null) instanceof SQLiteOpenHelper) {
				((SQLiteOpenHelper) f.get(null)).close();
			}
			f.set(null, null);
		}
		// StatsDbAdapter keeps its helpers in a static map; they are closed and the map is cleared
		// in place instead of replaced.
		Field lStatsHelpers = StatsDbAdapter.class.getDeclaredField("mDbHelpers");
		lStatsHelpers.setAccessible(true);
		Map<?, ?> lHelpers = (Map<?, ?>) lStatsHelpers.get(null);
		for (Object lHelper : lHelpers.values()) {
			((SQLiteOpenHelper) lHelper).close();
		}
		lHelpers.clear();
	}

	/**
	 * Always the same keys; the factory returns any instance it has already made.
	 */
	protected ContentManager start() {
		return ContentManagerFactory.getInstance(mApp, CLIENT_KEY, TRACKING_ID);
	}

	/** Stores a content with the program's own adapter; a width above 0 writes its image file. */
	protected File store(long pId, long pGroup, ContentType pType, int pWidth, String... pTags) throws Exception {
		ContentDbAdapter lAdapter = new ContentDbAdapter(mApp);
		com.cm.contentmanager.android.api.internal.content.Content lContent = new com.cm.contentmanager.android.api.internal.content.Content();
		lContent.setContentId(pId);
		lContent.setContentGroupId(pGroup);
		lContent.setApplicationId(7);
		lContent.setName("content " + pId);
		lContent.setType(pType.getType());
		lContent.setUri("http://127.0.0.1:1/" + pId);
		// Ids ending in 9 collect no usage data, so 19 gives false while 1 and 2 give true.
		lContent.setCollectUsageData(pId % 10 != 9);
		lAdapter.createContent(lContent);
		for (String lTag : pTags) {
			ContentTag lContentTag = new ContentTag();
			lContentTag.setContentId(pId);
			lContentTag.setTag(lTag);
			lAdapter.createContentTag(lContentTag);
		}
		// The same id-named path the SDK uses in getStorageDirectory; this call throws if storage
		// is unmounted.
		File lFile = new File(Utils.getStorageDirectory(), String.valueOf(pId));
		if (pWidth > 0) {
			// The height is half the width, so 400 gives 400x200. A width of 0 writes nothing and
			// returns the path of a missing file.
			png(lFile, pWidth, pWidth / 2);
		}
		return lFile;
	}

	/** Writes a PNG of the given size, one solid colour. */
	protected static File png(File pFile, int pWidth, int pHeight) throws Exception {
		Bitmap lBitmap = Bitmap.createBitmap(pWidth, pHeight, Bitmap.Config.ARGB_8888);
		lBitmap.eraseColor(0xff3366cc);
		// Creates the parent folder first, so a direct call on a fresh path works too.
		pFile.getParentFile().mkdirs();
		try (FileOutputStream lOut = new FileOutputStream(pFile)) {
			lBitmap.compress(Bitmap.CompressFormat.PNG, 100, lOut);
		}
		return pFile;
	}

	/** A content of the backend's list, its creative named file; one whose id ends in 9 collects no usage data. */
	protected static JSONObject item(long pId, long pGroup, String pType, String pFile, long pUpdated, String... pTags) throws Exception {
		// Builds the backend's version of the rows that store writes: pFile names the creative and
		// the tags form a JSON array. timeCreatedMs is fixed at 1000, and pUpdated sets
		// timeUpdatedMs.
		return new JSONObject().put("contentId", pId).put("contentGroupId", pGroup).put("applicationId", 7).put("name", "content " + pId)
				.put("type", pType).put("file", pFile).put("timeCreatedMs", 1000).put("timeUpdatedMs", pUpdated)
				.put("updateOverWifiOnly", false).put("collectUsageData", pId % 10 != 9).put("tags", new JSONArray(pTags));
	}

	/** Gives the stand-in a client's content list. */
	protected void serve(String pClientKey, JSONObject... pItems) throws Exception {
		// Each client key gets its own folder under mData, the folder handed to BackendStub,
		// holding contents.json.
		File lFolder = new File(mData, pClientKey);
		lFolder.mkdirs();
		JSONArray lList = new JSONArray();
		for (JSONObject lItem : pItems) {
			lList.put(lItem);
		}
		try (FileOutputStream lOut = new FileOutputStream(new File(lFolder, "contents.json"))) {
			lOut.write(lList.toString().getBytes("UTF-8"));
		}
	}

	/** Runs an intent through DownloaderService as Android would. */
	protected static void run(Intent pIntent) {
		// Runs on the calling thread, so the intent's work is finished when this returns.
		Robolectric.buildIntentService(DownloaderService.class, pIntent).create().handleIntent();
	}

	/** Waits for a table to reach the count of rows, then checks that no more come. */
	protected void assertRows(final String pDatabase, final String pTable, final int pCount) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits for at least the count rather than exactly it, so the wait ends as soon as
				// the count is reached.
				return rows(pDatabase, pTable) >= pCount;
			}
		});
		// The extra 300 ms lets late writes land, so a count that overshoots fails the exact check
		// below.
		Thread.sleep(300);
		org.junit.Assert.assertEquals(pCount, rows(pDatabase, pTable));
	}

	protected int rows(String pDatabase, String pTable) {
		File lFile = mApp.getDatabasePath(pDatabase);
		// A database that was never created counts as 0 rows.
		if (!lFile.exists()) {
			return 0;
		}
		// Opened read-only on the file, beside the SDK's own connection.
		SQLiteDatabase lDb = SQLiteDatabase.openDatabase(lFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try {
			return (int) DatabaseUtils.queryNumEntries(lDb, pTable);
		} catch (SQLiteException e) {
			// The database is still being created on another thread.
			return 0;
		} finally {
			lDb.close();
		}
	}

	/** The intent of the scheduled alarm that carries the message type. */
	protected Intent alarmIntent(String pMessageType) throws Exception {
		final ShadowAlarmManager lAlarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits for all five alarms so that a type scheduled late is not missed; the
				// method returns null when none carries the type.
				return lAlarms.getScheduledAlarms().size() == 5;
			}
		});
		for (ShadowAlarmManager.ScheduledAlarm lAlarm : lAlarms.getScheduledAlarms()) {
			Intent lIntent = shadowOf(lAlarm.operation).getSavedIntent();
			if (pMessageType.equals(lIntent.getStringExtra(Configuration.MESSAGE_TYPE))) {
				return lIntent;
			}
		}
		return null;
	}

	protected static void waitFor(Callable<Boolean> pCondition) throws Exception {
		// Gives up after 20 seconds with an AssertionError, checking every 50 ms.
		long lEnd = System.currentTimeMillis() + 20000;
		while (!pCondition.call()) {
			if (System.currentTimeMillis() > lEnd) {
				throw new AssertionError("Timed out waiting");
			}
			Thread.sleep(50);
		}
	}
}
