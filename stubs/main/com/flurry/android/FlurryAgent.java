package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Flurry analytics SDK: the members the app calls, reporting to no server.
 * Sessions are only written to the log.
 */
public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	/**
	 * The apiKey is ignored here; the real SDK starts its analytics with it.
	 */
	public static void init(Context context, String apiKey) {
		Log.i(TAG, "init");
	}

	public static void onStartSession(Context context) {
		Log.i(TAG, "session started: " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "session ended: " + context.getClass().getSimpleName());
	}
}
