/*
 * Gives the SDK its file locations, device facts and one HTTP path. getStorageDirectory and
 * getUnmanagedContentDirectory resolve and create the folders where files live. The device helpers
 * read the location, the Android id, the Wi-Fi state and the SDK's preferences, and hash turns
 * text such as a URL into a hex name. post and download both go through request, which opens a new
 * HttpURLConnection for each attempt, retries only attempts that failed before a status arrived,
 * and either returns the body or streams it to a file. All methods are static and keep no state of
 * their own.
 */
package com.cm.contentmanager.android.api.internal.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;

import com.cm.contentmanager.android.api.internal.config.Configuration;
import com.cm.contentmanager.android.api.util.ExternalStorageNotReadyException;
import com.cm.contentmanager.android.api.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Storage, device, network and HTTP helpers shared by the SDK's classes. Every HTTP call goes
 * through here, with Configuration's timeouts and retry settings.
 */
public class Utils {

	private Utils() {
	}

	/**
	 * Returns the folder on external storage where the contents' files are kept, creating it if
	 * needed.
	 * 
	 * @return the folder Configuration.STORAGE_DIR_NAME_EXTERNAL on external storage
	 * @throws ExternalStorageNotReadyException
	 *             when external storage is not mounted
	 */
	public static File getStorageDirectory() throws ExternalStorageNotReadyException {
		// Each public method wraps its work in try/finally with an Entering and an Exiting debug
		// line, so Exiting is logged even when the method throws.
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}

			final String lState = Environment.getExternalStorageState();
			// Any state but MEDIA_MOUNTED throws, including MEDIA_MOUNTED_READ_ONLY, and the
			// state's name goes into the message.
			if (!Environment.MEDIA_MOUNTED.equals(lState)) {
				throw new ExternalStorageNotReadyException("External storage is not mounted: " + lState);
			}
			final File lDirectory = new File(Environment.getExternalStorageDirectory(), Configuration.STORAGE_DIR_NAME_EXTERNAL);
			// mkdirs leaves an existing folder alone, so every call may go through here; its
			// result is not checked.
			lDirectory.mkdirs();
			return lDirectory;
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * Returns the unmanaged content cache: the folder Configuration.STORAGE_DIR_NAME in the app's
	 * internal storage, created if needed.
	 * 
	 * @param pContext
	 *            - Context
	 * @return the cache folder
	 */
	public static File getUnmanagedContentDirectory(final Context pContext) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}

			// This folder lives under getFilesDir and not on external storage, so it needs no
			// mounted storage and never throws ExternalStorageNotReadyException.
			final File lDirectory = new File(pContext.getFilesDir(), Configuration.STORAGE_DIR_NAME);
			lDirectory.mkdirs();
			return lDirectory;
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * @param pPath
	 *            - path of a file
	 * @return the file's size in bytes, 0 when there is no such file
	 */
	public static long getFileSize(final String pPath) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}

			// File.length gives 0 for a missing file as well as for an empty one, so 0 does not
			// tell the two apart.
			return new File(pPath).length();
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * Returns the newest last known location of the enabled providers.
	 * 
	 * @param pContext
	 *            - Context
	 * @return the location, or null when there is none or the app may not read it
	 */
	public static Location getLocation(final Context pContext) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}

			final LocationManager lLocationManager = (LocationManager) pContext.getSystemService(Context.LOCATION_SERVICE);
			Location lBest = null;
			try {
				// getProviders(true) lists only enabled providers, and their last fixes are
				// compared by getTime. With fixes at 1000 and 5000 ms, the 5000 one wins whatever
				// its provider.
				for (final String lProvider : lLocationManager.getProviders(true)) {
					final Location lLocation = lLocationManager.getLastKnownLocation(lProvider);
					if (lLocation != null && (lBest == null || lLocation.getTime() > lBest.getTime())) {
						lBest = lLocation;
					}
				}
			} catch (final SecurityException e) {
				// A SecurityException ends the scan, and whatever was found before it is returned,
				// usually null.
				Logger.warn("No permission to read the location");
			}
			return lBest;
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * @param pContext
	 *            - Context
	 * @return the device's Android id
	 */
	public static String getDeviceId(final Context pContext) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}

			return Settings.Secure.getString(pContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * @param pContext
	 *            - Context
	 * @return true when the active network is Wi-Fi and connected
	 */
	public static boolean isWifiConnected(final Context pContext) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}

			final ConnectivityManager lConnectivityManager = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			// getActiveNetworkInfo is null when no network is active, which the first check turns
			// into false; a connected mobile network also gives false.
			final NetworkInfo lNetworkInfo = lConnectivityManager.getActiveNetworkInfo();
			return lNetworkInfo != null && lNetworkInfo.isConnected() && lNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * @param pContext
	 *            - Context
	 * @return the SDK's shared preferences, where the client key and tracking id are saved
	 */
	public static SharedPreferences getSharedPreferences(final Context pContext) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}

			// Every caller gets the same private file, named by Configuration.SHARED_PREFERENCES.
			return pContext.getSharedPreferences(Configuration.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * @param pText
	 *            - any text, a URL for example
	 * @return the MD5 hash of the text in hex
	 */
	public static String hash(final String pText) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}

			final StringBuilder lHex = new StringBuilder();
			// The text is encoded as UTF-8 before hashing, so the same string gives the same hash
			// on every device; MD5's 16 bytes become 32 lowercase hex characters.
			for (final byte lByte : MessageDigest.getInstance("MD5").digest(pText.getBytes("UTF-8"))) {
				// %02x pads each byte to two digits and treats a negative byte as unsigned, so -1
				// gives ff and 10 gives 0a.
				lHex.append(String.format("%02x", lByte));
			}
			return lHex.toString();
		} catch (final NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (final IOException e) {
			throw new IllegalStateException(e);
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * POSTs a JSON body.
	 * 
	 * @param pUrl
	 *            - the URL
	 * @param pBody
	 *            - the JSON text
	 * @return the answer's body
	 * @throws IOException
	 *             when no attempt reached the server, or its answer was not 2xx
	 */
	public static String post(final String pUrl, final String pBody) throws IOException {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}

			// A body with no file makes request send a POST and return the answer's bytes, which
			// are decoded here as UTF-8.
			return new String(request(pUrl, pBody, null), "UTF-8");
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/**
	 * Downloads a URL into a file. The file is replaced only once the whole body has arrived.
	 * 
	 * @param pUrl
	 *            - the URL
	 * @param pFile
	 *            - where to keep it
	 * @throws IOException
	 *             when no attempt reached the server, its answer was not 2xx, or the file could not
	 *             be written
	 */
	public static void download(final String pUrl, final File pFile) throws IOException {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}

			// The body is first written to a sibling file with .part added, so a failed or cut
			// download does not touch pFile's old contents.
			final File lPart = new File(pFile.getPath() + ".part");
			request(pUrl, null, lPart);
			// If the rename fails, the partial copy is removed and the call fails without writing
			// pFile.
			if (!lPart.renameTo(pFile)) {
				lPart.delete();
				throw new IOException("Unable to write " + pFile);
			}
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	/*
	 * Sends a GET, or a POST when there is a body. An attempt that gets no answer is repeated up
	 * to HTTP_MAX_ATTEMPTS times, HTTP_BACKOFF_MS apart; an answer that is not 2xx is final. The
	 * answer's body goes to the file when there is one, else it is returned.
	 */
	private static byte[] request(final String pUrl, final String pBody, final File pFile) throws IOException {
		// A malformed URL throws MalformedURLException, an IOException, before any attempt is
		// made.
		final URL lUrl = new URL(pUrl);
		// Each pass is one attempt with its own connection; the loop ends only by returning or
		// throwing.
		for (int lAttempt = 1;; lAttempt++) {
			final HttpURLConnection lConnection = (HttpURLConnection) lUrl.openConnection();
			try {
				final int lStatus;
				// Only this block is retried: a failure to connect, to send the body or to read
				// the status line.
				try {
					lConnection.setConnectTimeout(Configuration.HTTP_CONNECTION_TIMEOUT);
					lConnection.setReadTimeout(Configuration.HTTP_SOCKET_TIMEOUT);
					// A non-null body switches to POST with a JSON content type; a null body
					// leaves the default GET.
					if (pBody != null) {
						lConnection.setDoOutput(true);
						lConnection.setRequestMethod("POST");
						lConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
						final OutputStream lOut = lConnection.getOutputStream();
						lOut.write(pBody.getBytes("UTF-8"));
						lOut.close();
					}
					// getResponseCode connects if needed and waits for the status, within the
					// connect and read timeouts set above.
					lStatus = lConnection.getResponseCode();
				} catch (final IOException e) {
					// With HTTP_MAX_ATTEMPTS at 3, attempts 1 and 2 log a warning and sleep, and
					// the exception of attempt 3 goes to the caller.
					if (lAttempt >= Configuration.HTTP_MAX_ATTEMPTS) {
						throw e;
					}
					Logger.warn("Attempt " + lAttempt + " failed for " + pUrl + ": " + e);
					sleep();
					// continue still runs the outer finally, so the failed connection is
					// disconnected before the next one opens.
					continue;
				}
				// Any status outside 200 to 299 fails at once, with no retry. 204 passes because
				// 204/100 is 2, while 304 and 404 fail.
				if (lStatus / 100 != 2) {
					throw new IOException("HTTP " + lStatus + " from " + pUrl);
				}
				final InputStream lIn = lConnection.getInputStream();
				try {
					// With pFile, a FileOutputStream creates or truncates the file; without it,
					// the bytes gather in memory.
					final OutputStream lOut = pFile != null ? new FileOutputStream(pFile) : new ByteArrayOutputStream();
					try {
						final byte[] lBuffer = new byte[8192];
						// Copies in 8 KB chunks until read returns -1 at the end of the body; an
						// error while reading is not retried.
						for (int lRead; (lRead = lIn.read(lBuffer)) != -1;) {
							lOut.write(lBuffer, 0, lRead);
						}
					} finally {
						lOut.close();
					}
					// With a file, the bytes are already on disk and null is returned. Closing a
					// ByteArrayOutputStream does not discard its bytes, so toByteArray still
					// works.
					return pFile != null ? null : ((ByteArrayOutputStream) lOut).toByteArray();
				} finally {
					lIn.close();
				}
			} finally {
				// Runs after every attempt, whether it returned, threw or went on to retry.
				lConnection.disconnect();
			}
		}
	}

	/**
	 * Waits HTTP_BACKOFF_MS between attempts. An interrupt sets the thread's flag again and
	 * becomes an IOException, which leaves request at once because it is thrown from inside the
	 * catch block.
	 */
	private static void sleep() throws IOException {
		try {
			Thread.sleep(Configuration.HTTP_BACKOFF_MS);
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted", e);
		}
	}
}
