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
	/**
	 * The adapter and context are set once by getInstance and shared by every save thread. The
	 * context from the first getInstance call is kept, and later contexts are ignored.
	 */
	private ContentDownloadStatsDbAdapter mContentDownloadStatsDbAdapter;
	private Context mContext;

	/**
	 * This is the single shared instance, and its monitor also serialises the open, insert and
	 * close sequence of all save threads.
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
		// File size, location and clock are read when this method is called, so a stat converted
		// later carries later values.
		ContentDownloadStat lContentStat = new ContentDownloadStat();

		lContentStat.setApplicationId(pContent.getApplicationId());
		lContentStat.setContentGroupId(pContent.getContentGroupId());
		lContentStat.setContentId(pContent.getContentId());
		// The size is that of the file named by the content id inside the storage directory. A
		// content id of 42 reads "<storage dir>/42".
		long lFileSize = Utils.getFileSize(Utils.getStorageDirectory() + File.separator + pContent.getContentId());
		lContentStat.setSizeInBytes(lFileSize);

		lContentStat.setDeviceId(Utils.getDeviceId(mContext));
		Location lLocation = Utils.getLocation(mContext);
		if (lLocation != null) {
			lContentStat.setLatitude(String.valueOf(lLocation.getLatitude()));
			lContentStat.setLongitude(String.valueOf(lLocation.getLongitude()));
			lContentStat.setProvider(lLocation.getProvider());
			lContentStat.setSpeed(String.valueOf(lLocation.getSpeed()));
			lContentStat.setAccuracy(String.valueOf(lLocation.getAccuracy()));
			lContentStat.setBearing(String.valueOf(lLocation.getBearing()));
			lContentStat.setAltitude(String.valueOf(lLocation.getAltitude()));
		}

		long lCurrentTimeMs = System.currentTimeMillis();
		lContentStat.setEventTimeMs(lCurrentTimeMs);
		// The offset at the event time includes daylight saving, as the zone observes it then.
		TimeZone lTimeZone = TimeZone.getDefault();
		lContentStat.setEventTimeZoneOffsetMs(Long.valueOf(lTimeZone.getOffset(lCurrentTimeMs)));

		return lContentStat;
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
		// org.json removes a key whose value is null, so fields never set are left out instead of
		// being sent as null.
		JSONObject lContentStat = new JSONObject();

		lContentStat.put("contentId", pContentDownloadStat.getContentId());
		lContentStat.put("applicationId", pContentDownloadStat.getApplicationId());
		lContentStat.put("contentGroupId", pContentDownloadStat.getContentGroupId());
		lContentStat.put("sizeInBytes", pContentDownloadStat.getSizeInBytes());
		lContentStat.put("deviceId", pContentDownloadStat.getDeviceId());
		lContentStat.put("latitude", pContentDownloadStat.getLatitude());
		lContentStat.put("longitude", pContentDownloadStat.getLongitude());
		lContentStat.put("provider", pContentDownloadStat.getProvider());
		lContentStat.put("speed", pContentDownloadStat.getSpeed());
		lContentStat.put("accuracy", pContentDownloadStat.getAccuracy());
		lContentStat.put("bearing", pContentDownloadStat.getBearing());
		lContentStat.put("altitude", pContentDownloadStat.getAltitude());
		lContentStat.put("eventTimeMs", pContentDownloadStat.getEventTimeMs());
		lContentStat.put("eventTimeZoneOffsetMs", pContentDownloadStat.getEventTimeZoneOffsetMs());

		return lContentStat;
	}

	/**
	 * Get an instance of ContentDownloadStatsHelper
	 * 
	 * @param pContext
	 *            - Context
	 * @return ContentDownloadStatsHelper instance
	 */
	public static ContentDownloadStatsHelper getInstance(Context pContext) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}

			// Only the first call builds the instance and its adapter.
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
		// Each call starts its own thread and returns at once, so the caller never learns whether
		// the save worked.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if (Logger.isLogEnabled()) {
						Logger.log("Entering");
					}

					// Holding the shared instance keeps one thread from closing the adapter while
					// another is still inserting.
					synchronized (mContentDownloadStatsHelper) {
						try {
							mContentDownloadStatsDbAdapter.open();
							mContentDownloadStatsDbAdapter.createContentDownloadStat(convert(pContent));
						} finally {
							if (mContentDownloadStatsDbAdapter != null) {
								mContentDownloadStatsDbAdapter.close();
							}
						}
					}
				} catch (Throwable t) {
					// Catching Throwable keeps every failure, runtime errors included, inside this
					// thread. It is logged and that stat is lost.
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
