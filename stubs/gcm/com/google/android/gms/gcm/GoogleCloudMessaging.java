// STAND-IN for Google Cloud Messaging of Google Play services, which no registry here serves (see the README).
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * STAND-IN for the Google Cloud Messaging client of Google Play services, which no package
 * registry reachable here serves. Only the members the SDK calls are here. It reaches no push
 * service: register makes a registration id from what it is given (the app's package and the
 * sender ids), so one app and project always get the same id.
 */
public class GoogleCloudMessaging {

	private final Context mContext;

	private GoogleCloudMessaging(final Context pContext) {
		mContext = pContext;
	}

	/**
	 * @param pContext
	 *            - Context
	 * @return a client for the app of this context
	 */
	public static GoogleCloudMessaging getInstance(final Context pContext) {
		return new GoogleCloudMessaging(pContext);
	}

	/**
	 * Registers the app for messages from the given senders.
	 * 
	 * @param pSenderIds
	 *            - the Google API project numbers that may send
	 * @return the registration id
	 * @throws IOException
	 *             when no sender id is given
	 */
	public String register(final String... pSenderIds) throws IOException {
		if (pSenderIds == null || pSenderIds.length == 0) {
			throw new IOException("MISSING_SENDER");
		}
		final StringBuilder lInput = new StringBuilder(mContext.getPackageName());
		for (final String lSenderId : pSenderIds) {
			lInput.append(':').append(lSenderId);
		}
		// The real client gets the id from Google's push service over the network; this stub only
		// hashes the package name and sender ids locally, so it never contacts a server.
		try {
			final StringBuilder lId = new StringBuilder("APA91");
			for (final byte lByte : MessageDigest.getInstance("SHA-256").digest(lInput.toString().getBytes("UTF-8"))) {
				lId.append(String.format("%02x", lByte));
			}
			return lId.toString();
		} catch (final NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
