package com.cm.contentmanager.android.api.internal.contentstats.unmanaged;

import android.content.Context;
import android.location.Location;

import com.cm.contentmanager.android.api.internal.content.Content;
import com.cm.contentmanager.android.api.internal.content.ContentDbAdapter;
import com.cm.contentmanager.android.api.internal.util.Utils;
import com.cm.contentmanager.android.api.util.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to help other classes deal with UnmanagedContentStat objects.
 * 
 */
public class UnmanagedContentStatsHelper {
	/**
	 * The context feeds convert and is also used to read the stored contents on every save.
	 */
	private UnmanagedContentStatsDbAdapter mContentStatsDbAdapter;
	private Context mContext;

	/**
	 * This is the single shared instance, and its monitor also serialises the open, insert and
	 * close sequence of the save threads.
	 */
	private static UnmanagedContentStatsHelper mContentStatsHelper;

	private UnmanagedContentStatsHelper() {
		super();
	}

	/**
	 * Attach data from various sources into an UnmanagedContentStat object
	 * 
	 * @param pTrackingId
	 *            - Tracking Id of the content
	 * @param pUrlHash
	 *            - hash of the URL
	 * @param pUrl
	 *            - url
	 * @param pEventType
	 *            - EventType object
	 * @return UnmanagedContentStat populated from the given data, location and time
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws ClassNotFoundException
	 * @throws JSONException
	 */
	public UnmanagedContentStat convert(String pTrackingId, String pUrlHash, String pUrl, EventType pEventType)
			throws FileNotFoundException, IOException, ClassNotFoundException, JSONException {
		// There is no content id here. The stat is keyed by the tracking id and URL hash, which
		// are stored as given.
		UnmanagedContentStat lContentStat = new UnmanagedContentStat();

		lContentStat.setTrackingId(pTrackingId);
		lContentStat.setUrlHash(pUrlHash);
		lContentStat.setUrl(pUrl);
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
		TimeZone lTimeZone = TimeZone.getDefault();
		// The offset at the event time includes daylight saving, so a UTC+1 zone gives 7200000 ms in
		// summer.
		lContentStat.setEventTimeZoneOffsetMs(lTimeZone.getOffset(lCurrentTimeMs));

		return lContentStat;
	}

	/**
	 * Converts an UnmanagedContentStat object to a JSONObject
	 * 
	 * @param pContentStat
	 *            - UnmanagedContentStat object to convert to JSONObject
	 * @return JSONObject that represents the UnmanagedContentStat object
	 * @throws JSONException
	 */
	public JSONObject toJSONObject(UnmanagedContentStat pContentStat) throws JSONException {
		// org.json removes a key whose value is null, so unset fields are absent from the object.
		JSONObject lContentStat = new JSONObject();

		lContentStat.put("trackingId", pContentStat.getTrackingId());
		lContentStat.put("urlHash", pContentStat.getUrlHash());
		lContentStat.put("url", pContentStat.getUrl());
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
	 * Get an instance of UnmanagedContentStatsHelper
	 * 
	 * @param pContext
	 *            - Context
	 * @return UnmanagedContentStatsHelper instance
	 */
	public static UnmanagedContentStatsHelper getInstance(Context pContext) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}

			// Only the first call builds the instance, and later contexts are ignored.
			if (mContentStatsHelper == null) {
				mContentStatsHelper = new UnmanagedContentStatsHelper();
				mContentStatsHelper.mContext = pContext;
				mContentStatsHelper.mContentStatsDbAdapter = new UnmanagedContentStatsDbAdapter(pContext);
			}

			return mContentStatsHelper;
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * Save a content stat based on this data
	 * 
	 * @param pTrackingId
	 *            - Tracking Id of the content
	 * @param pUrlHash
	 *            - hash of the URL
	 * @param pUrl
	 *            - url
	 * @param pEventType
	 *            - EventType object
	 */
	public void saveContentStat(final String pTrackingId, final String pUrlHash, final String pUrl,
			final EventType pEventType) {
		// Each call starts its own thread and returns at once, and failures never reach the
		// caller.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// A fresh adapter reads every stored content on each save, because the helper
					// keeps no content adapter of its own.
					ContentDbAdapter lAdapter = new ContentDbAdapter(mContext);
					List<Content> lContents = lAdapter.fetchAllContents();
					// With no stored content this default stays true, so the stat is saved.
					boolean lCollectUsageData = true;
					// only the first stored content decides whether usage data is collected
					for (Content lContent : lContents) {
						lCollectUsageData = lContent.isCollectUsageData();
						break;
					}
					
					if (lCollectUsageData) {
						if (Logger.isLogEnabled()) {
							Logger.log("Entering");
						}
	
						// Holding the shared instance keeps one thread from closing the adapter
						// while another is still inserting.
						synchronized (mContentStatsHelper) {
							try {
								mContentStatsDbAdapter.open();
								mContentStatsDbAdapter.createContentStat(convert(pTrackingId, pUrlHash, pUrl, pEventType));
							} finally {
								if (mContentStatsDbAdapter != null) {
									mContentStatsDbAdapter.close();
								}
							}
						}
					}
				} catch (Throwable t) {
					// Catching Throwable covers both the content read and the insert. Either
					// failure is logged and the stat is dropped.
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
