package com.unity3d.player;

/**
 * Stand-in for Unity's UnityPlayerNativeActivity: like UnityPlayerActivity, its onCreate
 * makes it UnityPlayer.currentActivity. No engine runs in it.
 */
public class UnityPlayerNativeActivity extends UnityPlayerActivity {
}
