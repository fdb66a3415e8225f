/*
 * Exercises ContentManager's unmanaged content calls, which fetch an arbitrary url, put the result
 * into an ImageView or VideoView and add an unmanaged content stat. It also exercises the cleanup
 * message that trims the unmanaged content cache. Image loads finish asynchronously, so the tests
 * idle Robolectric's main looper while polling, letting queued main-thread work set the view
 * before it is checked.
 */
package com.cm.contentmanager.android.api.internal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.VideoView;

import com.cm.contentmanager.android.api.ContentManager;
import com.cm.contentmanager.android.api.ContentManagerTestBase;
import com.cm.contentmanager.android.api.ContentType;
import com.cm.contentmanager.android.api.download.DownloaderService;
import com.cm.contentmanager.android.api.internal.config.Configuration;
import com.cm.contentmanager.android.api.internal.contentstats.unmanaged.UnmanagedContentStatsDbAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.Callable;

public class UriManagerTest extends ContentManagerTestBase {

	private String url(String pName) {
		// The backend serves GET /files/ from its data folder, so a name here maps to a file in
		// mData/web.
		return Configuration.BASE_URL + "/files/web/" + pName;
	}

	private void assertUnmanagedStats(int pCount) throws Exception {
		assertRows(UnmanagedContentStatsDbAdapter.DATABASE_NAME, UnmanagedContentStatsDbAdapter.UNMANAGED_CONTENT_STATS_TABLE, pCount);
	}

	private static void waitForImage(final ImageView pImageView) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				shadowOf(Looper.getMainLooper()).idle();
				return pImageView.getDrawable() != null;
			}
		});
	}

	@Test
	public void unmanagedImageIsShownThenServedFromTheCacheAndCounted() throws Exception {
		File lImage = png(new File(mData, "web/pic.png"), 64, 32);
		ContentManager lManager = start();
		ImageView lImageView = new ImageView(mApp);
		lManager.getUnmanagedImageAsync(url("pic.png"), lImageView, null);
		waitForImage(lImageView);
		assertEquals(64, ((BitmapDrawable) lImageView.getDrawable()).getBitmap().getWidth());
		// The fetched file is cached in the unmanaged content directory, named by Utils.hash of
		// the url.
		assertTrue(new File(Utils.getUnmanagedContentDirectory(mApp), Utils.hash(url("pic.png"))).isFile());
		assertUnmanagedStats(1);

		// With the served file deleted, the second load can only succeed from the cache. It still
		// adds a stat, so each display is counted, not each download.
		assertTrue(lImage.delete());
		ImageView lSecondView = new ImageView(mApp);
		lManager.getUnmanagedImageAsync(url("pic.png"), lSecondView, null);
		waitForImage(lSecondView);
		assertUnmanagedStats(2);
	}

	@Test
	public void noUnmanagedStatWhenTheFirstStoredContentCollectsNoUsageData() throws Exception {
		png(new File(mData, "web/pic.png"), 64, 32);
		// As the test name says, this first stored content collects no usage data; the image must
		// still load, but no unmanaged stat may be written.
		store(9, 1, ContentType.IMAGE, 0);
		ImageView lImageView = new ImageView(mApp);
		start().getUnmanagedImageAsync(url("pic.png"), lImageView, null);
		waitForImage(lImageView);
		assertUnmanagedStats(0);
	}

	@Test
	public void unmanagedVideoGetsTheUrlToStreamAndIsCounted() throws Exception {
		VideoView lVideoView = new VideoView(mApp);
		// clip.mp4 need not exist: the video view only gets the url to stream, and the stat is
		// recorded all the same.
		start().getUnmanagedVideoAsync(url("clip.mp4"), lVideoView);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(url("clip.mp4"), shadowOf(lVideoView).getVideoURIString());
		assertUnmanagedStats(1);
	}

	@Test
	public void aUrlThatCannotBeFetchedLeavesTheViewEmpty() throws Exception {
		ImageView lImageView = new ImageView(mApp);
		start().getUnmanagedImageAsync(url("missing.png"), lImageView, null);
		// Waits for the logged fetch failure, then idles the main looper once so that any queued
		// view update would have landed before the view is checked.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowLog.getLogsForTag("ContentManager").toString().contains("Unable to fetch " + url("missing.png"));
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(lImageView.getDrawable());
		assertUnmanagedStats(0);
	}

	/**
	 * RandomAccessFile.setLength extends the file without writing its data, so 700 MB files are
	 * cheap to make. The modified time sets the file's age for the cleanup.
	 */
	private File cached(String pName, long pLength, long pModified) throws Exception {
		File lFile = new File(Utils.getUnmanagedContentDirectory(mApp), pName);
		try (RandomAccessFile lSparse = new RandomAccessFile(lFile, "rw")) {
			lSparse.setLength(pLength);
		}
		lFile.setLastModified(pModified);
		return lFile;
	}

	@Test
	public void cleanupTrimsTheOldestFilesOfAnOversizedCacheOnly() throws Exception {
		Intent lCleanup = new Intent(mApp, DownloaderService.class).putExtra(Configuration.MESSAGE_TYPE, "cleanup_unmanaged_content");
		long lMegabyte = 1024L * 1024;
		File lSmall = cached("small", 10, 1000000);
		// A lone 10 byte file keeps the cache far under the limit, so cleanup leaves it.
		run(lCleanup);
		assertTrue(lSmall.exists());

		// 4 x 700 MB passes the 2 GB limit; the two oldest go to get under 1.5 GB.
		File lOldest = cached("a", 700 * lMegabyte, 2000000);
		File lOld = cached("b", 700 * lMegabyte, 3000000);
		File lNew = cached("c", 700 * lMegabyte, 4000000);
		File lNewest = cached("d", 700 * lMegabyte, 5000000);
		run(lCleanup);
		// Oldest first by modified time: small (1000000) leaves 2800 MB, a leaves 2100 MB, which
		// is still over 1536, and b leaves 1400 MB, so c and d stay.
		assertFalse(lSmall.exists());
		assertFalse(lOldest.exists());
		assertFalse(lOld.exists());
		assertTrue(lNew.exists());
		assertTrue(lNewest.exists());
	}
}
