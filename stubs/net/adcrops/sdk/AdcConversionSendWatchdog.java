package net.adcrops.sdk;

import android.util.Log;

/**
 * Stand-in for the adcrops ad SDK's conversion watchdog (the ad service is not rebuilt here).
 * It only logs when it starts and stops.
 */
public class AdcConversionSendWatchdog {
	static final String TAG = "AdcConversionSendWatchdog";

	public static void start() {
		Log.d(TAG, "start");
	}

	public static void stop() {
		Log.d(TAG, "stop");
	}
}
