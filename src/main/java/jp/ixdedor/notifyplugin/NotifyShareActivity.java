/*
 * Unity activity that exposes the public f_onMessage(Intent) NotifyIntentService finds by
 * reflection, and hands the intent to NotifyRegister, which passes its JSON to Unity.
 */
package jp.ixdedor.notifyplugin;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

/**
 * プッシュ通知とやり取りするアクティビティー.
 */
public class NotifyShareActivity extends UnityPlayerActivity {
    /*!< タグ名 */
	final static String TAG = "bship.NotifyShare";

	/**
	 * アクティビティ生成時に呼ばれる.
	 */
	@Override
	protected void onCreate(Bundle _bundle) {
		super.onCreate(_bundle);
	}

	/**
	 * インテントを受信して処理する.
	 * @param _intent インテント
	 */
	public void f_onMessage(Intent _intent) {
		NotifyRegister.f_onMessage(_intent);
	}
}
