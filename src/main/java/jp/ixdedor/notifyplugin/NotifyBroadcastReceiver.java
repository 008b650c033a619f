/*
 * Entry point for both push and scheduled local notifications. It retargets the incoming intent to
 * NotifyIntentService and starts it with a wake lock held, which the service releases when its
 * handling ends.
 */
package jp.ixdedor.notifyplugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * プッシュ通知のブロードキャストレシーバー.
 */
public class NotifyBroadcastReceiver extends WakefulBroadcastReceiver {
	/*!< タグ名 */
	final static String TAG = "bship.NotifyReceiver";

	/** 
	 * インテントを受信.
	 */
	@Override
	public void onReceive(Context _context, Intent _intent) {
		ComponentName _component = new ComponentName(_context.getPackageName(), NotifyIntentService.class.getName());
		startWakefulService(_context, (_intent.setComponent(_component)));
		setResultCode(Activity.RESULT_OK);
	}

}
