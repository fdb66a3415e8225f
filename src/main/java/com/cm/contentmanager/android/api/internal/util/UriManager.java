/*
 * Shows unmanaged content in Android views from a URL and records an impression stat for each one
 * shown. For images, a worker thread finds or downloads a file in the unmanaged content directory
 * named by Utils.hash of the URL, decodes it, and posts the bitmap to the main thread. Videos are
 * just handed to the VideoView as a URI on the main thread. Both paths end in saveStat, which adds
 * an unmanaged stat under the saved tracking id.
 */
package com.cm.contentmanager.android.api.internal.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.VideoView;

import com.cm.contentmanager.android.api.internal.config.Configuration;
import com.cm.contentmanager.android.api.internal.contentstats.unmanaged.EventType;
import com.cm.contentmanager.android.api.internal.contentstats.unmanaged.UnmanagedContentStatsHelper;
import com.cm.contentmanager.android.api.util.Logger;

import java.io.File;

/**
 * Shows unmanaged content, given by URL, in views. Images are kept in the unmanaged content cache,
 * one file per URL named by the URL's hash; videos are streamed. Each content shown records an
 * unmanaged content stat.
 */
public class UriManager {

	private static UriManager mUriManager;

	private final Context mContext;
	private final Handler mMainHandler;

	private UriManager(final Context pContext) {
		// Only the application context is kept, because the singleton lives as long as the
		// process; the context of the first caller wins and later ones are ignored.
		mContext = pContext.getApplicationContext();
		// Bound to the main looper whatever thread builds the singleton, so every post below runs
		// on the UI thread.
		mMainHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * @param pContext
	 *            - Context
	 * @return the one UriManager of the process
	 */
	public static synchronized UriManager getInstance(final Context pContext) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}

			if (mUriManager == null) {
				mUriManager = new UriManager(pContext);
			}
			return mUriManager;
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * Off the main thread, takes the image from the cache or downloads it there, decodes it with
	 * the options and sets it on the view on the main thread. An image that cannot be fetched or
	 * decoded is logged and the view is left as it was.
	 * 
	 * @param pUrl
	 *            - access url for the image
	 * @param pImageView
	 *            - the view that shows it
	 * @param pImageOptions
	 *            - the options to adjust the image being decoded
	 */
	public void fetchImageAsync(final String pUrl, final ImageView pImageView, final BitmapFactory.Options pImageOptions) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}

			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						final String lUrlHash = Utils.hash(pUrl);
						// The cache file name is the URL hash, so requests for the same URL share
						// one file.
						final File lFile = new File(Utils.getUnmanagedContentDirectory(mContext), lUrlHash);
						// A file counts as cached only when it exists and is not empty, so an
						// empty file left by a failed download is fetched again.
						if (lFile.isFile() && lFile.length() > 0) {
							if (Logger.isLogEnabled()) {
								Logger.log("Cache hit " + pUrl);
							}
						} else {
							Utils.download(pUrl, lFile);
						}

						// Decodes from the file whether it came from the cache or was just
						// downloaded. The caller's options, which may be null, control sampling
						// and config.
						final Bitmap lBitmap = BitmapFactory.decodeFile(lFile.getAbsolutePath(), pImageOptions);
						if (lBitmap == null) {
							// Deleting the file means the next request for this URL downloads it
							// again instead of reusing bytes that did not decode.
							lFile.delete();
							Logger.error("No image at " + pUrl);
							return;
						}

						// Views may be changed only on the main thread, so the bitmap is posted
						// there; this worker thread does not wait for it to be shown.
						mMainHandler.post(new Runnable() {

							@Override
							public void run() {
								pImageView.setImageBitmap(lBitmap);
							}
						});
						// The stat is recorded right after the post rather than once the view
						// shows the image, and only for images that decoded.
						saveStat(pUrl, lUrlHash);
					} catch (Throwable t) {
						Logger.error("Unable to fetch " + pUrl, t);
					}
				}
			}).start();
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * Sets the URL on the video view, on the main thread, for it to stream.
	 * 
	 * @param pUrl
	 *            - access url for the video
	 * @param pVideoView
	 *            - the video view in which to play
	 */
	public void fetchVideoAsync(final String pUrl, final VideoView pVideoView) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}

			// setVideoURI has to run on the main thread because it changes the view, so it is
			// posted even when the caller is already there.
			mMainHandler.post(new Runnable() {

				@Override
				public void run() {
					pVideoView.setVideoURI(Uri.parse(pUrl));
				}
			});
			// Unlike the image path, the hash and the stat are done on the calling thread and
			// before the video is set, with no check that the stream plays.
			saveStat(pUrl, Utils.hash(pUrl));
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	private void saveStat(final String pUrl, final String pUrlHash) {
		// The tracking id is null when the preference was never saved, and it is passed on
		// unchanged; the column accepts null.
		final String lTrackingId = Utils.getSharedPreferences(mContext).getString(Configuration.TRACKING_ID_SHARED_PREF_NAME, null);
		UnmanagedContentStatsHelper.getInstance(mContext).saveContentStat(lTrackingId, pUrlHash, pUrl, EventType.IMPRESSION);
	}
}
