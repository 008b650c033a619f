/*
 * Handles each notification intent on the IntentService worker thread and decides whether to show
 * a status-bar notification, forward the message to the running Unity activity, or drop it.
 * Intents with the LocalNotify action come from alarms; any other intent is checked as a GCM
 * message. Both paths call f_OnRecvMessage, which parses the NotifyExtraMsg JSON into NotifyData.
 * It then chooses by the action code and by whether UnityPlayer.currentActivity belongs to the
 * package named in app_name. The finally block releases the receiver's wake lock for every intent.
 */
package jp.co.melsario.notifyplugin;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Method;

import jp.ixdedor.moriactivity.MoriActivity;

public class NotifyIntentService extends IntentService
{
    
    static final String TAG = "ealo.NotifyService";
    
    public NotifyIntentService() {
        super(NotifyIntentService.class.getSimpleName());
	}

/*************************************************/
	@Override
	protected void onHandleIntent(Intent _intent) {
	    try {
	        // The local path skips the GCM type checks; its extra is built by
	        // NotifyRegister.f_SendLocalNotification.
	        if (_intent.getAction().equals("jp.ixdedor.tamaneko.Action.LocalNotify")) {
	            // ローカル通知の場合
	            f_OnRecvMessage(_intent.getStringExtra("NotifyExtraMsg"));
	            
	        } else {
	            final Bundle _extras = _intent.getExtras();
	            GoogleCloudMessaging _gcm = GoogleCloudMessaging.getInstance(this);
	            // The getMessageType() intent parameter must be the intent you received
	            // in your BroadcastReceiver.
	            String _messageType = _gcm.getMessageType(_intent);
	            
	            if (!_extras.isEmpty()) { // has effect of unparcelling Bundle
	                /**
	                 * Filter messages based on message type; only normal GCM messages
	                 * carrying the notify extra are handled.
	                 **/
	                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(_messageType)) {
	                } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(_messageType)) {
	                } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(_messageType)) {
	                    // GCM messages without the NotifyExtraMsg extra are ignored, and so are
	                    // send-error and deleted types.
	                    if (_intent.hasExtra("NotifyExtraMsg")) {
	                        f_OnRecvMessage(_intent.getStringExtra("NotifyExtraMsg"));
	                    }
	                    
	                }
	            }
	        }
	    } finally {
	        // Release the wake lock provided by the WakefulBroadcastReceiver.
	        NotifyBroadcastReceiver.completeWakefulIntent(_intent);
	    }
	}
	
/*************************************************/
	private void f_OnRecvMessage(String _json) {

        boolean _isActive = false;
        final NotifyData _notifyData = new NotifyData(_json);
	    
	    // jsonデータのパースに失敗時の処理
	    if (_notifyData.parseError) return;
	    
	    // アクションがActivityか確認
	    _isActive = f_IsActivity(_notifyData.appName);
	    
	    // Action 1 always notifies. Action 2 notifies only when f_IsActivity is false. Action 3
	    // notifies in that case and otherwise forwards to the activity. Action 4 only forwards.
	    // Any other value is dropped. Example: action 3 with a current activity of the same
	    // package forwards the data and shows no notification.
	    switch (_notifyData.action) {
	        case 1:
        		f_SendNotification(_notifyData.title, _notifyData.message);
	            break;
	        case 2:
	            if (!_isActive)
	            	f_SendNotification(_notifyData.title, _notifyData.message);
	            break;
	        case 3:
        		if (!_isActive)
        			f_SendNotification(_notifyData.title, _notifyData.message);
        		else
	        		f_SendActivity(_notifyData);
	            break;
	        case 4:
	        	if (_isActive)
	        		f_SendActivity(_notifyData);
	        	break;
	    }
	}
	
/*************************************************/
    private boolean f_IsActivity(String _appName)
    {
        final Activity _activity = UnityPlayer.currentActivity;
        // True only when Unity has a current activity and its package equals appName exactly; a
        // null or different appName gives false.
        return (_activity != null && _activity.getPackageName().equals(_appName));
    }

/*************************************************/
	private void f_SendNotification(String _title,String _msg) {

	    // Every notification uses ID 1, so a new one replaces the one already shown instead of
	    // stacking.
	    final int _NOTIFICATION_ID = 1;
	    NotificationManager _notifyManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	    
	    final PackageManager _packageManager = getPackageManager();
	    
	    // アプリケーション情報からアイコンIDを取得
	    ApplicationInfo applicationInfo;
	    try {
	        // If the app's own package lookup fails, the stack trace is printed and nothing is
	        // shown.
	        applicationInfo = _packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
	    } catch (PackageManager.NameNotFoundException _e) {
	        _e.printStackTrace();
	        return;
	    }
	    // The manifest icon serves both as the small icon and, decoded to a bitmap, as the large
	    // icon.
	    final int _appIconID = applicationInfo.icon;
	    
	    // ラージアイコンをアプリケーションアイコンに設定
	    Bitmap _largeIcon = BitmapFactory.decodeResource(getResources(), _appIconID);

	    // PendingIntent(この時点ではactivityを実行しない)
	    Intent _intent = new Intent(this, MoriActivity.class);
	    _intent.setAction("jp.ixdedor.tamaneko.Action.NotifyBoot");

	    // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent, so a tap
	    // always opens MoriActivity with the NotifyBoot action.
	    PendingIntent _pendingIntent = PendingIntent.getActivity(this,0,_intent,PendingIntent.FLAG_CANCEL_CURRENT);

	    // 通知のBuilderを作成
	    NotificationCompat.Builder _builder = new NotificationCompat.Builder(this);
	    
	    // 通知の各パラメータを設定
	    _builder.setContentIntent(_pendingIntent)           // 通知タップ時のIntentを設定
	    .setTicker(_title)                                  // 通知到着時のテロップを表示するテキストを設定
	    .setContentTitle(_title)                            // 通知のタイトルを設定
        .setStyle(new NotificationCompat.BigTextStyle().bigText(_msg))  // コンテンツテキストが省略されるかもマルチスタイルに
        .setContentText(_msg)                               // 通知のコンテンツテキスト
	    .setSmallIcon(_appIconID)
	    .setLargeIcon(_largeIcon)
	    .setWhen(System.currentTimeMillis())                // 通知をステータスバーに表示する時刻
	    .setDefaults(Notification.DEFAULT_ALL)
	    .setVibrate(new long[] {0,100,300,1000,200,500,200,500})
	    .setAutoCancel(true);                               // ステータスバーに表示された通知をタップして起動後に
	                                                        // ステータスバーから通知アイコンを削除
	    
	    // 設定に基づいてNotificationを作成して、通知を表示
	    _notifyManager.notify(_NOTIFICATION_ID, _builder.build());
	}
	
	/*************************************************/
	private void f_SendActivity(NotifyData _notifyData) {
	    
	    // Repeats the f_IsActivity test against the current value of UnityPlayer.currentActivity;
	    // if it no longer holds, nothing is delivered.
	    if (UnityPlayer.currentActivity != null 
	        && UnityPlayer.currentActivity.getPackageName().equals(_notifyData.appName))
	    {
	        try {
	            // _intent を調整して生成（これを引数に onMessage 呼び出す）
	            Intent _intent = new Intent(this, UnityPlayerActivity.class);
	            // This intent is never started; it only carries the action and the re-serialised
	            // JSON to f_onMessage. Re-serialising drops the type field and any empty extra.
	            _intent.setAction("jp.ixdedor.tamaneko.Action.NotifySilent");
	            // メッセージをセット
	            _intent.putExtra("NotifyExtraMsg",_notifyData.f_GetJsonText());
	            // activityをonMessageを実行
	            
                Method _method = UnityPlayer.currentActivity.getClass().getMethod("f_onMessage", Intent.class);
	            // getMethod finds a public f_onMessage(Intent) on the activity's runtime class,
	            // including inherited ones. If the method is absent or the call throws, the
	            // exception is swallowed and the message is lost.
	            _method.invoke(UnityPlayer.currentActivity, _intent);
	        } catch (NoSuchMethodException _e1) {
	        } catch (NullPointerException _e2) {
	        } catch (SecurityException _e3) {
	        } catch (Exception _e4) {
	        }
	    }
	}

}
