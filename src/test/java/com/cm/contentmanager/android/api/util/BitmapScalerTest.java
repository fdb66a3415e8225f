/*
 * Checks BitmapScaler on PNG files written by png. A tall image is scaled so its longer side
 * equals the maximum, a smaller image keeps its size, and a file that is not an image fails when
 * the scaler is built.
 */
package com.cm.contentmanager.android.api.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.cm.contentmanager.android.api.ContentManagerTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class BitmapScalerTest extends ContentManagerTestBase {

	@Test
	public void scaledImagesKeepTheirRatioWithinTheMaximum() throws Exception {
		File lTall = png(mFolder.newFile("tall.png"), 300, 1200);
		Bitmap lScaled = new BitmapScaler(lTall, 500).getScaled();
		// 300x1200 with a maximum of 500: the height becomes 500 and the width 300 * 500 / 1200 =
		// 125.
		assertEquals(125, lScaled.getWidth());
		assertEquals(500, lScaled.getHeight());
		Bitmap lSmall = new BitmapScaler(png(mFolder.newFile("small.png"), 40, 20), 500).getScaled();
		// 40x20 already fits within 500, so it is not enlarged.
		assertEquals(40, lSmall.getWidth());
		assertEquals(20, lSmall.getHeight());
	}

	@Test(expected = IOException.class)
	public void aFileThatIsNoImageThrows() throws Exception {
		File lText = mFolder.newFile("text.png");
		Files.write(lText.toPath(), "not an image".getBytes("UTF-8"));
		// As on a device: Robolectric's legacy graphics would otherwise decode anything.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// The constructor itself must throw; getScaled is never reached.
		new BitmapScaler(lText, 100);
	}
}
