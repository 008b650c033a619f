package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult: the two codes that the Play services
 * check can give here, with Play services' values.
 */
public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
}
