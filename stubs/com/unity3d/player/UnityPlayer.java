package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's UnityPlayer (the Unity engine is not rebuilt here).
 * It holds only what the plug-ins call: the current activity and UnitySendMessage,
 * which logs each message under the tag "Unity" instead of calling a script.
 */
public class UnityPlayer {
	/*!< Unityのアクティビティ */
	public static Activity currentActivity;

	/**
	 * Unityのゲームオブジェクトへメッセージを送る.
	 * @param _gameObject ゲームオブジェクト名
	 * @param _method メソッド名
	 * @param _message メッセージ
	 */
	public static void UnitySendMessage(String _gameObject, String _method, String _message) {
		Log.i("Unity", _gameObject + "." + _method + ": " + _message);
	}
}
