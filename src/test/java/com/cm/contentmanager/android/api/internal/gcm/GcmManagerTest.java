/*
 * Starts the content manager with a tracking id of the test's own and checks three things through
 * the backend's record of /gcm/register posts and the shared preferences. A GCM registration id
 * must be obtained, sent with the client key, and saved along with the app's version code.
 * Registration runs in the background, so each check polls with waitFor until the expected posts
 * and the saved id show up.
 */
package com.cm.contentmanager.android.api.internal.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;

import com.cm.contentmanager.android.api.ContentManagerFactory;
import com.cm.contentmanager.android.api.ContentManagerTestBase;
import com.cm.contentmanager.android.api.internal.config.Configuration;
import com.cm.contentmanager.android.api.internal.util.Utils;
import com.cm.contentmanager.backend.BackendStub;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

public class GcmManagerTest extends ContentManagerTestBase {
	// A tracking id of this test's own, so that no other test's registration is counted.
	private final String mTrackingId = "UA-" + System.nanoTime();

	/**
	 * getReceived returns a fresh copy of the record, so every poll of waitFor counts afresh.
	 */
	private int registrations() throws Exception {
		int lCount = 0;
		JSONArray lReceived = mBackend.getReceived("/gcm/register");
		for (int i = 0; i < lReceived.length(); i++) {
			lCount += mTrackingId.equals(lReceived.getJSONObject(i).getString("trackingId")) ? 1 : 0;
		}
		return lCount;
	}

	private String savedId() {
		return Utils.getSharedPreferences(mApp).getString(Configuration.GCM_REGISTRATION_ID_SHARED_PREF_NAME, null);
	}

	private void waitForRegistrations(final int pCount) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Waits for both the post and the saved id, because the checks that follow read
				// both.
				return registrations() >= pCount && savedId() != null;
			}
		});
	}

	@Test
	public void startRegistersWithTheBackendAndSavesTheId() throws Exception {
		ContentManagerFactory.getInstance(mApp, CLIENT_KEY, mTrackingId);
		waitForRegistrations(1);
		// The first recorded post is read as this test's own, and the registration id it sent must
		// equal the saved one.
		assertEquals(CLIENT_KEY, mBackend.getReceived("/gcm/register").getJSONObject(0).getString("clientKey"));
		assertEquals(savedId(), mBackend.getReceived("/gcm/register").getJSONObject(0).getString("registrationId"));
		SharedPreferences lPreferences = Utils.getSharedPreferences(mApp);
		// The saved app version must be the installed versionCode; the default of -1 makes a
		// missing entry fail.
		assertEquals(mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), 0).versionCode,
				lPreferences.getInt(Configuration.APP_VERSION_SHARED_PREF_NAME, -1));
	}

	@Test
	public void aSavedIdIsKeptUnlessRegistrationIsForced() throws Exception {
		ContentManagerFactory.getInstance(mApp, CLIENT_KEY, mTrackingId);
		waitForRegistrations(1);
		GcmManager lGcmManager = new GcmManager(mApp, CLIENT_KEY, mTrackingId);
		lGcmManager.asyncRegister(false);
		// With an id already saved, asyncRegister(false) must not post again. The half-second
		// sleep gives a stray registration time to arrive before the count.
		Thread.sleep(500);
		assertEquals(1, registrations());
		// true forces a new registration despite the saved id, so a second post must arrive.
		lGcmManager.asyncRegister(true);
		waitForRegistrations(2);
	}

	@Test
	public void withTheBackendDownNothingIsSavedAndTheNextStartTriesAgain() throws Exception {
		mBackend.stop();
		ContentManagerFactory.getInstance(mApp, CLIENT_KEY, mTrackingId);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits for the logged failure rather than a fixed time, so the check that nothing
				// was saved comes only after the attempt has ended.
				return ShadowLog.getLogsForTag("ContentManager").toString().contains("Unable to register with GCM for tracking id " + mTrackingId);
			}
		});
		assertNull(savedId());

		// A new server on the port of Configuration.BASE_URL takes the stopped one's place, so the
		// retry below can reach it.
		mBackend = new BackendStub(java.net.URI.create(Configuration.BASE_URL).getPort(), mData);
		new GcmManager(mApp, CLIENT_KEY, mTrackingId).asyncRegister(false);
		waitForRegistrations(1);
	}
}
