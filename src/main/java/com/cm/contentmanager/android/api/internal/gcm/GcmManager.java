/*
 * Registers the app with Google Cloud Messaging on a worker thread and reports the registration id
 * to the backend together with the client key and the tracking id. The shared preferences hold the
 * last id and the app version code it was obtained under, and together they decide whether a later
 * call can skip registration. The steps always run in the order register, post, save, so a failure
 * at any step leaves the previous saved state in place.
 */
package com.cm.contentmanager.android.api.internal.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.cm.contentmanager.android.api.internal.config.Configuration;
import com.cm.contentmanager.android.api.internal.util.Utils;
import com.cm.contentmanager.android.api.util.Logger;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;

/**
 * Registers the app with Google Cloud Messaging and tells the backend its registration id. The
 * id is saved with the app version it was obtained for.
 */
public class GcmManager {

	private final Context mContext;
	private final String mClientKey;
	private final String mTrackingId;

	/**
	 * @param pContext
	 *            - Context
	 * @param pClientKey
	 *            - the client key the backend knows the app by
	 * @param pTrackingId
	 *            - the tracking id
	 */
	public GcmManager(final Context pContext, final String pClientKey, final String pTrackingId) {
		mContext = pContext;
		mClientKey = pClientKey;
		mTrackingId = pTrackingId;
	}

	/**
	 * On a background thread, when GCM is enabled: unless an id is saved for this app version and
	 * pForce is false, obtains a registration id, sends it to the backend and, once the backend
	 * took it, saves it. A failure is logged and saves nothing, so the next start tries again.
	 * 
	 * @param pForce
	 *            - true to register even when an id is saved for this app version
	 */
	public void asyncRegister(final boolean pForce) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}

			// Nothing is started and nothing is saved when GCM is turned off in Configuration.
			if (!Configuration.GCM_ENABLED) {
				return;
			}

			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						final SharedPreferences lPreferences = Utils.getSharedPreferences(mContext);
						// versionCode is read on every run so that a saved id from an older build
						// can be told apart from one for this build.
						final int lAppVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
						// Skips only when an id is saved and the saved version equals the running
						// one. With Integer.MIN_VALUE as the default, a missing version never
						// matches, so after an app update the app registers again.
						if (!pForce && lPreferences.getString(Configuration.GCM_REGISTRATION_ID_SHARED_PREF_NAME, null) != null
								&& lPreferences.getInt(Configuration.APP_VERSION_SHARED_PREF_NAME, Integer.MIN_VALUE) == lAppVersion) {
							if (Logger.isLogEnabled()) {
								Logger.log("Already registered");
							}
							return;
						}

						// This call blocks, which is why the work runs on its own thread. It
						// throws IOException when the service cannot be reached, and the catch
						// below handles it.
						final String lRegistrationId = GoogleCloudMessaging.getInstance(mContext).register(Configuration.GOOGLE_API_PROJECT_NUMBER);

						final JSONObject lRequest = new JSONObject();
						lRequest.put("clientKey", mClientKey);
						lRequest.put("trackingId", mTrackingId);
						lRequest.put("registrationId", lRegistrationId);
						// Saving comes after this post on purpose: if the post throws, the new id
						// is not stored and the next call registers again.
						Utils.post(Configuration.GCM_REGISTER_URL, lRequest.toString());

						// commit writes before it returns, a wait that this background thread can
						// take.
						lPreferences.edit().putString(Configuration.GCM_REGISTRATION_ID_SHARED_PREF_NAME, lRegistrationId)
								.putInt(Configuration.APP_VERSION_SHARED_PREF_NAME, lAppVersion).commit();
					} catch (PackageManager.NameNotFoundException e) {
						Logger.error("Unable to read the app version", e);
					} catch (Throwable t) {
						// Catching Throwable keeps any error inside the worker thread, so it is
						// logged instead of ending the thread as uncaught.
						Logger.error("Unable to register with GCM for tracking id " + mTrackingId, t);
					}
				}
			}).start();
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}
}
