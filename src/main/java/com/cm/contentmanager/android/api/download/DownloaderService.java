/*
 * Runs the SDK's background jobs on the IntentService worker thread, one intent after another, so
 * jobs never overlap within this service. A content sync first stages the backend's list in temp
 * tables, then downloads creatives into files named by content id, then promotes the list into the
 * live tables and deletes orphaned files. Three stats uploads share one read, post and delete
 * routine guarded by each stats helper's monitor. A cache job trims unmanaged files by age.
 */
package com.cm.contentmanager.android.api.download;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cm.contentmanager.android.api.internal.config.Configuration;
import com.cm.contentmanager.android.api.internal.content.Content;
import com.cm.contentmanager.android.api.internal.content.ContentDbAdapter;
import com.cm.contentmanager.android.api.internal.content.ContentTag;
import com.cm.contentmanager.android.api.internal.contentdownloadstats.ContentDownloadStat;
import com.cm.contentmanager.android.api.internal.contentdownloadstats.ContentDownloadStatsDbAdapter;
import com.cm.contentmanager.android.api.internal.contentdownloadstats.ContentDownloadStatsHelper;
import com.cm.contentmanager.android.api.internal.contentstats.ContentStat;
import com.cm.contentmanager.android.api.internal.contentstats.ContentStatsDbAdapter;
import com.cm.contentmanager.android.api.internal.contentstats.ContentStatsHelper;
import com.cm.contentmanager.android.api.internal.contentstats.Stat;
import com.cm.contentmanager.android.api.internal.contentstats.StatsDbAdapter;
import com.cm.contentmanager.android.api.internal.contentstats.unmanaged.UnmanagedContentStat;
import com.cm.contentmanager.android.api.internal.contentstats.unmanaged.UnmanagedContentStatsDbAdapter;
import com.cm.contentmanager.android.api.internal.contentstats.unmanaged.UnmanagedContentStatsHelper;
import com.cm.contentmanager.android.api.internal.util.Utils;
import com.cm.contentmanager.android.api.util.Logger;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Does the SDK's background work, one intent at a time on its own thread. The intent's
 * MESSAGE_TYPE extra names the job: handshake (content sync), download_missing_creative (with the
 * CONTENT extra), contentstats_sync, contentdownloadstats_sync, unmanaged_contentstats_sync and
 * cleanup_unmanaged_content.
 */
public class DownloaderService extends IntentService {

	/**
	 * Creates the service; Android does this when an intent is sent to it.
	 */
	public DownloaderService() {
		super("DownloaderService");
	}

	/**
	 * Runs the job that the intent names. A failure is logged; the next alarm tries again.
	 * 
	 * @param pIntent
	 *            - the intent with the MESSAGE_TYPE extra
	 */
	@Override
	protected void onHandleIntent(final Intent pIntent) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}

			// A null intent yields a null type, which no branch matches, so it only logs a
			// warning.
			final String lMessageType = pIntent == null ? null : pIntent.getStringExtra(Configuration.MESSAGE_TYPE);
			if (Logger.isLogEnabled()) {
				Logger.log("Message type is " + lMessageType);
			}

			// Constants go first in equals so a null type falls through to the warning instead of
			// throwing.
			if ("handshake".equals(lMessageType)) {
				handshake();
			} else if ("download_missing_creative".equals(lMessageType)) {
				// The CONTENT extra is cast to the internal Content, the Serializable type that
				// carries a content between components.
				downloadCreative((Content) pIntent.getSerializableExtra("CONTENT"));
			} else if ("contentstats_sync".equals(lMessageType)) {
				syncContentStats();
			} else if ("contentdownloadstats_sync".equals(lMessageType)) {
				syncContentDownloadStats();
			} else if ("unmanaged_contentstats_sync".equals(lMessageType)) {
				syncUnmanagedContentStats();
			} else if ("cleanup_unmanaged_content".equals(lMessageType)) {
				cleanupUnmanagedContent();
			} else {
				Logger.warn("Unknown message type " + lMessageType);
			}
		} catch (Throwable t) {
			// Catching Throwable keeps one failed job from escaping the worker, so the next queued
			// intent still runs.
			Logger.error("Unable to handle " + pIntent, t);
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/*
	 * Asks the backend whether the content list changed since the newest content stored. If so,
	 * the new list goes to the temp tables, the changed and missing creatives are downloaded, and
	 * the new list replaces the live one; the files of contents no longer listed are removed.
	 */
	private void handshake() throws Exception {
		final SharedPreferences lPreferences = Utils.getSharedPreferences(this);
		final ContentDbAdapter lAdapter = new ContentDbAdapter(this);

		final JSONObject lRequest = new JSONObject();
		lRequest.put("clientKey", lPreferences.getString(Configuration.CLIENT_KEY_SHARED_PREF_NAME, null));
		lRequest.put("trackingId", lPreferences.getString(Configuration.TRACKING_ID_SHARED_PREF_NAME, null));
		// Captured before lastKnownTimestamp is added, so the content list request carries only
		// the client key and tracking id, while the handshake also carries the timestamp.
		final String lContentListRequest = lRequest.toString();
		lRequest.put("lastKnownTimestamp", lAdapter.getLastKnownTimestamp());

		// optBoolean gives false when update is absent, so a reply without it counts as up to
		// date.
		if (!new JSONObject(Utils.post(Configuration.CONTENT_SERVER_HANDSHAKE_URL, lRequest.toString())).optBoolean("update")) {
			if (Logger.isLogEnabled()) {
				Logger.log("Contents are up to date");
			}
			return;
		}

		final JSONArray lContentList = new JSONArray(Utils.post(Configuration.CONTENT_SERVER_CONTENT_REQUEST_URL, lContentListRequest));
		// Temp tables are emptied first so rows left by an earlier, interrupted sync do not mix
		// with the new list.
		lAdapter.deleteAllTempContents();
		lAdapter.deleteAllTempContentTags();
		for (int i = 0; i < lContentList.length(); i++) {
			final JSONObject lItem = lContentList.getJSONObject(i);
			final Content lContent = new Content();
			// getLong throws when an id is missing, which aborts the sync before any live table is
			// touched; the optional fields fall back to 0, false or null.
			lContent.setContentId(lItem.getLong("contentId"));
			lContent.setContentGroupId(lItem.getLong("contentGroupId"));
			lContent.setApplicationId(lItem.getLong("applicationId"));
			lContent.setSizeInBytes(lItem.optLong("sizeInBytes"));
			lContent.setTimeCreatedMs(lItem.optLong("timeCreatedMs"));
			lContent.setTimeUpdatedMs(lItem.optLong("timeUpdatedMs"));
			lContent.setName(lItem.optString("name", null));
			lContent.setType(lItem.optString("type", null));
			lContent.setUri(lItem.optString("uri", null));
			lContent.setUpdateOverWifiOnly(lItem.optBoolean("updateOverWifiOnly"));
			// Usage data collection defaults to true when the backend omits it, unlike the Wi-Fi
			// flag, which defaults to false.
			lContent.setCollectUsageData(lItem.optBoolean("collectUsageData", true));
			lAdapter.createTempContent(lContent);

			final JSONArray lTags = lItem.optJSONArray("tags");
			for (int j = 0; lTags != null && j < lTags.length(); j++) {
				final ContentTag lContentTag = new ContentTag();
				lContentTag.setContentId(lContent.getContentId());
				lContentTag.setTag(lTags.getString(j));
				lAdapter.createTempContentTag(lContentTag);
			}
		}

		final File lStorageDirectory = Utils.getStorageDirectory();
		for (final Content lContent : lAdapter.fetchAllTempContents()) {
			final Content lLiveContent = lAdapter.fetchContent(lContent.getContentId());
			// A creative is fetched when the content is new, its update time changed, or its file
			// named by content id is gone; for content 42 the check looks for a file named 42 in
			// the storage directory.
			if (lLiveContent == null || lLiveContent.getTimeUpdatedMs() != lContent.getTimeUpdatedMs()
					|| !new File(lStorageDirectory, String.valueOf(lContent.getContentId())).isFile()) {
				// downloadCreative logs and swallows its failures, so the row is still stored
				// below; the missing file makes the next handshake try again.
				downloadCreative(lContent);
			}
			if (lLiveContent == null) {
				lAdapter.createContent(lContent);
			} else {
				lAdapter.updateContent(lContent);
			}
		}

		// Live contents absent from the new list lose both their row and their file.
		for (final Content lLiveContent : lAdapter.fetchAllContents()) {
			if (lAdapter.fetchTempContent(lLiveContent.getContentId()) == null) {
				lAdapter.deleteContent(lLiveContent.getContentId());
				new File(lStorageDirectory, String.valueOf(lLiveContent.getContentId())).delete();
			}
		}

		// Tags are replaced as a whole set rather than merged, and only after the contents are in
		// place.
		lAdapter.deleteAllContentTags();
		for (final ContentTag lContentTag : lAdapter.fetchAllTempContentTags()) {
			lAdapter.createContentTag(lContentTag);
		}
	}

	/*
	 * Downloads a content's creative into the storage directory, named by its content id, and
	 * records the download. A content to be updated over Wi-Fi only waits while there is none.
	 */
	private void downloadCreative(final Content pContent) {
		try {
			// A Wi-Fi-only content is skipped without a stat; its file stays missing, so a later
			// handshake retries it.
			if (pContent.isUpdateOverWifiOnly() && !Utils.isWifiConnected(this)) {
				Logger.warn("Content " + pContent.getContentId() + " waits for Wi-Fi");
				return;
			}
			Utils.download(pContent.getUri(), new File(Utils.getStorageDirectory(), String.valueOf(pContent.getContentId())));
			// Reached only when download returns normally, so a stat records a finished download.
			ContentDownloadStatsHelper.getInstance(this).saveContentDownloadStat(pContent);
		} catch (Throwable t) {
			// Swallowed so that one failing creative does not stop the handshake loop over the
			// others.
			Logger.error("Unable to download the creative of content " + pContent.getContentId(), t);
		}
	}

	/*
	 * Uploads the stored stats of one kind as a JSON array, and removes them once the backend has
	 * taken them. Nothing is sent when none are stored. The stats helper's monitor keeps its save
	 * threads out while the adapter is open.
	 */
	private abstract static class StatsUpload<T extends Stat> {

		/**
		 * Each subclass converts its stat type to JSON through its helper.
		 */
		abstract JSONObject toJSONObject(T pStat) throws JSONException;

		void run(final Object pHelper, final StatsDbAdapter<T> pAdapter, final String pUrl) throws Exception {
			final List<T> lStats;
			// The lock is held only around database access, so the network post below does not
			// block threads saving new stats.
			synchronized (pHelper) {
				try {
					pAdapter.open();
					lStats = pAdapter.fetchAllStats();
				} finally {
					pAdapter.close();
				}
			}
			if (lStats.isEmpty()) {
				return;
			}

			final JSONArray lJsonStats = new JSONArray();
			for (final T lStat : lStats) {
				lJsonStats.put(toJSONObject(lStat));
			}
			// If the post throws, nothing is deleted and the same stats are sent again on the next
			// sync.
			Utils.post(pUrl, lJsonStats.toString());

			synchronized (pHelper) {
				try {
					pAdapter.open();
					for (final T lStat : lStats) {
						// Deleting only the ids that were sent keeps stats saved during the post
						// for the next upload.
						pAdapter.deleteStat(lStat.getId());
					}
				} finally {
					pAdapter.close();
				}
			}
		}
	}

	private void syncContentStats() throws Exception {
		// The helper serves as both the JSON converter and the lock that run synchronizes on; the
		// other two sync methods follow the same pattern.
		final ContentStatsHelper lHelper = ContentStatsHelper.getInstance(this);
		new StatsUpload<ContentStat>() {

			@Override
			JSONObject toJSONObject(final ContentStat pStat) throws JSONException {
				return lHelper.toJSONObject(pStat);
			}
		}.run(lHelper, new ContentStatsDbAdapter(this), Configuration.CONTENTSTATS_UPLOAD_URL);
	}

	private void syncContentDownloadStats() throws Exception {
		final ContentDownloadStatsHelper lHelper = ContentDownloadStatsHelper.getInstance(this);
		new StatsUpload<ContentDownloadStat>() {

			@Override
			JSONObject toJSONObject(final ContentDownloadStat pStat) throws JSONException {
				return lHelper.toJSONObject(pStat);
			}
		}.run(lHelper, new ContentDownloadStatsDbAdapter(this), Configuration.CONTENTDOWNLOADSTATS_UPLOAD_URL);
	}

	private void syncUnmanagedContentStats() throws Exception {
		final UnmanagedContentStatsHelper lHelper = UnmanagedContentStatsHelper.getInstance(this);
		new StatsUpload<UnmanagedContentStat>() {

			@Override
			JSONObject toJSONObject(final UnmanagedContentStat pStat) throws JSONException {
				return lHelper.toJSONObject(pStat);
			}
		}.run(lHelper, new UnmanagedContentStatsDbAdapter(this), Configuration.UNMANAGED_CONTENTSTATS_UPLOAD_URL);
	}

	/*
	 * When the unmanaged content cache holds more than UNMANAGED_CONTENT_CACHE_SIZE_IN_BYTES, deletes
	 * its least recently modified files until it holds at most that size times
	 * UNMANAGED_CONTENT_CACHE_SIZE_FACTOR.
	 */
	private void cleanupUnmanagedContent() {
		// Sizes are summed from the files on disk each time rather than tracked.
		final File[] lFiles = Utils.getUnmanagedContentDirectory(this).listFiles();
		long lSize = 0;
		for (final File lFile : lFiles) {
			lSize += lFile.length();
		}
		if (lSize <= Configuration.UNMANAGED_CONTENT_CACHE_SIZE_IN_BYTES) {
			return;
		}

		// Sorted ascending by last-modified time so the oldest files are deleted first.
		Arrays.sort(lFiles, new Comparator<File>() {

			@Override
			public int compare(final File pFirst, final File pSecond) {
				return Long.compare(pFirst.lastModified(), pSecond.lastModified());
			}
		});
		// The cast truncates any fraction: with a limit of 1000 bytes and a factor of 0.75 the
		// target is 750, so a 1200-byte cache loses its oldest files until 750 bytes or fewer
		// remain.
		final long lTarget = (long) (Configuration.UNMANAGED_CONTENT_CACHE_SIZE_IN_BYTES * Configuration.UNMANAGED_CONTENT_CACHE_SIZE_FACTOR);
		for (int i = 0; i < lFiles.length && lSize > lTarget; i++) {
			final long lLength = lFiles[i].length();
			// lSize shrinks only for files actually deleted, so an undeletable file is passed over
			// and the loop moves on to newer ones.
			if (lFiles[i].delete()) {
				lSize -= lLength;
			}
		}
		if (Logger.isLogEnabled()) {
			Logger.log("Unmanaged content cache trimmed to " + lSize + " bytes");
		}
	}
}
