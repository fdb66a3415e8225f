/*
 * Drives the SDK end to end on a Robolectric device against the backend at Configuration.BASE_URL.
 * It creates the manager and fires the handshake alarm so DownloaderService fetches the contents.
 * It then prints what the listing, image, video and ContentManagerJsi calls return. Last, it fires
 * the stats alarm to upload the impressions those calls recorded. Alarms do not go off by
 * themselves under Robolectric, so alarm() delivers them by hand.
 */
package com.cm.contentmanager.android.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;

import com.cm.contentmanager.android.api.download.DownloaderService;
import com.cm.contentmanager.android.api.internal.config.Configuration;
import com.cm.contentmanager.android.api.internal.content.ContentManagerJsi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host app's part, with Robolectric as the device. Start the backend stand-in first (README), then:
 * mvn test -Dtest=ContentManagerExample -Dbackend.url=http://127.0.0.1:8080 -DclientKey=demo -DtrackingId=UA-demo
 */
@RunWith(RobolectricTestRunner.class)
public class ContentManagerExample {

	/** Does what Android does when the alarm of that message type goes off. */
	private static void alarm(Application pApp, String pMessageType) throws Exception {
		ShadowAlarmManager lAlarms = shadowOf((AlarmManager) pApp.getSystemService(Context.ALARM_SERVICE));
		// Polls every 50 ms, with no time limit, until the manager has scheduled its five alarms.
		while (lAlarms.getScheduledAlarms().size() < 5) {
			Thread.sleep(50);
		}
		for (ShadowAlarmManager.ScheduledAlarm lAlarm : lAlarms.getScheduledAlarms()) {
			Intent lIntent = shadowOf(lAlarm.operation).getSavedIntent();
			if (pMessageType.equals(lIntent.getStringExtra(Configuration.MESSAGE_TYPE))) {
				System.out.println("Alarm: " + pMessageType);
				// Runs the alarm's saved intent through the service on this thread, so the work is
				// done when alarm() returns.
				Robolectric.buildIntentService(DownloaderService.class, lIntent).create().handleIntent();
			}
		}
	}

	@Test
	public void run() throws Exception {
		Application lApp = RuntimeEnvironment.getApplication();
		// The keys come from system properties, with demo values when they are unset.
		String lClientKey = System.getProperty("clientKey", "demo");
		String lTrackingId = System.getProperty("trackingId", "UA-demo");
		System.out.println("Backend: " + Configuration.BASE_URL);
		// Mounted storage lets getStorageDirectory, and with it the content files, be used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		ContentManager lManager = ContentManagerFactory.getInstance(lApp, lClientKey, lTrackingId);
		alarm(lApp, "handshake");

		for (Content lContent : lManager.getAllContents()) {
			System.out.println("Content " + lContent.getId() + ": " + lContent.getName() + ", " + lContent.getType() + ", group "
					+ lContent.getContentGroupId() + ", " + lContent.getFile().length() + " bytes");
		}
		Bitmap lImage = lManager.getAnyImage();
		System.out.println("An image: " + (lImage == null ? "none" : lImage.getWidth() + "x" + lImage.getHeight()));
		System.out.println("A video: " + lManager.getAnyVideo());

		ContentManagerJsi lJsi = new ContentManagerJsi(lApp, lClientKey, lTrackingId);
		System.out.println("JavaScript sees: " + lJsi.getAllContents());

		// The impressions above are saved in the background; then the stats alarm uploads them.
		Thread.sleep(1000);
		// Uploads what the listing calls recorded, through the same path the scheduled alarm would
		// take.
		alarm(lApp, "contentstats_sync");
	}
}
