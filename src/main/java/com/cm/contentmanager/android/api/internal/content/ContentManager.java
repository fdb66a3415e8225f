package com.cm.contentmanager.android.api.internal.content;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.VideoView;

import com.cm.contentmanager.android.api.ContentType;
import com.cm.contentmanager.android.api.ThumbnailTypeImage;
import com.cm.contentmanager.android.api.ThumbnailTypeVideo;
import com.cm.contentmanager.android.api.download.DownloaderService;
import com.cm.contentmanager.android.api.internal.config.Configuration;
import com.cm.contentmanager.android.api.internal.contentstats.ContentStatsHelper;
import com.cm.contentmanager.android.api.internal.gcm.GcmManager;
import com.cm.contentmanager.android.api.internal.util.BitmapDrawableCache;
import com.cm.contentmanager.android.api.internal.util.UriManager;
import com.cm.contentmanager.android.api.internal.util.Utils;
import com.cm.contentmanager.android.api.util.BitmapScaler;
import com.cm.contentmanager.android.api.util.ExternalStorageNotReadyException;
import com.cm.contentmanager.android.api.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * The Class ContentManager for exposing APIs for application developers
 */
public class ContentManager implements com.cm.contentmanager.android.api.ContentManager
{
	/**
	 * Implements the public ContentManager API. Local creatives are stored under the storage
	 * directory, named by content id. Every successful image, video or content read also saves a
	 * content stat.
	 */
	private Context mContext;
	private ContentDbAdapter mContentDbAdapter;
	private ContentStatsHelper mContentStatsHelper;
	private BitmapDrawableCache mBitmapDrawableCache;
	private GcmManager mGcmManager;
	private String mClientKey;
	private String mTrackingId;
	private UriManager mUriManager;

	public ContentManager(Context pContext, String pClientKey, String pTrackingId)
	{
		this.mContext = pContext;
		this.mClientKey = pClientKey;
		this.mTrackingId = pTrackingId;

		SharedPreferences lSharedPreferences = mContext.getSharedPreferences(Configuration.SHARED_PREFERENCES, Context.MODE_PRIVATE);

		mBitmapDrawableCache = BitmapDrawableCache.getInstance();
		mUriManager = UriManager.getInstance(pContext);

		// commit() writes synchronously on the calling thread. Each call opens its own editor, so
		// the two values are written one after the other.
		lSharedPreferences.edit().putString(Configuration.TRACKING_ID_SHARED_PREF_NAME, mTrackingId).commit();
		lSharedPreferences.edit().putString(Configuration.CLIENT_KEY_SHARED_PREF_NAME, mClientKey).commit();

		registerWithGcm();

		// Start Alarms
		startAlarms();

		// The database adapter and stats helper are created after the alarms and GCM registration
		// are started. No content method may be called before the constructor returns.
		this.mContentDbAdapter = new ContentDbAdapter(mContext);
		mContentStatsHelper = ContentStatsHelper.getInstance(mContext);
	}

	/**
	 * Schedules the repeating alarms for stats syncing, handshake and unmanaged content cleanup.
	 */
	private void startAlarms()
	{
		// The alarms are scheduled on a separate thread, so the constructor returns before any of
		// them is set. Each job has its own try block, so a failure in one still lets the later
		// ones be scheduled.
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				/*
				 * content download statistics data syncing job
				 */
				try
				{
					// A service intent to invoke the Downloader Service
					Intent serviceIntent = new Intent(mContext, DownloaderService.class);
					Bundle bundle = new Bundle();
					bundle.putString(Configuration.MESSAGE_TYPE, "contentdownloadstats_sync");
					serviceIntent.putExtras(bundle);

					// A pending intent containing the service intent
					PendingIntent pendingIntent = PendingIntent.getService(mContext, 736984, serviceIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

					// Set alarm repetition interval
					int interval = Configuration.CONTENTDOWNLOADSTATS_SYNC_INTERVAL_MS;
					Logger.flog("Setting Content Download Stats alarm every %d ms", interval);

					// Set the alarm
					alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, pendingIntent);
				}
				catch (Throwable e)
				{
					Logger.error(e.getMessage());
				}

				/*
				 * content statistics data syncing job
				 */
				try
				{
					// A service intent to invoke the Downloader Service
					Intent serviceIntent = new Intent(mContext, DownloaderService.class);
					Bundle bundle = new Bundle();
					bundle.putString(Configuration.MESSAGE_TYPE, "contentstats_sync");
					serviceIntent.putExtras(bundle);

					// A pending intent containing the service intent
					PendingIntent pendingIntent = PendingIntent.getService(mContext, 897634, serviceIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

					// Set alarm repetition interval
					int interval = Configuration.CONTENTSTATS_SYNC_INTERVAL_MS;
					Logger.flog("Setting Content Stats alarm every %d ms", interval);

					// Set the alarm
					alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, pendingIntent);
				}
				catch (Throwable e)
				{
					Logger.error(e.getMessage());
				}

				/*
				 * 1. Start handshake job
				 */
				try
				{
					// A service intent to invoke the Downloader Service
					Intent serviceIntent = new Intent(mContext, DownloaderService.class);
					Bundle bundle = new Bundle();
					bundle.putString(Configuration.MESSAGE_TYPE, "handshake");
					serviceIntent.putExtras(bundle);

					// A pending intent containing the service intent
					PendingIntent pendingIntent = PendingIntent.getService(mContext, 52757, serviceIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

					// Set alarm repetition interval
					int interval = Configuration.HANDSHAKE_INTERVAL_MS;
					Logger.flog("Setting Handshake alarm every %d ms", interval);

					// Set the alarm
					alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 2000, interval, pendingIntent);
				}
				catch (Throwable e)
				{
					Logger.error(e.getMessage(), e);
				}

				/*
				 * 2. Start cleanup unmanaged content job
				 */
				try
				{
					// A service intent to invoke the Downloader Service
					Intent serviceIntent = new Intent(mContext, DownloaderService.class);
					Bundle bundle = new Bundle();
					bundle.putString(Configuration.MESSAGE_TYPE, "cleanup_unmanaged_content");
					serviceIntent.putExtras(bundle);

					// A pending intent containing the service intent
					PendingIntent pendingIntent = PendingIntent.getService(mContext, 7534986, serviceIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

					// Set alarm repetition interval
					int interval = Configuration.CLEANUP_UNMANAGED_CONTENT_INTERVAL_MS;
					Logger.flog("Setting unmanaged content cleanup alarm every %d ms", interval);

					// Set the alarm
					alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 2000, interval, pendingIntent);
				}
				catch (Throwable e)
				{
					Logger.error(e.getMessage(), e);
				}

				/*
				 * unmanaged content statistics data syncing job
				 */
				try
				{
					// A service intent to invoke the Downloader Service
					Intent serviceIntent = new Intent(mContext, DownloaderService.class);
					Bundle bundle = new Bundle();
					bundle.putString(Configuration.MESSAGE_TYPE, "unmanaged_contentstats_sync");
					serviceIntent.putExtras(bundle);

					// A pending intent containing the service intent
					PendingIntent pendingIntent = PendingIntent.getService(mContext, 9773564, serviceIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

					// Set alarm repetition interval
					int interval = Configuration.UNMANAGED_CONTENTSTATS_SYNC_INTERVAL_MS;
					Logger.flog("Setting Unmanaged Content Stats alarm every %d ms", interval);

					// Set the alarm
					alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, pendingIntent);
				}
				catch (Throwable e)
				{
					Logger.error(e.getMessage());
				}
			}
		}).start();
	}

	/**
	 * Registration runs asynchronously, so the constructor does not wait for it.
	 */
	private void registerWithGcm()
	{
		mGcmManager = new GcmManager(mContext, mClientKey, mTrackingId);
		mGcmManager.asyncRegister(false);
	}

	/**
	 * This method returns list of all contents
	 *
	 * @return list of contents
	 */
	@Override
	@JavascriptInterface
	public List<com.cm.contentmanager.android.api.Content> getAllContents()
	{
		try
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Entering");
			}

			return convert(mContentDbAdapter.fetchAllContents());
		}
		finally
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * This method returns an image as bitmap for a given id of a content from content database.
	 *
	 * @param pContentId
	 *            - id of the content
	 * @return Bitmap - the bitmap which is the creative
	 */
	@Override
	@JavascriptInterface
	public Bitmap getImage(long pContentId) throws ExternalStorageNotReadyException
	{
		try
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Entering");
			}

			// Null options make the cache key the bare id, which is shared with the no-options
			// image overloads.
			return getImage(pContentId, null);
		}
		finally
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * This method returns an image as bitmap for a given id of a content from content database according to BitmapFactory.Options.
	 *
	 * 
	 * @param pContentId
	 *            - id of the content
	 * @return Bitmap - the bitmap which is the creative
	 */
	@Override
	@JavascriptInterface
	public Bitmap getImage(long pContentId, BitmapFactory.Options pImageOptions) throws ExternalStorageNotReadyException
	{
		try
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Entering");
			}

			if (Logger.isLogEnabled())
			{
				Logger.log("Content Id is " + pContentId);
			}

			// An id of 0 is treated as absent and returns null without touching the cache,
			// database or stats.
			if (pContentId == 0)
			{
				Logger.warn("Content Id is NULL or 0");
				return null;
			}

			// Load from cache
			Bitmap lBitmap = mBitmapDrawableCache.get(String.valueOf(pContentId) + (pImageOptions != null ? pImageOptions.toString() : ""));

			if (lBitmap == null)
			{
				if (Logger.isLogEnabled())
				{
					Logger.log("Cache miss");
				}

				File lFile = getCreativeFile(pContentId);

				if (lFile != null)
				{
					lBitmap = BitmapFactory.decodeFile(lFile.getAbsolutePath(), pImageOptions);
					mBitmapDrawableCache.put(String.valueOf(pContentId) + (pImageOptions != null ? pImageOptions.toString() : ""), lBitmap);
				}
			}
			else
			{
				if (Logger.isLogEnabled())
				{
					Logger.log("Cache hit");
				}
			}

			// Track the user story
			mContentStatsHelper.saveContentStat(pContentId);

			return lBitmap;
		}
		finally
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * This method returns a scaled image as bitmap for a given id of a content from content database according to max height.
	 *
	 * @param pContentId
	 *            - id of the content
	 * @param pMaxDimension
	 *            - max dimension in pixels
	 * @return Bitmap - the bitmap which is the creative
	 */
	@Override
	@JavascriptInterface
	public Bitmap getScaledImage(long pContentId, int pMaxDimension) throws ExternalStorageNotReadyException
	{
		try
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Entering");
			}

			if (pContentId == 0)
			{
				Logger.warn("Content Id is NULL or 0");
				return null;
			}

			// Load from cache
			Bitmap lBitmap = mBitmapDrawableCache.get(String.valueOf(pContentId) + "_" + pMaxDimension);

			if (lBitmap == null)
			{
				if (Logger.isLogEnabled())
				{
					Logger.log("Cache miss");
				}

				File lFile = getCreativeFile(pContentId);

				if (lFile != null)
				{
					try
					{
						BitmapScaler scaler = new BitmapScaler(lFile, pMaxDimension);
						lBitmap = scaler.getScaled();
						mBitmapDrawableCache.put(String.valueOf(pContentId) + "_" + pMaxDimension, lBitmap);
					}
					catch (IOException e)
					{
						Logger.error("No image found for Content Id: " + pContentId);

						return null;
					}
				}
			}
			else
			{
				if (Logger.isLogEnabled())
				{
					Logger.log("Cache hit");
				}
			}

			// Track the user story
			mContentStatsHelper.saveContentStat(pContentId);

			return lBitmap;
		}
		finally
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * This method is for any Image. It may or may not be local depending on the download status.
	 *
	 * @return Bitmap
	 * @throws ExternalStorageNotReadyException
	 */
	@Override
	@JavascriptInterface
	public Bitmap getAnyImage() throws ExternalStorageNotReadyException
	{
		try
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Entering");
			}

			// Null options make the cache key the bare id of the picked content.
			return getAnyImage(null);
		}
		finally
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * This method is for any Image. It may or may not be local depending on the download status according to BitmapFactory.Options.
	 *
	 * 
	 * @param pImageOptions
	 *            - the options to adjust the image being decoded
	 *
	 * @return Bitmap
	 */
	@Override
	@JavascriptInterface
	public Bitmap getAnyImage(BitmapFactory.Options pImageOptions) throws ExternalStorageNotReadyException
	{
		try
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Entering");
			}

			Bitmap lBitmap = null;

			// Get a random item
			com.cm.contentmanager.android.api.Content lContent = getAnyContent(ContentType.IMAGE);

			if (lContent != null)
			{

				// Load from cache
				lBitmap = mBitmapDrawableCache.get(String.valueOf(lContent.getId()) + (pImageOptions != null ? pImageOptions.toString() : ""));

				if (lBitmap == null)
				{
					if (Logger.isLogEnabled())
					{
						Logger.log("Cache miss");
					}

					File lFile = getCreativeFile(lContent.getId());

					if (lFile != null)
					{
						lBitmap = BitmapFactory.decodeFile(lFile.getAbsolutePath(), pImageOptions);
						mBitmapDrawableCache.put(String.valueOf(lContent.getId()) + (pImageOptions != null ? pImageOptions.toString() : ""), lBitmap);
					}
				}
				else
				{
					if (Logger.isLogEnabled())
					{
						Logger.log("Cache hit");
					}
				}
			}

			// Track the user story
			if (lContent != null)
			{
				mContentStatsHelper.saveContentStat(lContent.getId());
			}

			return lBitmap;
		}
		finally
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Exiting");
			}
		}

	}

	/**
	 * This method returns a random scaled image as bitmap from content database according to max height.
	 *
	 * @param pMaxDimension
	 *            - max dimension in pixels
	 * @return Bitmap - the bitmap which is the creative
	 */
	@Override
	@JavascriptInterface
	public Bitmap getAnyScaledImage(int pMaxDimension) throws ExternalStorageNotReadyException
	{
		try
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Entering");
			}

			Bitmap lBitmap = null;

			// Get a random item
			com.cm.contentmanager.android.api.Content lContent = getAnyContent(ContentType.IMAGE);

			// With no image content, null is returned and no stat is saved.
			if (lContent == null)
			{
				return null;
			}

			// Load from cache
			lBitmap = mBitmapDrawableCache.get(String.valueOf(lContent.getId()) + "_" + pMaxDimension);

			if (lBitmap == null)
			{
				if (Logger.isLogEnabled())
				{
					Logger.log("Cache miss");
				}

				File lFile = getCreativeFile(lContent.getId());

				if (lFile != null)
				{
					try
					{
						BitmapScaler scaler = new BitmapScaler(lFile, pMaxDimension);
						lBitmap = scaler.getScaled();
						mBitmapDrawableCache.put(String.valueOf(lContent.getId()) + "_" + pMaxDimension, lBitmap);
					}
					catch (IOException e)
					{
						Logger.error("No image found");
						return null;
					}
				}
			}
			else
			{
				if (Logger.isLogEnabled())
				{
					Logger.log("Cache hit");
				}
			}

			// Track the user story
			mContentStatsHelper.saveContentStat(lContent.getId());

			return lBitmap;
		}
		finally
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * This method is for any Image from content group. It may or may not be local depending on the download status.
	 *
	 * @param pContentGroupId
	 *            - id of the content group
	 *
	 * @return Bitmap
	 * @throws ExternalStorageNotReadyException
	 */
	@Override
	@JavascriptInterface
	public Bitmap getAnyImageFromContentGroup(long pContentGroupId) throws ExternalStorageNotReadyException
	{
		try
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Entering");
			}

			// Null options make the cache key the bare id of the picked content.
			return getAnyImageFromContentGroup(pContentGroupId, null);
		}
		finally
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Exiting");
			}
		}

	}

	/**
	 * This method is for any Image from content group. It may or may not be local depending on the download status according to BitmapFactory.Options.
	 *
	 * 
	 * @param pContentGroupId
	 *            - id of the content group
	 * @param pImageOptions
	 *            - the options to adjust the image being decoded
	 *
	 * @return Bitmap
	 */
	@Override
	@JavascriptInterface
	public Bitmap getAnyImageFromContentGroup(long pContentGroupId, BitmapFactory.Options pImageOptions) throws ExternalStorageNotReadyException
	{
		try
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Entering");
			}

			Bitmap lBitmap = null;

			// A group id of 0 is treated as absent and returns null without a lookup or stat.
			if (pContentGroupId == 0)
			{
				Logger.error("Content Group Id is NULL");
				return null;
			}

			// Get a random item
			com.cm.contentmanager.android.api.Content lContent = getAnyContentFromContentGroup(pContentGroupId, ContentType.IMAGE);

			if (lContent != null)
			{
				// Load from cache
				lBitmap = mBitmapDrawableCache.get(String.valueOf(lContent.getId()) + (pImageOptions != null ? pImageOptions.toString() : ""));

				if (lBitmap == null)
				{
					if (Logger.isLogEnabled())
					{
						Logger.log("Cache miss");
					}

					File lFile = getCreativeFile(lContent.getId());

					if (lFile != null)
					{
						lBitmap = BitmapFactory.decodeFile(lFile.getAbsolutePath(), pImageOptions);
						mBitmapDrawableCache.put(String.valueOf(lContent.getId()) + (pImageOptions != null ? pImageOptions.toString() : ""), lBitmap);
					}
				}
				else
				{
					if (Logger.isLogEnabled())
					{
						Logger.log("Cache hit");
					}
				}
			}

			// Track the user story
			if (lContent != null)
			{
				mContentStatsHelper.saveContentStat(lContent.getId());
			}

			return lBitmap;
		}
		finally
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * 
	 * This method returns a random scaled image from a content group as bitmap according to max height.
	 *
	 * @param pContentGroupId
	 *            - id of the content group
	 * @param pMaxDimension
	 *            - max dimension in pixels
	 * @return Bitmap - the bitmap which is the creative
	 */
	@Override
	@JavascriptInterface
	public Bitmap getAnyScaledImageFromContentGroup(long pContentGroupId, int pMaxDimension) throws ExternalStorageNotReadyException
	{
		try
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Entering");
			}

			Bitmap lBitmap = null;

			// A zero group id returns null before any lookup, so no stat is saved.
			if (pContentGroupId == 0)
			{
				Logger.error("Content Group Id is NULL or 0");
				return null;
			}

			// Get a random item
			com.cm.contentmanager.android.api.Content lContent = getAnyContentFromContentGroup(pContentGroupId, ContentType.IMAGE);

			if (lContent != null)
			{
				// Load from cache
				lBitmap = mBitmapDrawableCache.get(String.valueOf(lContent.getId()) + "_" + pMaxDimension);

				if (lBitmap == null)
				{
					if (Logger.isLogEnabled())
					{
						Logger.log("Cache miss");
					}

					File lFile = getCreativeFile(lContent.getId());

					if (lFile != null)
					{
						try
						{
							BitmapScaler scaler = new BitmapScaler(lFile, pMaxDimension);
							lBitmap = scaler.getScaled();
							mBitmapDrawableCache.put(String.valueOf(lContent.getId()) + "_" + pMaxDimension, lBitmap);
						}
						catch (IOException e)
						{
							Logger.error("No image found");
							return null;
						}
					}
				}
				else
				{
					if (Logger.isLogEnabled())
					{
						Logger.log("Cache hit");
					}
				}
			}

			// Track the user story
			if (lContent != null)
			{
				mContentStatsHelper.saveContentStat(lContent.getId());
			}

			return lBitmap;
		}
		finally
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * This method returns a video as Uri for a given id of a content from content database.
	 *
	 * @param pContentId
	 *            - id of the content
	 * @return Uri - the uri which is the creative
	 */
	@Override
	@JavascriptInterface
	public Uri getVideo(long pContentId) throws ExternalStorageNotReadyException
	{
		try
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Entering");
			}

			// An id of 0 returns null before any lookup or stat.
			if (pContentId == 0)
			{
				Logger.warn("Content Id is NULL or 0");
				return null;
			}

			Uri lUri = null;

			File lFile = getCreativeFile(pContentId);

			if (lFile != null)
			{
				// The Uri carries only the file path. When the file is missing, null is returned
				// but the stat is still saved.
				lUri = Uri.parse(lFile.getAbsolutePath());
			}

			// Track the user story
			mContentStatsHelper.saveContentStat(pContentId);

			return lUri;
		}
		finally
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * This method is for any video. It may or may not be local depending on the download status.
	 *
	 * @return Uri
	 */
	@Override
	@JavascriptInterface
	public Uri getAnyVideo() throws ExternalStorageNotReadyException
	{
		try
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Entering");
			}

			Uri lUri = null;

			// Get a random item
			com.cm.contentmanager.android.api.Content lContent = getAnyContent(ContentType.VIDEO);

			// With no video content, null is returned and no stat is saved.
			if (lContent == null)
			{
				return null;
			}

			File lFile = getCreativeFile(lContent.getId());

			if (lFile != null)
			{
				lUri = Uri.parse(lFile.getAbsolutePath());
			}

			// Track the user story
			mContentStatsHelper.saveContentStat(lContent.getId());

			return lUri;
		}
		finally
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Exiting");
			}
		}

	}

	/**
	 * This method is for any Video from content group. It may or may not be local depending on the download status.
	 *
	 * @param pContentGroupId
	 *            - id of the content group
	 *
	 * @return Uri
	 */
	@Override
	@JavascriptInterface
	public Uri getAnyVideoFromContentGroup(long pContentGroupId) throws ExternalStorageNotReadyException
	{
		try
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Entering");
			}

			// A zero group id returns null before any lookup or stat.
			if (pContentGroupId == 0)
			{
				Logger.error("Content Group Id is NULL or 0");
				return null;
			}

			Uri lUri = null;

			// Get a random item
			com.cm.contentmanager.android.api.Content lContent = getAnyContentFromContentGroup(pContentGroupId, ContentType.VIDEO);

			if (lContent == null)
			{
				return null;
			}

			File lFile = getCreativeFile(lContent.getId());

			if (lFile != null)
			{
				lUri = Uri.parse(lFile.getAbsolutePath());
			}

			// Track the user story
			mContentStatsHelper.saveContentStat(lContent.getId());

			return lUri;
		}
		finally
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Exiting");
			}
		}

	}

	/**
	 * This method returns content for a given id.
	 *
	 * @param pId
	 *            - id of the content
	 * @return Content The Content
	 */
	@Override
	@JavascriptInterface
	public com.cm.contentmanager.android.api.Content getContent(long pId)
	{
		try
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Entering");
			}

			// An id of 0 returns null without a database lookup or stat.
			if (pId == 0)
			{
				Logger.warn("Content Id is NULL or 0");
				return null;
			}

			com.cm.contentmanager.android.api.Content lContent = convert(mContentDbAdapter.fetchContent(pId));

			// An id that is not in the database gives null and no stat.
			if (lContent == null)
			{
				return null;
			}

			// Track the user story
			mContentStatsHelper.saveContentStat(lContent.getId());

			return lContent;
		}
		finally
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Exiting");
			}
		}

	}

	/**
	 * This method returns all contents of a given type.
	 *
	 * @param pContentType
	 *            - the content type of the content
	 * @return List<Content>
	 */
	@Override
	@JavascriptInterface
	public List<com.cm.contentmanager.android.api.Content> getAllContentsByType(ContentType pContentType)
	{
		try
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Entering");
			}

			List<com.cm.contentmanager.android.api.Content> lList = convert(mContentDbAdapter.fetchContentsByType(pContentType));

			// Every returned content counts as a view, so listing n items saves n stats.
			for (Iterator<com.cm.contentmanager.android.api.Content> iterator = lList.iterator(); iterator.hasNext();)
			{
				com.cm.contentmanager.android.api.Content content = iterator.next();

				// Track the user story
				mContentStatsHelper.saveContentStat(content.getId());
			}

			return lList;
		}
		finally
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Exiting");
			}
		}

	}

	/**
	 * This method returns all contents for a given content group.
	 *
	 * @param pContentGroupId
	 *            - id of the content group
	 * @return List<Content>
	 */
	@Override
	@JavascriptInterface
	public List<com.cm.contentmanager.android.api.Content> getAllContentsFromContentGroup(long pContentGroupId)
	{
		try
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Entering");
			}

			// The group id is not checked for 0 here, unlike the single-item group methods. Every
			// returned item gets a stat.
			List<com.cm.contentmanager.android.api.Content> lList = convert(mContentDbAdapter.fetchContentByContentGroupId(pContentGroupId));

			for (Iterator<com.cm.contentmanager.android.api.Content> iterator = lList.iterator(); iterator.hasNext();)
			{
				com.cm.contentmanager.android.api.Content content = iterator.next();

				// Track the user story
				mContentStatsHelper.saveContentStat(content.getId());
			}
			return lList;
		}
		finally
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * This method returns all contents for a given content group and type.
	 *
	 * @param pContentGroupId
	 *            - id of the content group
	 * @param pContentType
	 *            - type of the content
	 * @return List<Content>
	 */
	@Override
	@JavascriptInterface
	public List<com.cm.contentmanager.android.api.Content> getAllContentsFromContentGroupByType(long pContentGroupId, ContentType pContentType)
			throws ExternalStorageNotReadyException
	{
		try
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Entering");
			}

			// The group id is not checked for 0 here either. Every returned item gets a stat.
			List<com.cm.contentmanager.android.api.Content> lList = convert(mContentDbAdapter.fetchContentByContentGroupIdAndType(pContentGroupId, pContentType));

			for (Iterator<com.cm.contentmanager.android.api.Content> iterator = lList.iterator(); iterator.hasNext();)
			{
				com.cm.contentmanager.android.api.Content content = iterator.next();

				// Track the user story
				mContentStatsHelper.saveContentStat(content.getId());
			}
			return lList;
		}
		finally
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Exiting");
			}
		}

	}

	/**
	 * This method returns all contents of a given tag.
	 *
	 * @param pTag
	 *            - the tag string associated with the content
	 * @return List<Content>
	 */
	@Override
	@JavascriptInterface
	public List<com.cm.contentmanager.android.api.Content> getAllContentsByTag(String pTag)
	{
		try
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Entering");
			}

			// Every content returned for the tag gets a stat.
			List<com.cm.contentmanager.android.api.Content> lList = convert(mContentDbAdapter.fetchContentsByTag(pTag));

			for (Iterator<com.cm.contentmanager.android.api.Content> iterator = lList.iterator(); iterator.hasNext();)
			{
				com.cm.contentmanager.android.api.Content content = iterator.next();

				// Track the user story
				mContentStatsHelper.saveContentStat(content.getId());
			}
			return lList;
		}
		finally
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Exiting");
			}
		}

	}

	/**
	 * This method creates a thumbnail for a video
	 *
	 * @param pContentId
	 *            The ID of the video source.
	 * @param pThumbnailTypeVideo
	 *            The kind of the thumbnail
	 * @return Bitmap - A Bitmap containing the thumbnail or null if the video is unavailable locally
	 */
	@Override
	@JavascriptInterface
	public Bitmap createThumbnail(long pContentId, ThumbnailTypeVideo pThumbnailTypeVideo) throws ExternalStorageNotReadyException
	{
		try
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Entering");
			}

			// An id of 0 returns null before the content lookup.
			if (pContentId == 0)
			{
				Logger.warn("Content Id is NULL or 0");
				return null;
			}

			com.cm.contentmanager.android.api.Content lContent = getContent(pContentId);

			if (lContent == null)
			{
				return null;
			}

			// The path is built the same way as in getCreativeFile. Here the file is not checked
			// and no download is started. createVideoThumbnail returns null when the file cannot
			// be read as video. getContent above also records a content stat for this id.
			return ThumbnailUtils.createVideoThumbnail(Utils.getStorageDirectory() + File.separator + String.valueOf(lContent.getId()), pThumbnailTypeVideo.getType());
		}
		finally
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Exiting");
			}
		}

	}

	/**
	 * This method creates a thumbnail for a video given the path for the video
	 *
	 * @param pPath
	 *            The path of the video.
	 * @param pThumbnailTypeVideo
	 *            The kind of the thumbnail
	 * @return Bitmap - A Bitmap containing the thumbnail or null if the video is unavailable locally
	 */
	@Override
	@JavascriptInterface
	public Bitmap createThumbnail(String pPath, ThumbnailTypeVideo pThumbnailTypeVideo) throws ExternalStorageNotReadyException
	{
		try
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Entering");
			}

			// The path is used as given: there is no content lookup, caching or stat.
			return ThumbnailUtils.createVideoThumbnail(pPath, pThumbnailTypeVideo.getType());
		}
		finally
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Exiting");
			}
		}

	}

	/**
	 * This method creates a thumbnail for an image
	 *
	 * @param pContentId
	 *            - The ID of the image source.
	 * @param pThumbnailTypeImage
	 *            The kind of the thumbnail
	 * @return Bitmap - A Bitmap containing the thumbnail
	 */
	@Override
	@JavascriptInterface
	public Bitmap createThumbnail(long pContentId, ThumbnailTypeImage pThumbnailTypeImage) throws ExternalStorageNotReadyException
	{

		try
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Entering");
			}

			if (Logger.isLogEnabled())
			{
				Logger.log("Content Id is " + pContentId);
			}

			// An id of 0 returns null before the display is queried.
			if (pContentId == 0)
			{
				Logger.warn("Content Id is NULL or 0");
				return null;
			}

			Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;

			// Going through getScaledImage means this call also caches the screen-width bitmap and
			// saves a content stat. For example, a 1080-px-wide screen caches under "42_1080"
			// for id 42.
			Bitmap lBitmap = getScaledImage(pContentId, width);

			// The micro kind is a 96x96 centered crop and the mini kind is 512x384. Any other kind
			// returns null after the scaled image has already been loaded.
			if (pThumbnailTypeImage == ThumbnailTypeImage.THUMBNAIL_MICRO_KIND)
			{
				return ThumbnailUtils.extractThumbnail(lBitmap, 96, 96);
			}
			else if (pThumbnailTypeImage == ThumbnailTypeImage.THUMBNAIL_MINI_KIND)
			{
				return ThumbnailUtils.extractThumbnail(lBitmap, 512, 384);
			}
			else
			{
				return null;
			}
		}
		finally
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Exiting");
			}
		}

	}

	/**
	 * This method creates a thumbnail for an image given the path
	 *
	 * @param pPath
	 *            - The path of the image source.
	 * @param pThumbnailTypeImage
	 *            The kind of the thumbnail
	 * @return Bitmap - A Bitmap containing the thumbnail
	 */
	@Override
	@JavascriptInterface
	public Bitmap createThumbnail(String pPath, ThumbnailTypeImage pThumbnailTypeImage) throws ExternalStorageNotReadyException
	{

		try
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Entering");
			}

			Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;

			BitmapScaler scaler;
			try
			{
				// The image is first scaled with the screen width as the max dimension, so the
				// crop below works on a bitmap no larger than the screen. Nothing is cached and no
				// stat is recorded for a path.
				scaler = new BitmapScaler(new File(pPath), width);
				Bitmap lBitmap = scaler.getScaled();

				if (pThumbnailTypeImage == ThumbnailTypeImage.THUMBNAIL_MICRO_KIND)
				{
					return ThumbnailUtils.extractThumbnail(lBitmap, 96, 96);
				}
				else if (pThumbnailTypeImage == ThumbnailTypeImage.THUMBNAIL_MINI_KIND)
				{
					return ThumbnailUtils.extractThumbnail(lBitmap, 512, 384);
				}
				else
				{
					return null;
				}
			}
			catch (IOException e)
			{
				Logger.error("Unable to create thumbnail for file: " + pPath);
				return null;
			}

		}
		finally
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Exiting");
			}
		}

	}

	/**
	 * This method returns unmanaged image as bitmap asynchronously for a given url
	 *
	 * @param pUrl
	 *            - access url for the image
	 */
	@Override
	@JavascriptInterface
	public void getUnmanagedImageAsync(String pUrl, ImageView pImageView, BitmapFactory.Options pImageOptions)
	{
		try
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Entering");
			}
			// Unmanaged content has no content id, so no stat is recorded and nothing goes through
			// the local cache here. Fetching and setting the view are left to UriManager.
			mUriManager.fetchImageAsync(pUrl, pImageView, pImageOptions);
		}
		finally
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * This method returns unmanaged video as stream asynchronously for a given url
	 *
	 * @param pUrl
	 *            - access url for the video
	 * @param pVideoView
	 *            - the video view in which to play
	 */
	@Override
	@JavascriptInterface
	public void getUnmanagedVideoAsync(String pUrl, VideoView pVideoView)
	{
		try
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Entering");
			}
			// Same as the image case: no stat is recorded and no id check is made.
			mUriManager.fetchVideoAsync(pUrl, pVideoView);
		}
		finally
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * A null list gives null, and an empty list gives an empty list. Element order is kept, and
	 * each element goes through the single-item convert.
	 */
	private List<com.cm.contentmanager.android.api.Content> convert(List<Content> pList)
	{
		try
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Entering");
			}

			if (pList == null)
			{
				return null;
			}

			List<com.cm.contentmanager.android.api.Content> lList = new ArrayList<com.cm.contentmanager.android.api.Content>();

			for (Iterator<Content> iterator = pList.iterator(); iterator.hasNext();)
			{
				Content content = iterator.next();

				lList.add(convert(content));
			}

			return lList;
		}
		finally
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Exiting");
			}
		}
	}

	private com.cm.contentmanager.android.api.Content convert(Content pContent)
	{
		try
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Entering");
			}

			if (pContent == null)
			{
				return null;
			}

			com.cm.contentmanager.android.api.Content lContent = new com.cm.contentmanager.android.api.Content();

			lContent.setId(pContent.getContentId());
			lContent.setApplicationId(pContent.getApplicationId());
			lContent.setContentGroupId(pContent.getContentGroupId());
			lContent.setName(pContent.getName());
			lContent.setTimeCreatedMs(pContent.getTimeCreatedMs());
			lContent.setTimeUpdatedMs(pContent.getTimeUpdatedMs());
			lContent.setType(pContent.getType());

			// If external storage is not ready, the content is still returned but its file and Uri
			// stay unset.
			try
			{
				File file = new File(Utils.getStorageDirectory() + File.separator + String.valueOf(lContent.getId()));
				lContent.setFile(file);
				// Uri.parse of a plain absolute path gives a Uri with no scheme, only a path.
				lContent.setUri(Uri.parse(file.getAbsolutePath()));
			}
			catch (ExternalStorageNotReadyException e)
			{
				Logger.error(e.getMessage(), e);
			}

			return lContent;
		}
		finally
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * Resolves the local creative for an id. It returns null when the id is not in the database or
	 * the file is not ready. It can throw ExternalStorageNotReadyException from the
	 * storage-directory lookup, which no caller here catches.
	 */
	private File getCreativeFile(long pContentId) throws ExternalStorageNotReadyException
	{
		try
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Entering");
			}

			if (Logger.isLogEnabled())
			{
				Logger.log("Content Id is " + pContentId);
			}

			Content lActualContent = mContentDbAdapter.fetchContent(pContentId);
			com.cm.contentmanager.android.api.Content lContent = convert(lActualContent);

			if (lContent == null)
			{
				// This will happen only when content does not exist
				if (Logger.isWarnEnabled())
				{
					Logger.warn("Content not Found for content id " + pContentId);
				}
				return null;
			}

			File file = new File(Utils.getStorageDirectory() + File.separator + String.valueOf(lContent.getId()));

			// A zero-length file counts as missing too. In every missing case this method starts
			// an asynchronous download and returns null. Callers read null as "not available yet",
			// so a later call for the same id may succeed once the download has finished.
			if (!file.exists() || !file.isFile() || file.length() == 0)
			{
				// If the creative or all the file(s) is missing then:
				Logger.error("Either the file does not exist or is not a File" + file.getAbsolutePath());

				// Service Intent to download the missing creative
				Intent serviceIntent = new Intent(mContext, DownloaderService.class);
				Bundle bundle = new Bundle();

				bundle.putString(Configuration.MESSAGE_TYPE, "download_missing_creative");
				// The database Content, not the converted API object, goes to the downloader. It
				// travels as a Serializable extra, so it must stay serializable.
				bundle.putSerializable("CONTENT", lActualContent);

				serviceIntent.putExtras(bundle);

				// Start the downloader service
				mContext.startService(serviceIntent);

				return null;
			}

			return file;
		}
		finally
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * Picks one content of the type uniformly at random. It returns null on an empty result, which
	 * also keeps nextInt from being called with zero. The file is not checked here. Callers
	 * resolve it through getCreativeFile.
	 */
	com.cm.contentmanager.android.api.Content getAnyContent(ContentType pContentType) throws ExternalStorageNotReadyException
	{
		try
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Entering");
			}

			List<com.cm.contentmanager.android.api.Content> lContentList = convert(mContentDbAdapter.fetchContentsByType(pContentType));

			if (lContentList == null || lContentList.size() == 0)
			{
				if (Logger.isWarnEnabled())
				{
					Logger.warn("No contents found");
				}
				return null;
			}

			Random r = new Random();
			int index = r.nextInt(lContentList.size());
			com.cm.contentmanager.android.api.Content lContent = lContentList.get(index);

			return lContent;
		}
		finally
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Exiting");
			}
		}

	}

	/**
	 * Same random pick as getAnyContent, limited to one content group and type.
	 */
	com.cm.contentmanager.android.api.Content getAnyContentFromContentGroup(long pContentGroupId, ContentType pContentType) throws ExternalStorageNotReadyException
	{
		try
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Entering");
			}

			List<com.cm.contentmanager.android.api.Content> lContentList = convert(mContentDbAdapter.fetchContentByContentGroupIdAndType(pContentGroupId, pContentType));

			if (lContentList == null || lContentList.size() == 0)
			{
				if (Logger.isWarnEnabled())
				{
					Logger.warn("No contents found");
				}
				return null;
			}

			Random r = new Random();
			int index = r.nextInt(lContentList.size());
			com.cm.contentmanager.android.api.Content lContent = lContentList.get(index);

			return lContent;
		}
		finally
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Exiting");
			}
		}

	}

	/**
	 * Random pick like getAnyContent, resolved straight to a file path. Unlike getCreativeFile, it
	 * never starts a download.
	 */
	private File getAnyCreativeFile(ContentType pContentType) throws ExternalStorageNotReadyException
	{
		try
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Entering");
			}

			List<com.cm.contentmanager.android.api.Content> lContentList = convert(mContentDbAdapter.fetchContentsByType(pContentType));

			if (lContentList == null || lContentList.size() == 0)
			{
				if (Logger.isWarnEnabled())
				{
					Logger.warn("No contents found");
				}
				return null;
			}

			Random r = new Random();
			int index = r.nextInt(lContentList.size());
			com.cm.contentmanager.android.api.Content lContent = lContentList.get(index);

			File file = new File(Utils.getStorageDirectory() + File.separator + String.valueOf(lContent.getId()));

			if (!file.exists() && !file.isFile())
			{
				// If the creative or all the file(s) is missing then:
				Logger.error("Either the file does not exist or is not a File" + file.getAbsolutePath());
				return null;
			}

			return file;
		}
		finally
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Exiting");
			}
		}
	}

	@SuppressWarnings("unused")
	private File getAnyCreativeFileFromContentGroup(long pContentGroupId, ContentType pContentType) throws ExternalStorageNotReadyException
	{
		try
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Entering");
			}

			List<com.cm.contentmanager.android.api.Content> lContentList = convert(mContentDbAdapter.fetchContentByContentGroupIdAndType(pContentGroupId, pContentType));

			if (lContentList == null || lContentList.size() == 0)
			{
				if (Logger.isWarnEnabled())
				{
					Logger.warn("No contents found");
				}
				return null;
			}

			Random r = new Random();
			int index = r.nextInt(lContentList.size());
			com.cm.contentmanager.android.api.Content lContent = lContentList.get(index);

			File file = new File(Utils.getStorageDirectory() + File.separator + String.valueOf(lContent.getId()));

			if (!file.exists() && !file.isFile())
			{
				// If the creative or all the file(s) is missing then:
				Logger.error("Either the file does not exist or is not a File" + file.getAbsolutePath());
				return null;
			}

			return file;
		}
		finally
		{
			if (Logger.isLogEnabled())
			{
				Logger.log("Exiting");
			}
		}
	}

}
