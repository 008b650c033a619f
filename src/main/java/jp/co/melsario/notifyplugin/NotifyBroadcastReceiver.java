/*
 * Receives notification broadcasts and forwards each one to NotifyIntentService with a wake lock
 * held; the service releases the lock with completeWakefulIntent when it finishes.
 */
package jp.co.melsario.notifyplugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class NotifyBroadcastReceiver extends WakefulBroadcastReceiver
{
    static final String TAG = "bship.NotifyReceiver";
    
    @Override
    public void onReceive(Context _context, Intent _intent)
    {
        // 受け取ったBrodcastをサービスが処理する（デバイスは起こしたまま）
        ComponentName _comp = new ComponentName(_context.getPackageName(),NotifyIntentService.class.getName());
        // setComponent retargets the same intent, so its action and extras reach the service
        // unchanged.
        startWakefulService(_context, (_intent.setComponent(_comp)));
        setResultCode(Activity.RESULT_OK);
    }
}
