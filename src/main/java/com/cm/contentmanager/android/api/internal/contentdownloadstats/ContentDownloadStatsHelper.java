/*
 * Builds a download statistic for a downloaded Content from its ids, the size of its stored file,
 * the device id, the last known location and the current time, and turns such a record into a
 * JSONObject. getInstance lazily creates the one shared instance, which keeps the first Context
 * passed in and a stats database adapter made from it. saveContentDownloadStat runs convert on a
 * new thread and writes the result through that adapter. It locks on the shared instance so that
 * concurrent saves open, write and close the adapter one at a time.
 */
package com.cm.contentmanager.android.api.internal.contentdownloadstats;

import android.content.Context;
import android.location.Location;

import com.cm.contentmanager.android.api.internal.content.Content;
import com.cm.contentmanager.android.api.internal.util.Utils;
import com.cm.contentmanager.android.api.util.ExternalStorageNotReadyException;
import com.cm.contentmanager.android.api.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to help other classes deal with ContentDownloadStat objects.
 * 
 */
public class ContentDownloadStatsHelper {
	private ContentDownloadStatsDbAdapter mContentDownloadStatsDbAdapter;
	private Context mContext;

	/**
	 * Set once by getInstance. Later calls return it unchanged and ignore their Context argument.
	 */
	private static ContentDownloadStatsHelper mContentDownloadStatsHelper;

	private ContentDownloadStatsHelper() {
		super();
	}

	/**
	 * Convert/attach data from various sources into a ContentDownloadStat object
	 * 
	 * @param pContent
	 *            - the downloaded Content object
	 * @return ContentDownloadStat populated from the Content, file size, location and time
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws ClassNotFoundException
	 * @throws JSONException
	 * @throws ExternalStorageNotReadyException 
	 */
	public ContentDownloadStat convert(Content pContent) throws FileNotFoundException, IOException,
			ClassNotFoundException, JSONException, ExternalStorageNotReadyException {
		ContentDownloadStat lContentDownloadStat = new ContentDownloadStat();

		lContentDownloadStat.setApplicationId(pContent.getApplicationId());
		lContentDownloadStat.setContentGroupId(pContent.getContentGroupId());
		lContentDownloadStat.setContentId(pContent.getContentId());
		// The file is looked up under the storage directory by content id, so content id 42 gives
		// the path storage directory + separator + "42". Failures from this lookup propagate to
		// the caller of convert.
		long lFileSize = Utils.getFileSize(Utils.getStorageDirectory() + File.separator + pContent.getContentId());
		lContentDownloadStat.setSizeInBytes(lFileSize);

		lContentDownloadStat.setDeviceId(Utils.getDeviceId(mContext));
		Location lLocation = Utils.getLocation(mContext);
		// With no location, the location fields are left unset on the record.
		if (lLocation != null) {
			// Location values are stored as decimal text, so a latitude of 37.5 becomes "37.5".
			lContentDownloadStat.setLatitude(String.valueOf(lLocation.getLatitude()));
			lContentDownloadStat.setLongitude(String.valueOf(lLocation.getLongitude()));
			lContentDownloadStat.setProvider(lLocation.getProvider());
			lContentDownloadStat.setSpeed(String.valueOf(lLocation.getSpeed()));
			lContentDownloadStat.setAccuracy(String.valueOf(lLocation.getAccuracy()));
			lContentDownloadStat.setBearing(String.valueOf(lLocation.getBearing()));
			lContentDownloadStat.setAltitude(String.valueOf(lLocation.getAltitude()));
		}

		// One timestamp is read and used for both the event time and the offset, so the offset
		// always matches the instant recorded.
		long lCurrentTimeMs = System.currentTimeMillis();
		lContentDownloadStat.setEventTimeMs(lCurrentTimeMs);
		// The offset at the event time includes daylight saving, as the zone observes it then.
		TimeZone lTimeZone = TimeZone.getDefault();
		// Adding this offset to eventTimeMs gives local wall-clock time; a UTC+1 zone in summer
		// gives 7200000 ms.
		lContentDownloadStat.setEventTimeZoneOffsetMs(lTimeZone.getOffset(lCurrentTimeMs));

		return lContentDownloadStat;
	}

	/**
	 * Converts a ContentDownloadStat object to a JSONObject
	 * 
	 * @param pContentDownloadStat
	 *            - ContentDownloadStat object to convert to JSONObject
	 * @return JSONObject that represents the ContentDownloadStat object
	 * @throws JSONException
	 */
	public JSONObject toJSONObject(ContentDownloadStat pContentDownloadStat) throws JSONException {
		// Keys match the record's property names. JSONObject.put with a null value removes the
		// key, so fields left unset may be absent from the result.
		JSONObject lContentDownloadStat = new JSONObject();

		lContentDownloadStat.put("contentId", pContentDownloadStat.getContentId());
		lContentDownloadStat.put("applicationId", pContentDownloadStat.getApplicationId());
		lContentDownloadStat.put("contentGroupId", pContentDownloadStat.getContentGroupId());
		lContentDownloadStat.put("sizeInBytes", pContentDownloadStat.getSizeInBytes());
		lContentDownloadStat.put("deviceId", pContentDownloadStat.getDeviceId());
		lContentDownloadStat.put("latitude", pContentDownloadStat.getLatitude());
		lContentDownloadStat.put("longitude", pContentDownloadStat.getLongitude());
		lContentDownloadStat.put("provider", pContentDownloadStat.getProvider());
		lContentDownloadStat.put("speed", pContentDownloadStat.getSpeed());
		lContentDownloadStat.put("accuracy", pContentDownloadStat.getAccuracy());
		lContentDownloadStat.put("bearing", pContentDownloadStat.getBearing());
		lContentDownloadStat.put("altitude", pContentDownloadStat.getAltitude());
		lContentDownloadStat.put("eventTimeMs", pContentDownloadStat.getEventTimeMs());
		lContentDownloadStat.put("eventTimeZoneOffsetMs", pContentDownloadStat.getEventTimeZoneOffsetMs());

		return lContentDownloadStat;
	}

	/**
	 * Get an instance of ContentDownloadStatsHelper
	 * 
	 * @param pContext
	 *            - Context
	 * @return ContentDownloadStatsHelper instance
	 */
	public static ContentDownloadStatsHelper getInstance(Context pContext) {
		// The finally block logs "Exiting" on every return or exception.
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}

			if (mContentDownloadStatsHelper == null) {
				mContentDownloadStatsHelper = new ContentDownloadStatsHelper();
				mContentDownloadStatsHelper.mContext = pContext;
				mContentDownloadStatsHelper.mContentDownloadStatsDbAdapter = new ContentDownloadStatsDbAdapter(pContext);
			}

			return mContentDownloadStatsHelper;
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * Save a content download stat based on this Content event
	 * 
	 * @param pContent
	 *            - the downloaded Content
	 */
	public void saveContentDownloadStat(final Content pContent) {
		// Returns at once without waiting; each call starts its own thread, and the caller never
		// learns whether the save worked.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if (Logger.isLogEnabled()) {
						Logger.log("Entering");
					}

					// Locking on the shared instance keeps one thread from closing the adapter
					// while another is still writing through it.
					synchronized (mContentDownloadStatsHelper) {
						try {
							mContentDownloadStatsDbAdapter.open();
							// convert runs after open and inside the lock. If it throws, nothing
							// is written and the finally block still closes the adapter.
							mContentDownloadStatsDbAdapter.createContentDownloadStat(convert(pContent));
						} finally {
							if (mContentDownloadStatsDbAdapter != null) {
								mContentDownloadStatsDbAdapter.close();
							}
						}
					}
				} catch (Throwable t) {
					// Every failure, including from convert or the database, is logged here and
					// goes no further.
					Logger.error("Unable to save content stat", t);
				} finally {
					if (Logger.isLogEnabled()) {
						Logger.log("Exiting");
					}
				}
			}
		}).start();
	}
}
