package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for Google Play services' GooglePlayServicesUtil (Play services can't be had here).
 * Play services are available when the device has their package installed.
 */
public class GooglePlayServicesUtil {
	private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

	public static int isGooglePlayServicesAvailable(Context _context) {
		try {
			_context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
			return ConnectionResult.SUCCESS;
		} catch (PackageManager.NameNotFoundException _e) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	/**
	 * A missing package is recoverable: the user can install Play services.
	 */
	public static boolean isUserRecoverableError(int _errorCode) {
		return _errorCode == ConnectionResult.SERVICE_MISSING;
	}
}
