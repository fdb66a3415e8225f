package com.cm.contentmanager.android.api.internal.contentstats;

import android.content.Context;
import android.location.Location;

import com.cm.contentmanager.android.api.internal.content.Content;
import com.cm.contentmanager.android.api.internal.content.ContentDbAdapter;
import com.cm.contentmanager.android.api.internal.util.Utils;
import com.cm.contentmanager.android.api.util.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to help other classes deal with ContentStat objects.
 * 
 */
public class ContentStatsHelper {
	/**
	 * This adapter is used only to look up a Content by id for saveContentStat(long).
	 */
	private ContentDbAdapter mContentDbAdapter;

	private ContentStatsDbAdapter mContentStatsDbAdapter;
	private Context mContext;

	/**
	 * This is the single shared instance, and its monitor also serialises the open, insert and
	 * close sequence of the save threads.
	 */
	private static ContentStatsHelper mContentStatsHelper;

	private ContentStatsHelper() {
		super();
	}

	/**
	 * Attach data from various sources into a ContentStat object
	 * 
	 * @param pContent
	 *            - the Content object the event relates to
	 * @param pEventType
	 *            - EventType object
	 * @return ContentStat populated from the Content, event type, location and time
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws ClassNotFoundException
	 * @throws JSONException
	 */
	public ContentStat convert(Content pContent, EventType pEventType) throws FileNotFoundException, IOException,
			ClassNotFoundException, JSONException {
		// Location and clock are read when this method is called, not when the event itself
		// happened.
		ContentStat lContentStat = new ContentStat();

		lContentStat.setApplicationId(pContent.getApplicationId());
		lContentStat.setContentGroupId(pContent.getContentGroupId());
		lContentStat.setContentId(pContent.getContentId());
		lContentStat.setEventType(pEventType.getType());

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
		// The offset at the event time includes daylight saving, so a UTC-8 zone gives -25200000 ms
		// in summer.
		TimeZone lTimeZone = TimeZone.getDefault();
		lContentStat.setEventTimeZoneOffsetMs(lTimeZone.getOffset(lCurrentTimeMs));

		return lContentStat;
	}

	/**
	 * Converts a ContentStat object to a JSONObject
	 * 
	 * @param pContentStat
	 *            - ContentStat object to convert to JSONObject
	 * @return JSONObject that represents the ContentStat object
	 * @throws JSONException
	 */
	public JSONObject toJSONObject(ContentStat pContentStat) throws JSONException {
		// org.json removes a key whose value is null, so unset fields are absent from the object.
		JSONObject lContentStat = new JSONObject();

		lContentStat.put("contentId", pContentStat.getContentId());
		lContentStat.put("applicationId", pContentStat.getApplicationId());
		lContentStat.put("contentGroupId", pContentStat.getContentGroupId());
		lContentStat.put("eventType", pContentStat.getEventType());
		lContentStat.put("deviceId", pContentStat.getDeviceId());
		lContentStat.put("latitude", pContentStat.getLatitude());
		lContentStat.put("longitude", pContentStat.getLongitude());
		lContentStat.put("provider", pContentStat.getProvider());
		lContentStat.put("speed", pContentStat.getSpeed());
		lContentStat.put("accuracy", pContentStat.getAccuracy());
		lContentStat.put("bearing", pContentStat.getBearing());
		lContentStat.put("altitude", pContentStat.getAltitude());
		lContentStat.put("eventTimeMs", pContentStat.getEventTimeMs());
		lContentStat.put("eventTimeZoneOffsetMs", pContentStat.getEventTimeZoneOffsetMs());

		return lContentStat;
	}

	/**
	 * Get an instance of ContentStatsHelper
	 * 
	 * @param pContext
	 *            - Context
	 * @return ContentStatsHelper instance
	 */
	public static ContentStatsHelper getInstance(Context pContext) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}

			// Only the first call builds the instance, and the first context is kept for all later
			// callers.
			if (mContentStatsHelper == null) {
				mContentStatsHelper = new ContentStatsHelper();
				mContentStatsHelper.mContext = pContext;
				mContentStatsHelper.mContentStatsDbAdapter = new ContentStatsDbAdapter(pContext);
				mContentStatsHelper.mContentDbAdapter = new ContentDbAdapter(pContext);
			}

			return mContentStatsHelper;
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	private Content getContent(long pContentId) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}

			return mContentDbAdapter.fetchContent(pContentId);
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * Save a content stat based on this ID
	 * 
	 * @param pContentId
	 *            - Content Id associated with the Content object
	 */
	public void saveContentStat(final long pContentId) {
		// Each call starts its own thread and returns at once, and failures never reach the
		// caller.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The content is read on the background thread, so the collect flag is the one
					// stored at that moment.
					Content lContent = getContent(pContentId);
					// When usage data is not allowed, no row is written and nothing is logged.
					if (lContent.isCollectUsageData()) {
						if (Logger.isLogEnabled()) {
							Logger.log("Entering");
						}

						// Holding the shared instance keeps one thread from closing the adapter
						// while another is still inserting.
						synchronized (mContentStatsHelper) {
							try {
								mContentStatsDbAdapter.open();
								// Every stat saved here is an impression, and other event types
								// must go through convert directly.
								mContentStatsDbAdapter.createContentStat(convert(lContent, EventType.IMPRESSION));
							} finally {
								if (mContentStatsDbAdapter != null) {
									mContentStatsDbAdapter.close();
								}
							}
						}
					}
				} catch (Throwable t) {
					// Catching Throwable keeps lookup and database failures inside this thread.
					// They are logged and the stat is dropped.
					Logger.error("Unable to save content stat", t);
				} finally {
					if (Logger.isLogEnabled()) {
						Logger.log("Exiting");
					}
				}
			}
		}).start();
	}

	/**
	 * Save a content stat based on this Content object
	 * 
	 * @param pContent
	 *            - Content object
	 */
	public void saveContentStat(final Content pContent) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Here the flag comes from the passed object and is not fetched again from the
				// database.
				if (pContent.isCollectUsageData()) {
					try {
						if (Logger.isLogEnabled()) {
							Logger.log("Entering");
						}

						synchronized (mContentStatsHelper) {
							try {
								mContentStatsDbAdapter.open();
								mContentStatsDbAdapter.createContentStat(convert(pContent, EventType.IMPRESSION));
							} finally {
								if (mContentStatsDbAdapter != null) {
									mContentStatsDbAdapter.close();
								}
							}
						}
					} catch (Throwable t) {
						Logger.error("Unable to save content stat", t);
					} finally {
						if (Logger.isLogEnabled()) {
							Logger.log("Exiting");
						}
					}
				}
			}
		}).start();
	}
}
