package net.adcrops.sdk;

import android.app.Activity;
import android.util.Log;

import net.adcrops.sdk.exception.AdcInitNotReachableNextworkExcepsion;
import net.adcrops.sdk.exception.AdcSecurityException;

/**
 * Stand-in for the adcrops ad SDK's controller (the ad service is not rebuilt here).
 * It logs its setup and can display once an activity has been set.
 */
public class AdcController {
	static final String TAG = "AdcController";

	private Activity activity;

	public static void setup(Activity _activity) throws AdcSecurityException {
		Log.d(TAG, "setup " + _activity.getClass().getName());
	}

	public void setActivity(Activity _activity) throws AdcInitNotReachableNextworkExcepsion {
		activity = _activity;
		Log.d(TAG, "setActivity " + _activity.getClass().getName());
	}

	public boolean canDisplayed() {
		return activity != null;
	}
}
