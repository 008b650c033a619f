package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for Unity's UnityPlayerActivity: an Activity whose onCreate makes it
 * UnityPlayer.currentActivity, as Unity does. No engine runs in it.
 */
public class UnityPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle _bundle) {
		super.onCreate(_bundle);
		UnityPlayer.currentActivity = this;
	}
}
