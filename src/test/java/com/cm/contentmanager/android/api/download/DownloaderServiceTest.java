/*
 * Drives the downloader through the intents it receives, one message type each, against the
 * backend in mBackend and the files under mData. It then checks the result through ContentManager,
 * the stats databases and the storage directory. The handshake tests serve a content list with
 * serve and item, run the handshake intent and read back contents, tags and creatives. The upload
 * tests first store one stat of each kind through the database adapters, then check what the
 * backend received and what is left in each table. The last test converts one stat of each kind
 * directly and checks the device id and time zone offset they carry.
 */
package com.cm.contentmanager.android.api.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.cm.contentmanager.android.api.ContentManager;
import com.cm.contentmanager.android.api.ContentManagerTestBase;
import com.cm.contentmanager.android.api.ContentType;
import com.cm.contentmanager.android.api.internal.config.Configuration;
import com.cm.contentmanager.android.api.internal.contentdownloadstats.ContentDownloadStat;
import com.cm.contentmanager.android.api.internal.content.Content;
import com.cm.contentmanager.android.api.internal.contentdownloadstats.ContentDownloadStatsDbAdapter;
import com.cm.contentmanager.android.api.internal.contentdownloadstats.ContentDownloadStatsHelper;
import com.cm.contentmanager.android.api.internal.contentstats.ContentStat;
import com.cm.contentmanager.android.api.internal.contentstats.ContentStatsDbAdapter;
import com.cm.contentmanager.android.api.internal.contentstats.ContentStatsHelper;
import com.cm.contentmanager.android.api.internal.contentstats.EventType;
import com.cm.contentmanager.android.api.internal.contentstats.Stat;
import com.cm.contentmanager.android.api.internal.contentstats.unmanaged.UnmanagedContentStat;
import com.cm.contentmanager.android.api.internal.contentstats.unmanaged.UnmanagedContentStatsDbAdapter;
import com.cm.contentmanager.android.api.internal.contentstats.unmanaged.UnmanagedContentStatsHelper;
import com.cm.contentmanager.android.api.internal.util.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.Date;
import java.util.TimeZone;

public class DownloaderServiceTest extends ContentManagerTestBase {
	/**
	 * The upload message types, one per stats table, in the same order as the counts of
	 * storedStats. The first upload test expects each type to post its table once and empty it;
	 * the second expects all three tables kept when the backend is down.
	 */
	private static final String[] UPLOADS = { "contentstats_sync", "contentdownloadstats_sync", "unmanaged_contentstats_sync" };

	/**
	 * Counts rows of the download stats table. The handshake test expects it to grow by one per
	 * downloaded creative and not at all on a repeated handshake.
	 */
	private int downloadStats() {
		return rows(ContentDownloadStatsDbAdapter.DATABASE_NAME, ContentDownloadStatsDbAdapter.CONTENT_DOWNLOAD_STATS_TABLE);
	}

	@Test
	public void handshakeSyncsContentsTagsAndFilesThenDropsWhatIsNoLongerListed() throws Exception {
		png(new File(mData, CLIENT_KEY + "/a.png"), 300, 150);
		// b.mp4 is written as a PNG too; only its stored path is checked later, never its decoded
		// content.
		png(new File(mData, CLIENT_KEY + "/b.mp4"), 10, 10);
		serve(CLIENT_KEY, item(1, 1, "image", "a.png", 5000, "red", "big"), item(2, 2, "video", "b.mp4", 6000, "red"));
		ContentManager lManager = start();
		Intent lHandshake = alarmIntent("handshake");

		run(lHandshake);
		assertEquals(2, lManager.getAllContents().size());
		assertEquals(2, lManager.getAllContentsByTag("red").size());
		assertEquals(300, lManager.getImage(1).getWidth());
		// Creatives are stored under the storage directory by content id, not by file name:
		// content 2 sits in a file named 2.
		assertEquals(new File(Utils.getStorageDirectory(), "2").getPath(), lManager.getVideo(2).getPath());
		assertRows(ContentDownloadStatsDbAdapter.DATABASE_NAME, ContentDownloadStatsDbAdapter.CONTENT_DOWNLOAD_STATS_TABLE, 2);

		run(lHandshake);
		// A second handshake with an unchanged list must download nothing. The sleep gives a late
		// download time to add a stat row before the count, so a repeated download would show as
		// 3.
		Thread.sleep(300);
		assertEquals(2, downloadStats());

		// The new list keeps only content 2, now without tags. The next handshake must drop
		// content 1 and its file and leave no content tagged red.
		serve(CLIENT_KEY, item(2, 2, "video", "b.mp4", 7000));
		run(lHandshake);
		assertEquals(1, lManager.getAllContents().size());
		assertEquals(0, lManager.getAllContentsByTag("red").size());
		assertFalse(new File(Utils.getStorageDirectory(), "1").exists());
		assertTrue(new File(Utils.getStorageDirectory(), "2").exists());
	}

	@Test
	public void handshakeWithAnUnknownClientKeyStoresNothing() throws Exception {
		// The list is served only for another key, and the backend answers an unknown client key
		// with 403, so nothing may be stored for CLIENT_KEY.
		serve("another-client", item(1, 1, "image", "a.png", 5000));
		ContentManager lManager = start();
		run(alarmIntent("handshake"));
		assertEquals(0, lManager.getAllContents().size());
	}

	@Test
	public void missingCreativeIsDownloadedWhenAskedForAndOverWifiOnlyWhenSoMarked() throws Exception {
		png(new File(mData, CLIENT_KEY + "/a.png"), 300, 150);
		// With updateOverWifiOnly set, the handshake still stores the content's metadata, as the
		// type count shows, but the creative must wait for Wi-Fi.
		serve(CLIENT_KEY, item(1, 1, "image", "a.png", 5000).put("updateOverWifiOnly", true));
		ContentManager lManager = start();
		run(alarmIntent("handshake"));
		assertEquals(1, lManager.getAllContentsByType(ContentType.IMAGE).size());

		// Not on Wi-Fi: the creative waits.
		assertNull(lManager.getImage(1));
		// Runs the next intent the app sent to a service, expected to be the download attempt for
		// the missing creative; without Wi-Fi it still leaves the image missing.
		run(shadowOf(mApp).getNextStartedService());
		assertNull(lManager.getImage(1));

		ConnectivityManager lConnectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Makes Wi-Fi the active, connected network in Robolectric's ConnectivityManager shadow,
		// so the next queued attempt is allowed to fetch the creative.
		shadowOf(lConnectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The failed attempt above queued another service start; run on Wi-Fi, it downloads the
		// 300 pixel wide image and records exactly one download stat.
		run(shadowOf(mApp).getNextStartedService());
		assertEquals(300, lManager.getImage(1).getWidth());
		assertRows(ContentDownloadStatsDbAdapter.DATABASE_NAME, ContentDownloadStatsDbAdapter.CONTENT_DOWNLOAD_STATS_TABLE, 1);
	}

	/**
	 * Writes one row into each of the three stats databases, opening and closing each adapter
	 * around its single insert. The ids 4 and 5 and the url are what the upload test looks for at
	 * the backend.
	 */
	private void storeOneStatOfEachKind() {
		ContentStat lContentStat = new ContentStat();
		lContentStat.setContentId(4);
		lContentStat.setEventType("impression");
		ContentStatsDbAdapter lContentStats = new ContentStatsDbAdapter(mApp);
		lContentStats.open();
		lContentStats.createContentStat(lContentStat);
		lContentStats.close();
		ContentDownloadStat lDownloadStat = new ContentDownloadStat();
		lDownloadStat.setContentId(5);
		ContentDownloadStatsDbAdapter lDownloadStats = new ContentDownloadStatsDbAdapter(mApp);
		lDownloadStats.open();
		lDownloadStats.createContentDownloadStat(lDownloadStat);
		lDownloadStats.close();
		UnmanagedContentStat lUnmanagedStat = new UnmanagedContentStat();
		lUnmanagedStat.setUrl("http://127.0.0.1/x.png");
		UnmanagedContentStatsDbAdapter lUnmanagedStats = new UnmanagedContentStatsDbAdapter(mApp);
		lUnmanagedStats.open();
		lUnmanagedStats.createContentStat(lUnmanagedStat);
		lUnmanagedStats.close();
	}

	/**
	 * Row counts of the content, download and unmanaged stats tables, in the same order as
	 * UPLOADS.
	 */
	private int[] storedStats() {
		return new int[] { rows(ContentStatsDbAdapter.DATABASE_NAME, ContentStatsDbAdapter.CONTENT_STATS_TABLE), downloadStats(),
				rows(UnmanagedContentStatsDbAdapter.DATABASE_NAME, UnmanagedContentStatsDbAdapter.UNMANAGED_CONTENT_STATS_TABLE) };
	}

	@Test
	public void uploadsSendTheStoredStatsOnceAndClearThem() throws Exception {
		start();
		storeOneStatOfEachKind();
		// Every upload runs twice. The backend must still hold exactly one item per path
		// afterwards, so a stat that was sent once is not sent again.
		for (int i = 0; i < 2; i++) {
			for (String lUpload : UPLOADS) {
				run(alarmIntent(lUpload));
			}
		}
		assertEquals(4, mBackend.getReceived("/contentstats").getJSONObject(0).getLong("contentId"));
		assertEquals(1, mBackend.getReceived("/contentstats").length());
		assertEquals(5, mBackend.getReceived("/contentdownloadstats").getJSONObject(0).getLong("contentId"));
		assertEquals(1, mBackend.getReceived("/contentdownloadstats").length());
		assertEquals("http://127.0.0.1/x.png", mBackend.getReceived("/contentstats/unmanaged").getJSONObject(0).getString("url"));
		assertEquals(1, mBackend.getReceived("/contentstats/unmanaged").length());
		assertEquals("[0, 0, 0]", java.util.Arrays.toString(storedStats()));
	}

	@Test
	public void uploadsKeepTheStatsWhileTheBackendIsDown() throws Exception {
		start();
		storeOneStatOfEachKind();
		// With the server stopped every upload fails, and each table must still hold its one row
		// for a later attempt.
		mBackend.stop();
		for (String lUpload : UPLOADS) {
			run(new Intent(mApp, DownloaderService.class).putExtra(Configuration.MESSAGE_TYPE, lUpload));
		}
		assertEquals("[1, 1, 1]", java.util.Arrays.toString(storedStats()));
	}

	@Test
	public void statsCarryTheDeviceIdWithoutALocationAndTheSummerTimeOffset() throws Exception {
		// One of these two zones keeps summer time on any date.
		TimeZone lZone = TimeZone.getTimeZone("Europe/Berlin");
		// The zone must be in summer time now, so that an offset missing the daylight saving part
		// would differ from getOffset and fail the check below.
		if (!lZone.inDaylightTime(new Date())) {
			lZone = TimeZone.getTimeZone("Australia/Sydney");
		}
		TimeZone lDefault = TimeZone.getDefault();
		// The stats are made after the default zone changes. The zone is put back in finally so
		// other tests in the same JVM do not run in it.
		TimeZone.setDefault(lZone);
		try {
			// Sets the ANDROID_ID that every stat must carry as its device id.
			Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
			Content lContent = new Content();
			lContent.setContentId(4);
			Stat[] lStats = { ContentStatsHelper.getInstance(mApp).convert(lContent, EventType.IMPRESSION),
					ContentDownloadStatsHelper.getInstance(mApp).convert(lContent),
					UnmanagedContentStatsHelper.getInstance(mApp).convert(TRACKING_ID, "hash", "http://127.0.0.1/x.png",
							com.cm.contentmanager.android.api.internal.contentstats.unmanaged.EventType.IMPRESSION) };
			for (Stat lStat : lStats) {
				assertEquals("device-1", lStat.getDeviceId());
				// getOffset at the stat's own event time includes the daylight saving hour. For
				// example, Berlin in summer gives 7200000 ms rather than its raw 3600000.
				assertEquals(lZone.getOffset(lStat.getEventTimeMs()), lStat.getEventTimeZoneOffsetMs());
			}
		} finally {
			TimeZone.setDefault(lDefault);
		}
	}
}
