/*
 * Base of every kind of stat, holding the fields that all stat tables share: the row id, the
 * device id, the location readings and the event time with its zone offset. StatsDbAdapter.insert
 * copies every field except the id into columns, and fetchAllStats sets every field, the id
 * included, from the row. A new field here therefore needs its key, its DDL, an insert line and a
 * fetch line in StatsDbAdapter.
 */
package com.cm.contentmanager.android.api.internal.contentstats;

/**
 * What every stat records beside its own fields: its row id while it waits for upload, the
 * device and its location when there is one, and the event's time and time zone offset.
 */
public abstract class Stat {
	/**
	 * Set only by fetchAllStats from the _id column; a stat built for storing keeps 0. This is the
	 * value that deleteStat expects.
	 */
	private long mId;
	private String mDeviceId;
	/**
	 * The location readings are all strings kept in nullable text columns, so a stat recorded
	 * without a location has each of them null.
	 */
	private String mLatitude;
	private String mLongitude;
	private String mProvider;
	private String mSpeed;
	private String mAccuracy;
	private String mBearing;
	private String mAltitude;
	/**
	 * Both times are primitives stored in not-null integer columns, so a time that was never set
	 * is stored as 0.
	 */
	private long mEventTimeMs;
	private long mEventTimeZoneOffsetMs;

	/**
	 * @return the id
	 */
	public long getId() {
		return mId;
	}

	/**
	 * @param pId the id to set
	 */
	public void setId(final long pId) {
		mId = pId;
	}

	/**
	 * @return the device id
	 */
	public String getDeviceId() {
		return mDeviceId;
	}

	/**
	 * @param pDeviceId the device id to set
	 */
	public void setDeviceId(final String pDeviceId) {
		mDeviceId = pDeviceId;
	}

	/**
	 * @return the latitude
	 */
	public String getLatitude() {
		return mLatitude;
	}

	/**
	 * @param pLatitude the latitude to set
	 */
	public void setLatitude(final String pLatitude) {
		mLatitude = pLatitude;
	}

	/**
	 * @return the longitude
	 */
	public String getLongitude() {
		return mLongitude;
	}

	/**
	 * @param pLongitude the longitude to set
	 */
	public void setLongitude(final String pLongitude) {
		mLongitude = pLongitude;
	}

	/**
	 * @return the provider
	 */
	public String getProvider() {
		return mProvider;
	}

	/**
	 * @param pProvider the provider to set
	 */
	public void setProvider(final String pProvider) {
		mProvider = pProvider;
	}

	/**
	 * @return the speed
	 */
	public String getSpeed() {
		return mSpeed;
	}

	/**
	 * @param pSpeed the speed to set
	 */
	public void setSpeed(final String pSpeed) {
		mSpeed = pSpeed;
	}

	/**
	 * @return the accuracy
	 */
	public String getAccuracy() {
		return mAccuracy;
	}

	/**
	 * @param pAccuracy the accuracy to set
	 */
	public void setAccuracy(final String pAccuracy) {
		mAccuracy = pAccuracy;
	}

	/**
	 * @return the bearing
	 */
	public String getBearing() {
		return mBearing;
	}

	/**
	 * @param pBearing the bearing to set
	 */
	public void setBearing(final String pBearing) {
		mBearing = pBearing;
	}

	/**
	 * @return the altitude
	 */
	public String getAltitude() {
		return mAltitude;
	}

	/**
	 * @param pAltitude the altitude to set
	 */
	public void setAltitude(final String pAltitude) {
		mAltitude = pAltitude;
	}

	/**
	 * @return the event time ms
	 */
	public long getEventTimeMs() {
		return mEventTimeMs;
	}

	/**
	 * @param pEventTimeMs the event time ms to set
	 */
	public void setEventTimeMs(final long pEventTimeMs) {
		mEventTimeMs = pEventTimeMs;
	}

	/**
	 * @return the event time zone offset ms
	 */
	public long getEventTimeZoneOffsetMs() {
		return mEventTimeZoneOffsetMs;
	}

	/**
	 * @param pEventTimeZoneOffsetMs the event time zone offset ms to set
	 */
	public void setEventTimeZoneOffsetMs(final long pEventTimeZoneOffsetMs) {
		mEventTimeZoneOffsetMs = pEventTimeZoneOffsetMs;
	}
}
