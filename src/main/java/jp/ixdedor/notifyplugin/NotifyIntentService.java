/*
 * Worker that turns a notification intent into a system notification, a message to the running
 * Unity app, or nothing. Local alarms carry JSON under NOTIFY_EXTRA_NAME with ACTION_LOCAL_NOTIFY.
 * Any other intent is treated as a cloud message, and only the plain message type carrying that
 * extra is handled. The JSON is parsed into NotifyData, and its action code, together with whether
 * the current Unity activity belongs to the named app, decides what happens. Every path ends by
 * releasing the receiver's wake lock.
 */
package jp.ixdedor.notifyplugin;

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

/**
 * プッシュ通知インテントサービス.
 */
public class NotifyIntentService extends IntentService {
	/*!< タグ名 */
	final static String TAG = "bship.NotifyService";
	
	/**
	 * コンストラクタ.
	 */
	public NotifyIntentService(){
		super(NotifyIntentService.class.getSimpleName());
	}
	
	/**
	 * インテント.
	 */
	@Override
	protected void onHandleIntent(Intent _intent) {

		// The try/finally releases the wake lock taken by NotifyBroadcastReceiver whatever path is
		// taken or exception thrown.
		try{
			// Local notifications skip the cloud-message checks; NotifyRegister builds them with
			// action 3.
			if(_intent.getAction().equals(NotifySettings.ACTION_LOCAL_NOTIFY)){
				// Application内Active中のローカル通知
				String _jsonText = _intent.getStringExtra(NotifySettings.NOTIFY_EXTRA_NAME);
				f_OnRecvMessage(_jsonText);
			}
			else{
				Bundle _extras = _intent.getExtras();
				GoogleCloudMessaging _gcm = GoogleCloudMessaging.getInstance(this);

				// メッセージタイプを取得する
				String _messageType = _gcm.getMessageType(_intent);

				// Empty extras, send errors and deleted-message notices all end here without
				// further work.
				if (!_extras.isEmpty()) {
					if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(_messageType)) {
						// 送信エラー
					} 
					else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(_messageType)) {
						// サーバー上のメッセージが削除された
					} 
					else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(_messageType) && _intent.hasExtra(NotifySettings.NOTIFY_EXTRA_NAME)) {
						String _jsonText = _intent.getStringExtra(NotifySettings.NOTIFY_EXTRA_NAME);
						f_OnRecvMessage(_jsonText);
					}
				}
			}
		}finally{
			// ウェイクロックを復帰
			NotifyBroadcastReceiver.completeWakefulIntent(_intent);
		}
	}

	/**
	 * JSON形式のメッセージを受け取る.
	 * 
	 * @param _data プッシュから受信したJSON形式のメッセージ
	 */
	private void f_OnRecvMessage(String _data){
		NotifyData _notifyData = new NotifyData(_data);
		// JSON that fails to parse is dropped without any notification.
		if(!_notifyData.parseError){
			boolean _isActive = f_IsActivity(_notifyData.appName);
			// Action 1 always notifies. Action 2 notifies only when the app is not active. Action
			// 3 notifies when the app is not active and otherwise forwards the data. Action 4
			// forwards only when the app is active. Other values do nothing. Example: action 3
			// with the app active forwards the data and posts no notification.
			switch(_notifyData.action){
			case 1:
				// 無条件にNotify
				f_SendNotification(_notifyData.title, _notifyData.message);
				break;
			case 2:
				// アプリ非アクティブならばNotify
				if(!_isActive){
					f_SendNotification(_notifyData.title, _notifyData.message);
				}
				break;
			case 3:
				// アプリ非アクティブならばNotify、それ以外はSilentNotify
				if(!_isActive){
					f_SendNotification(_notifyData.title, _notifyData.message);
				}
				else{
					f_SendActivity(_notifyData);
				}
				break;
			case 4:
				// アプリアクティブならばSilentNotify
				if(_isActive){
					f_SendActivity(_notifyData);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * アクティブなアクティビティがあるか.
	 * @param _appName アプリ名
	 * @return true/false
	 */
	private boolean f_IsActivity(String _appName){
		boolean _ret = false;
		Activity _activity = UnityPlayer.currentActivity;
		// Active means Unity's current activity exists and its package name equals app_name; no
		// other state of that activity is checked.
		if(_activity != null && _activity.getPackageName().equals(_appName)){
			_ret = true;
		}
		return _ret;
	}

	/**
	 * 通知を作成する.
	 * @param _title 通知タイトル
	 * @param _message 通知メッセージ
	 */
	private void f_SendNotification(String _title, String _message) {
		// A fixed ID makes each new notification replace the one still shown.
		final int _NOTIFICATION_ID = 1;
		NotificationManager _notifyManager = (NotificationManager)(this.getSystemService(Context.NOTIFICATION_SERVICE));
		PackageManager _packageManager = getPackageManager();
        ApplicationInfo _applicationInfo;
		try {
			_applicationInfo = _packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException _e) {
			_e.printStackTrace();
	        return;
		} 

		int _appIconID = _applicationInfo.icon;
		// The large icon is decoded from the same app icon resource that serves as the small icon.
		Bitmap _largeIcon = BitmapFactory.decodeResource(getResources(), _appIconID);

		Intent _intent = new Intent(this,MoriActivity.class);
		_intent.setAction(NotifySettings.ACTION_APP_BOOT);
		
		// Tapping the notification opens MoriActivity with ACTION_APP_BOOT. FLAG_CANCEL_CURRENT
		// replaces any earlier pending intent for it.
		PendingIntent _pendingIntent = PendingIntent.getActivity(this, 0, _intent, PendingIntent.FLAG_CANCEL_CURRENT);
		// The vibration pattern alternates wait and vibrate durations in milliseconds, starting
		// with no delay. Auto cancel removes the notification once it is tapped.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
													.setContentIntent(_pendingIntent)
													.setTicker(_title)
													.setContentTitle(_title)
													.setStyle(new NotificationCompat.BigTextStyle().bigText(_message))
													.setContentText(_message)
													.setSmallIcon(_appIconID)
													.setLargeIcon(_largeIcon)
													.setWhen(System.currentTimeMillis())
													.setDefaults(Notification.DEFAULT_ALL)
													.setVibrate(new long[] { 0, 100, 300, 1000, 200, 500, 200, 500 })
													.setAutoCancel(true);
		_notifyManager.notify(_NOTIFICATION_ID, builder.build());
	}

	/**
	 * アクティブなアクティビティへ通知データを送る.
	 * @param _notifyData 通知データ
	 */
	@SuppressWarnings("rawtypes")
	private void f_SendActivity(NotifyData _notifyData){
		if(UnityPlayer.currentActivity != null && UnityPlayer.currentActivity.getPackageName().equals(_notifyData.appName))
		{
			try {
				// This intent is never started. It only carries ACTION_APP_SILENT and the
				// re-serialized JSON, without type, into the activity's public f_onMessage. The
				// call runs on this service's worker thread.
				Intent _intent =new Intent(this,UnityPlayerActivity.class);
				_intent.setAction(NotifySettings.ACTION_APP_SILENT);
				_intent.putExtra(NotifySettings.NOTIFY_EXTRA_NAME, _notifyData.f_GetJsonText());

				Class _class = UnityPlayer.currentActivity.getClass();
				// An activity without a public f_onMessage(Intent) throws here, and the data is
				// dropped.
				Method _method = _class.getMethod("f_onMessage", Intent.class);
				_method.invoke(UnityPlayer.currentActivity, _intent);
			}
			catch(NoSuchMethodException e){
			}
			catch(NullPointerException e){
			}
			catch(SecurityException e){
			}
			catch (Exception e) {
			}
		}
	}
}
