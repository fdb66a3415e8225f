/*
 * Filters and writes the SDK's log lines. The configured level is resolved once into LEVEL, and
 * the two enabled checks compare it with android.util.Log's priorities. Every write is prefixed
 * with the calling class and method, which caller() finds.
 */
package com.cm.contentmanager.android.api.util;

import android.util.Log;

import com.cm.contentmanager.android.api.internal.config.Configuration;

/**
 * Writes the SDK's log lines with android.util.Log, at or above the level that
 * Configuration.LOG_LEVEL names (VERBOSE, DEBUG, INFO, WARN or ERROR). Each line starts with the
 * class and method that logged it, so a bare "Entering" or "Exiting" says where it was.
 */
public class Logger {

	private static final String TAG = "ContentManager";

	/**
	 * Computed once when the class loads; Configuration.LOG_LEVEL is not read again.
	 */
	private static final int LEVEL = levelOf(Configuration.LOG_LEVEL);

	private Logger() {
	}

	/**
	 * Matches exact upper-case names only. Null, lower case or an unknown name falls back to
	 * ERROR, which turns off both debug lines and warnings.
	 */
	private static int levelOf(final String pLevel) {
		if ("VERBOSE".equals(pLevel)) {
			return Log.VERBOSE;
		} else if ("DEBUG".equals(pLevel)) {
			return Log.DEBUG;
		} else if ("INFO".equals(pLevel)) {
			return Log.INFO;
		} else if ("WARN".equals(pLevel)) {
			return Log.WARN;
		}
		return Log.ERROR;
	}

	/**
	 * @return true when debug lines (log, flog) are written
	 */
	public static boolean isLogEnabled() {
		// VERBOSE and DEBUG are the only priorities at or below Log.DEBUG, so the INFO, WARN and
		// ERROR levels silence log and flog.
		return LEVEL <= Log.DEBUG;
	}

	/**
	 * @return true when warnings are written
	 */
	public static boolean isWarnEnabled() {
		return LEVEL <= Log.WARN;
	}

	/**
	 * Writes a debug line.
	 * 
	 * @param pMessage
	 *            - the text
	 */
	public static void log(final String pMessage) {
		if (isLogEnabled()) {
			Log.d(TAG, caller() + pMessage);
		}
	}

	/**
	 * Writes a debug line made with String.format.
	 * 
	 * @param pFormat
	 *            - the format
	 * @param pArgs
	 *            - its arguments
	 */
	public static void flog(final String pFormat, final Object... pArgs) {
		if (isLogEnabled()) {
			Log.d(TAG, caller() + String.format(pFormat, pArgs));
		}
	}

	/**
	 * Writes a warning.
	 * 
	 * @param pMessage
	 *            - the text
	 */
	public static void warn(final String pMessage) {
		if (isWarnEnabled()) {
			Log.w(TAG, caller() + pMessage);
		}
	}

	/**
	 * Writes an error.
	 * 
	 * @param pMessage
	 *            - the text
	 */
	public static void error(final String pMessage) {
		// Errors are written whatever LEVEL is.
		Log.e(TAG, caller() + pMessage);
	}

	/**
	 * Writes an error with its cause.
	 * 
	 * @param pMessage
	 *            - the text
	 * @param pThrowable
	 *            - the cause
	 */
	public static void error(final String pMessage, final Throwable pThrowable) {
		Log.e(TAG, caller() + pMessage, pThrowable);
	}

	/*
	 * Names the class and method that called the public method calling this one.
	 */
	private static String caller() {
		// Index 0 is caller itself and index 1 is the public Logger method, so index 2 is the code
		// that logged. Calling caller from any other depth would name the wrong frame.
		final StackTraceElement lElement = new Throwable().getStackTrace()[2];
		final String lClassName = lElement.getClassName();
		// Keeps only the simple class name, so a.b.Utils logging from getLocation gives
		// "Utils.getLocation: ".
		return lClassName.substring(lClassName.lastIndexOf('.') + 1) + '.' + lElement.getMethodName() + ": ";
	}
}
