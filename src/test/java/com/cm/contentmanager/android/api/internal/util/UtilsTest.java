/*
 * Checks that Utils.getStorageDirectory returns an existing directory while Robolectric reports
 * external storage as mounted. Once the state is set to unmounted, it must throw
 * ExternalStorageNotReadyException with a message naming that state.
 */
package com.cm.contentmanager.android.api.internal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.os.Environment;

import com.cm.contentmanager.android.api.ContentManagerTestBase;
import com.cm.contentmanager.android.api.util.ExternalStorageNotReadyException;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class UtilsTest extends ContentManagerTestBase {

	@Test
	public void storageDirectoryNeedsMountedStorage() throws Exception {
		assertEquals(true, Utils.getStorageDirectory().isDirectory());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		try {
			Utils.getStorageDirectory();
			fail();
		} catch (ExternalStorageNotReadyException e) {
			assertEquals(true, e.getMessage().contains(Environment.MEDIA_UNMOUNTED));
		}
	}
}
