package com.splunk.mint;

import android.app.Application;
import android.util.Log;

/**
 * Stand-in for the Splunk MINT crash-reporting service, which is not served here: it reports
 * nothing anywhere and only writes to the log.
 */
public class Mint {

	private static final String TAG = "Mint";

	public static void initAndStartSession(Application application, String apiKey) {
		Log.i(TAG, "session started for " + (application == null ? null : application.getPackageName()));
	}

	public static void logException(Exception exception) {
		Log.e(TAG, "exception", exception);
	}
}
