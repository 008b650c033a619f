package com.android.vending.billing;

/**
 * Stand-in for the in-app billing sample's Base64 encoder; it hands on to java.util.Base64.
 */
public class Base64 {
	public static String encode(byte[] _source) {
		return java.util.Base64.getEncoder().encodeToString(_source);
	}
}
