/*
 * Checks that each ContentManagerJsi lookup returns CONTENT_PROVIDER_URI_PREFIX followed by the
 * absolute path of the stored creative. It also checks that the app's content resolver serves the
 * file's exact bytes back through such a uri.
 */
package com.cm.contentmanager.android.api.internal.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import com.cm.contentmanager.android.api.ContentManagerTestBase;
import com.cm.contentmanager.android.api.ContentType;
import com.cm.contentmanager.android.api.internal.config.Configuration;

import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

public class ContentManagerJsiTest extends ContentManagerTestBase {

	@Test
	public void jsiGivesContentProviderUrisOfTheStoredFiles() throws Exception {
		// The group lookups below show that store takes the content id first and the content group
		// id second. Contents 1 and 3 are in group 1 and tagged a, while content 4 is in group 2
		// and has no tag.
		String lImage = Configuration.CONTENT_PROVIDER_URI_PREFIX + store(1, 1, ContentType.IMAGE, 40, "a").getAbsolutePath();
		String lVideo = Configuration.CONTENT_PROVIDER_URI_PREFIX + store(3, 1, ContentType.VIDEO, 40, "a").getAbsolutePath();
		String lOther = Configuration.CONTENT_PROVIDER_URI_PREFIX + store(4, 2, ContentType.IMAGE, 40).getAbsolutePath();
		ContentManagerJsi lJsi = new ContentManagerJsi(mApp, CLIENT_KEY, TRACKING_ID);

		// Lists come back in the order the contents were stored.
		assertEquals(Arrays.asList(lImage, lVideo, lOther), lJsi.getAllContents());
		assertEquals(Arrays.asList(lImage, lVideo), lJsi.getAllContentsByTag("a"));
		assertEquals(Arrays.asList(lImage, lVideo), lJsi.getAllContentsFromContentGroup(1));
		assertEquals(lVideo, lJsi.getContent(3));
		assertEquals(lVideo, lJsi.getVideo(3));
		assertEquals(lOther, lJsi.getAnyImageFromContentGroup(2));
		assertEquals(lVideo, lJsi.getAnyVideo());
		assertEquals(lVideo, lJsi.getAnyVideoFromContentGroup(1));
		// getAnyImage may return either image, so only membership is checked.
		assertEquals(true, Arrays.asList(lImage, lOther).contains(lJsi.getAnyImage()));
		// An id with no stored content gives null rather than a uri.
		assertNull(lJsi.getContent(7));
		assertNull(lJsi.getVideo(7));
	}

	@Test
	public void theProviderServesTheFileBehindAUri() throws Exception {
		File lFile = store(1, 1, ContentType.IMAGE, 40);
		String lUri = new ContentManagerJsi(mApp, CLIENT_KEY, TRACKING_ID).getContent(1);
		// The app's own content resolver opens the uri, so the provider must map the path after
		// the prefix back to the stored file.
		try (InputStream lIn = mApp.getContentResolver().openInputStream(Uri.parse(lUri))) {
			assertArrayEquals(Files.readAllBytes(lFile.toPath()), lIn.readAllBytes());
		}
	}
}
