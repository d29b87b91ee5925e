/*
 * Logs messages and exceptions under one tag, and String.valueOf turns a null message into "null"
 * instead of throwing.
 */
package ru.dordelia.fatesecrets.utils;

import android.util.Log;

/**
 * The app's logging and error reporting. Version lookups and logInfo come from the shared
 * ru.garrolix.AppUtils.
 */
public class AppUtils extends ru.garrolix.AppUtils {
	private static final String TAG = "ru.dordelia.fatesecrets";

	public static void logMessage(String message) {
		Log.d(TAG, String.valueOf(message));
	}

	public static void logException(Exception e) {
		Log.e(TAG, String.valueOf(e.getMessage()), e);
	}

	public static void logException(String message, Exception e) {
		Log.e(TAG, String.valueOf(message), e);
	}

	/**
	 * Writes an error-level log line and nothing else.
	 */
	public static void reportError(String error) {
		Log.e(TAG, "error: " + error);
	}
}
