/*
 * Checks ContentManager's public listings, images, videos and thumbnails against contents written
 * straight into the SDK's database. Each test seeds rows and files through the base class's store,
 * then calls start() to get the manager, so the manager finds the data already on the device. Ids
 * ending in 9 are seeded as collecting no usage data. Results are compared by id sets, image
 * sizes, file paths and, for impressions, the row count of the stats table.
 */
package com.cm.contentmanager.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import com.cm.contentmanager.android.api.download.DownloaderService;
import com.cm.contentmanager.android.api.internal.config.Configuration;
import com.cm.contentmanager.android.api.internal.content.ContentDbAdapter;
import com.cm.contentmanager.android.api.internal.contentstats.ContentStatsDbAdapter;
import com.cm.contentmanager.android.api.internal.util.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Set;
import java.util.TreeSet;
import java.util.List;

public class ContentManagerTest extends ContentManagerTestBase {

	/**
	 * A TreeSet sorts the ids and removes duplicates, so the assertions check which contents came
	 * back and not the listing's order.
	 */
	private static Set<Long> ids(List<Content> pContents) {
		Set<Long> lIds = new TreeSet<Long>();
		for (Content lContent : pContents) {
			lIds.add(lContent.getId());
		}
		return lIds;
	}

	@Test
	public void startKeepsOneInstanceSavesKeysAndSchedulesTheFiveAlarms() throws Exception {
		ContentManager lManager = start();
		// A second getInstance with other keys returns the first instance, and the saved keys stay
		// those of the first call.
		assertSame(lManager, ContentManagerFactory.getInstance(mApp, "other", "other"));

		SharedPreferences lPreferences = mApp.getSharedPreferences(Configuration.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		assertEquals(CLIENT_KEY, lPreferences.getString(Configuration.CLIENT_KEY_SHARED_PREF_NAME, null));
		assertEquals(TRACKING_ID, lPreferences.getString(Configuration.TRACKING_ID_SHARED_PREF_NAME, null));

		// All five alarm types must be scheduled and aimed at DownloaderService; alarmIntent
		// returns null for a missing type, which fails here.
		for (String lType : new String[] { "handshake", "contentstats_sync", "contentdownloadstats_sync", "unmanaged_contentstats_sync",
				"cleanup_unmanaged_content" }) {
			assertEquals(DownloaderService.class.getName(), alarmIntent(lType).getComponent().getClassName());
		}
	}

	@Test
	public void listingsFindContentsByTypeTagAndGroupAndRecordImpressions() throws Exception {
		// Content 1 is an image in group 1 tagged a, and content 2 an image in group 2 tagged a
		// and b. Content 3 is a video in group 1. Content 19 is a video in group 2 tagged b, with
		// no usage data.
		store(1, 1, ContentType.IMAGE, 0, "a");
		store(2, 2, ContentType.IMAGE, 0, "a", "b");
		store(3, 1, ContentType.VIDEO, 0);
		store(19, 2, ContentType.VIDEO, 0, "b");
		ContentManager lManager = start();

		assertEquals("[1, 2, 3, 19]", ids(lManager.getAllContents()).toString());
		assertEquals("[1, 2]", ids(lManager.getAllContentsByType(ContentType.IMAGE)).toString());
		assertEquals("[2, 19]", ids(lManager.getAllContentsByTag("b")).toString());
		assertEquals("[1, 3]", ids(lManager.getAllContentsFromContentGroup(1)).toString());
		assertEquals("[19]", ids(lManager.getAllContentsFromContentGroupByType(2, ContentType.VIDEO)).toString());
		Content lContent = lManager.getContent(3);
		assertEquals("content 3", lContent.getName());
		// A content's file is named by its id in the external storage folder.
		assertEquals(new File(Utils.getStorageDirectory(), "3"), lContent.getFile());

		// 2 + 1 + 2 + 0 + 1 impressions: content 19 collects no usage data, and getAllContents records none.
		assertRows(ContentStatsDbAdapter.DATABASE_NAME, ContentStatsDbAdapter.CONTENT_STATS_TABLE, 6);
	}

	@Test
	public void imagesAreDecodedScaledCachedAndMissingOnesDownloaded() throws Exception {
		// Content 1 gets a 400x200 PNG; content 2 has a row but no file.
		File lFile = store(1, 1, ContentType.IMAGE, 400);
		store(2, 2, ContentType.IMAGE, 0);
		ContentManager lManager = start();

		Bitmap lImage = lManager.getImage(1);
		assertEquals(400, lImage.getWidth());
		BitmapFactory.Options lOptions = new BitmapFactory.Options();
		lOptions.inSampleSize = 2;
		// The caller's options reach the decoder: a sample size of 2 halves the width from 400 to
		// 200.
		assertEquals(200, lManager.getImage(1, lOptions).getWidth());
		Bitmap lScaled = lManager.getScaledImage(1, 100);
		// The longest side is capped at 100 and the 2:1 ratio is kept, so 400x200 becomes 100x50.
		assertEquals(100, lScaled.getWidth());
		assertEquals(50, lScaled.getHeight());
		assertEquals(400, lManager.getAnyImageFromContentGroup(1).getWidth());
		assertEquals(60, lManager.getAnyScaledImageFromContentGroup(1, 60).getWidth());

		// With the file gone, the same Bitmap objects still come back, which shows these calls are
		// answered from a cache.
		assertTrue(lFile.delete());
		assertSame(lImage, lManager.getImage(1));
		assertSame(lScaled, lManager.getScaledImage(1, 100));

		// A content with no file gives null and starts DownloaderService with
		// download_missing_creative and that content attached.
		assertNull(lManager.getImage(2));
		Intent lIntent = shadowOf(mApp).getNextStartedService();
		assertEquals(DownloaderService.class.getName(), lIntent.getComponent().getClassName());
		assertEquals("download_missing_creative", lIntent.getStringExtra(Configuration.MESSAGE_TYPE));
		assertEquals(2, ((com.cm.contentmanager.android.api.internal.content.Content) lIntent.getSerializableExtra("CONTENT")).getContentId());

		// Puts content 1's file back and removes content 2 entirely, so the getAnyImage calls can
		// only land on content 1.
		png(lFile, 400, 200);
		new File(Utils.getStorageDirectory(), "2").delete();
		new ContentDbAdapter(mApp).deleteContent(2);
		assertEquals(400, lManager.getAnyImage().getWidth());
		assertEquals(200, lManager.getAnyImage(lOptions).getWidth());
		assertEquals(80, lManager.getAnyScaledImage(80).getWidth());
	}

	@Test
	public void videosGiveTheStoredFilesUri() throws Exception {
		File lFile = store(3, 1, ContentType.VIDEO, 0);
		// Gives the video file some bytes; the assertions then check only the paths of the
		// returned Uris.
		try (FileOutputStream lOut = new FileOutputStream(lFile)) {
			lOut.write(new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		}
		ContentManager lManager = start();

		assertEquals(lFile.getAbsolutePath(), lManager.getVideo(3).getPath());
		assertEquals(lFile.getAbsolutePath(), lManager.getAnyVideo().getPath());
		assertEquals(lFile.getAbsolutePath(), lManager.getAnyVideoFromContentGroup(1).getPath());
	}

	@Test
	public void thumbnailsForImagesAndVideosByIdAndPath() throws Exception {
		// A 1200x600 image, and an empty video file whose size, duration and frame the shadow
		// retriever will report.
		File lImage = store(1, 1, ContentType.IMAGE, 1200);
		File lVideo = store(3, 1, ContentType.VIDEO, 0);
		lVideo.createNewFile();
		ShadowMediaMetadataRetriever.addMetadata(lVideo.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(lVideo.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		ShadowMediaMetadataRetriever.addMetadata(lVideo.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		// The frame is registered at 1,000,000 µs, which is half of the 2000 ms duration.
		ShadowMediaMetadataRetriever.addFrame(lVideo.getAbsolutePath(), 1000000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
		ContentManager lManager = start();

		Bitmap lMicro = lManager.createThumbnail(1, ThumbnailTypeImage.THUMBNAIL_MICRO_KIND);
		// The micro kind is a 96x96 square; the mini kind below is 512x384, both made from the
		// 1200x600 source.
		assertEquals(96, lMicro.getWidth());
		assertEquals(96, lMicro.getHeight());
		Bitmap lMini = lManager.createThumbnail(lImage.getAbsolutePath(), ThumbnailTypeImage.THUMBNAIL_MINI_KIND);
		assertEquals(512, lMini.getWidth());
		assertEquals(384, lMini.getHeight());
		// A 320x240 video fits the mini kind, so its middle frame comes whole.
		assertEquals(320, lManager.createThumbnail(3, ThumbnailTypeVideo.THUMBNAIL_MINI_KIND).getWidth());
		assertEquals(240, lManager.createThumbnail(lVideo.getAbsolutePath(), ThumbnailTypeVideo.THUMBNAIL_MINI_KIND).getHeight());
	}

	@Test
	public void idZeroOrAnUnknownIdGivesNullAndUnmountedStorageLeavesTheFileUnset() throws Exception {
		store(1, 1, ContentType.IMAGE, 400);
		ContentManager lManager = start();
		// Id 0 and the unknown id 7 both give null instead of throwing.
		assertNull(lManager.getImage(0));
		assertNull(lManager.getScaledImage(0, 10));
		assertNull(lManager.getVideo(0));
		assertNull(lManager.getContent(0));
		assertNull(lManager.getAnyImageFromContentGroup(0));
		assertNull(lManager.getAnyVideoFromContentGroup(0));
		assertNull(lManager.getContent(7));
		assertNull(lManager.createThumbnail(7, ThumbnailTypeVideo.THUMBNAIL_MINI_KIND));

		// Removing storage after start leaves the database listing intact, but the content then
		// has no file and no Uri.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Content lContent = lManager.getAllContents().get(0);
		assertEquals(1, lContent.getId());
		assertNull(lContent.getFile());
		assertNull(lContent.getUri());
	}
}
