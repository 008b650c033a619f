/*
 * Singleton driven from Unity that registers for cloud messaging, schedules and cancels local
 * notifications and opens a share URI. It reports results back through
 * UnityPlayer.UnitySendMessage. Most methods work through UnityPlayer.currentActivity, so that
 * activity must be set when they are called. Registration starts with f_InitGcmInfo: once Play
 * services check out, a registration ID cached in preferences is reused if it was saved under the
 * current version code; otherwise a background task registers and saves a new one. Either way, the
 * token callback gets the ID, or "" on failure. Local notifications are alarms that fire
 * NotifyBroadcastReceiver.
 */
package jp.ixdedor.notifyplugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

/**
 * プッシュ通知用Gcmクラス.
 */
public class NotifyRegister {
	/*!< タグ名 */
	final static String TAG = "bship.NotifyRegister";
	/*!< 自身のインスタンス */
	private static final NotifyRegister instance = new NotifyRegister();
	/*!< 送信者ID */
	private String senderID = "";
	/*!< GCMオブジェクト */
	private GoogleCloudMessaging gcm;
	/*!< リクエストコード*/
	private int requestCode = 1;
	/*!< 登録ID */
	private String registrationID;

	/**
	 * コンストラクタ.
	 */
	private NotifyRegister() {}

	/**
	 * インスタンスを取得.
	 * @return インスタンス
	 */
	public static NotifyRegister f_GetInstance() {
		return instance;
	}

	/**
	 * アクティビティ.
	 * @param _bundle バンドル
	 */
	public static void onCreate(Bundle _bundle) {
	}

	/**
	 * 受信したメッセージをUnityへ送る.
	 * @param _intent インテント
	 */
	public static void f_onMessage(Intent _intent) {
		// Only the JSON string from the extra is passed to Unity, not the intent itself.
		UnityPlayer.UnitySendMessage(NotifySettings.CALLBACK_UNITY_OBJECT, NotifySettings.CALLBACK_NOTIFY_UNITY_METHOD, _intent.getStringExtra(NotifySettings.NOTIFY_EXTRA_NAME));
	}

	/**
	 * ブート情報の取得.
	 */
	public void f_GetBootInfo() {
		Activity _activity = UnityPlayer.currentActivity;
		_activity.getIntent();
	}

	/**
	 * 登録IDの初期化.
	 * @param _gcmSenderID GCMの送信者ID 
	 */
	public void f_InitGcmInfo(String _gcmSenderID) {
		senderID = _gcmSenderID;
		// Each init restarts the rotation at 1001, so a later code can reuse a slot that still
		// holds a pending alarm.
		requestCode = NotifySettings.MIN_REQUEST_CODE;
		f_InitRegistrationID();
	}

	/**
	 * ローカル通知の追加.
	 * @param _title 通知タイトル
	 * @param _message 通知メッセージ
	 * @param _timeSecond 通知時刻（ミリ秒
	 * @param _requestCode 外部リクエストコード
	 */
	public void f_SendLocalNotification(String _title, String _message, long _timeSecond, int _requestCode) {
		Activity _activity = UnityPlayer.currentActivity;
		Context _context = _activity.getApplicationContext();

		Intent _intent = new Intent(_context, NotifyBroadcastReceiver.class);
		_intent.setAction(NotifySettings.ACTION_LOCAL_NOTIFY);

		NotifyData _notifyData = new NotifyData();
		_notifyData.local = true;
		_notifyData.action = 3;
		_notifyData.type = NotifySettings.LOCAL_NOTIFY_MESSAGE;
		_notifyData.title = _title;
		_notifyData.message = _message;
		_notifyData.appName = _activity.getPackageName();
		
		// The JSON reaches NotifyIntentService's local branch. Action 3 there shows a notification
		// only when the app is not active.
		_intent.putExtra(NotifySettings.NOTIFY_EXTRA_NAME, _notifyData.f_GetJsonText());

		// A negative code takes the next rotating code; any other value is used as given. Codes
		// outside 1001 to 1010 are not reached by f_ClearLocalNotification.
		int _id = _requestCode < 0 ? f_GetRequestCode() : _requestCode;
		// The request code and intent together identify the alarm. Reusing a code replaces the
		// earlier alarm, and FLAG_UPDATE_CURRENT swaps in the new extras.
		PendingIntent _sender = PendingIntent.getBroadcast(_context, _id, _intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		AlarmManager _alarmMgr = (AlarmManager)_context.getSystemService(Activity.ALARM_SERVICE);
		// _timeSecond is an absolute wall-clock time in milliseconds, as RTC_WAKEUP expects, not a
		// delay. The alarm wakes the device.
		_alarmMgr.set(AlarmManager.RTC_WAKEUP, _timeSecond, _sender);
	}

	/**
	 * 全ローカル通知の削除.
	 */
	public void f_ClearLocalNotification() {
		Activity _activity = UnityPlayer.currentActivity;
		Context _context = _activity.getApplicationContext();
		AlarmManager _alarmMgr = (AlarmManager)_context.getSystemService(Activity.ALARM_SERVICE);
		// For each of the ten codes this rebuilds the same action and target, so the pending
		// intent matches the scheduled one; extras are not part of that match.
		for(int i = NotifySettings.MIN_REQUEST_CODE; i <= NotifySettings.MAX_REQUEST_CODE; i++) {
			try{
				Intent _intent = new Intent(_context, NotifyBroadcastReceiver.class);
				_intent.setAction(NotifySettings.ACTION_LOCAL_NOTIFY);
				PendingIntent sender = PendingIntent.getBroadcast(_context, i, _intent, PendingIntent.FLAG_UPDATE_CURRENT);
				_alarmMgr.cancel(sender);
			}
			catch(Exception e){
			}
		}
	}

	/**
	 * 指定リクエストコードの通知を削除.
	 * @param _requestCode リクエストコード
	 */
	public void f_CancelLocalNotification(int _requestCode) {
		Activity _activity = UnityPlayer.currentActivity;
		Context _context = _activity.getApplicationContext();
		AlarmManager _alarmMgr = (AlarmManager)_context.getSystemService(Activity.ALARM_SERVICE);
		try{
			Intent _intent = new Intent(_context, NotifyBroadcastReceiver.class);
			_intent.setAction(NotifySettings.ACTION_LOCAL_NOTIFY);
			PendingIntent _sender = PendingIntent.getBroadcast(_context, _requestCode, _intent, PendingIntent.FLAG_UPDATE_CURRENT);
			_alarmMgr.cancel(_sender);
		}
		catch(Exception e){
		}
	}
	
	/**
	 * LINEでメッセージを送る.
	 * @param _message 送るメッセージ
	 */
	public void f_SendLine(String _message) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// The message is URI-encoded and appended to a custom-scheme path.
		intent.setData(Uri.parse("line://msg/text/" + Uri.encode(_message)));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		Activity _activity = UnityPlayer.currentActivity;
		
		try{
			// Request code 0 sends any result to the current activity's onActivityResult, which
			// MoriActivity forwards to its helpers. If no app handles the scheme, the exception is
			// caught here.
			_activity.startActivityForResult(intent, 0);
		}
		catch(Exception e){
		}
	}
	
	/**
	 * 登録IDを返す.
	 * @param _registrationID 登録ID
	 */
	private void f_CallbackTokenID(String _registrationID) {
		// An empty string tells Unity that registration failed or was not possible.
		UnityPlayer.UnitySendMessage(NotifySettings.CALLBACK_UNITY_OBJECT, NotifySettings.CALLBACK_TOKENID_UNITY_METHOD, _registrationID);
	}
	
	/**** ここから下は Control系↓↓↓↓↓↓ ****/

	/**
	 * 登録IDの初期化.
	 */
	private void f_InitRegistrationID(){
		boolean _success = true;
		if (f_CheckPlayServices()) {
			Activity _activity = UnityPlayer.currentActivity;
			gcm = GoogleCloudMessaging.getInstance(_activity.getApplicationContext());
			registrationID = f_GetRegistrationID();
			// f_GetRegistrationID returns "" rather than null, so isEmpty is safe to call here.
			if(registrationID.isEmpty()) {
				// Registration runs asynchronously, and the callback to Unity fires later from the
				// background task.
				f_CreateRegistrationID();
			}
			else{
				// レジストレーションIDをUnityへ返す
				f_CallbackTokenID(registrationID);
			}
		}
		else{
			_success = false;
		}
		if(!_success){
			// エラーだったらエラーを返す
			f_CallbackTokenID("");
		}
	}

	/**
	 * PlayServiceがインストールされているかチェックします.
	 * @return true/false 
	 */
	private boolean f_CheckPlayServices() {
        boolean _success = false;
        try{
    		Activity _activity = UnityPlayer.currentActivity;
    		int _resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(_activity);
    		// Recoverable and unsupported errors both yield false, and no dialog is shown. An
    		// exception, such as a missing current activity, also yields false.
    		if (_resultCode != ConnectionResult.SUCCESS) {
    			if (GooglePlayServicesUtil.isUserRecoverableError(_resultCode)) {
    				// 復旧可能なエラー
    			} else {
    				// OS未サポート
    			}
    		}
    		if(_resultCode == ConnectionResult.SUCCESS){
    			_success = true;
    		}
        }
        catch(Exception e){
        }
		return _success;
	}

	/**
	 * 登録フラグとバージョンフラグをチェックして問題なければ登録IDを取得する.
	 * @return string 登録ID
	 */
	private String f_GetRegistrationID() {
		String _registrationID = "";
		SharedPreferences _prefs = f_GetGCMPreferences();
		_registrationID = _prefs.getString(NotifySettings.SHARED_REGISTER_ID, "");
		if (_registrationID.isEmpty()) {
			_registrationID = "";
		}
		else{
			int _registVersionID = _prefs.getInt(NotifySettings.SHARED_VERSION_ID, -1);
			int _nowVersionID = f_GetAppVersion();
			// An app update changes the version code, so the cached ID is treated as missing and
			// registration runs again.
			if (_registVersionID != _nowVersionID) {
				_registrationID = "";
			}
			else{
				registrationID = _registrationID;
			}
		}
		return _registrationID;
	}

	/**
	 * プリファレンスを取得.
	 * @return プリファレンス 
	 */
	private SharedPreferences f_GetGCMPreferences() {
		// Private preferences named by SHARED_PREF hold the ID and the version code it was saved
		// under.
		return UnityPlayer.currentActivity.getSharedPreferences(NotifySettings.SHARED_PREF, Context.MODE_PRIVATE);
	}

	/**
	 * プログラムのバージョンを取得.
	 * @return バージョン番号
	 */
	private int f_GetAppVersion() {
		int _versionCode = 0;
		try {
			Activity _activity = UnityPlayer.currentActivity;
			// A missing own package is treated as impossible and raises a RuntimeException instead
			// of returning 0.
			PackageInfo _packageInfo = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0);
			_versionCode = _packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("could not get package name:" + e);
		}
		return _versionCode;
	}

	/**
	 * レジストレーションIDを保存.
	 */
	private void f_SaveRegistrationID() {
		SharedPreferences _prefs = f_GetGCMPreferences();
		int _versionCode = f_GetAppVersion();
		SharedPreferences.Editor _editor = _prefs.edit();
		_editor.putString(NotifySettings.SHARED_REGISTER_ID, registrationID);
		_editor.putInt(NotifySettings.SHARED_VERSION_ID, _versionCode);
		// commit writes synchronously; it runs on the registration task's background thread.
		_editor.commit();
	}
	
	/**
	 * リクエストコードを取得.
	 * @return リクエストコード
	 */
	private int f_GetRequestCode(){
		int _currentCode = requestCode;
		// Example: at 1009 it returns 1009 and moves to 1010; at 1010 it returns 1010 and wraps to
		// 1001, so ten codes rotate.
		if (requestCode >= NotifySettings.MAX_REQUEST_CODE) {
			requestCode = NotifySettings.MIN_REQUEST_CODE;
		} else {
			requestCode++;
		}
		return _currentCode;
	}

	/**
	 * Senderidの情報を元にRegidを作成.
	 */
	private void f_CreateRegistrationID() {
		// The register call blocks on the network, so it runs in an AsyncTask off the main thread,
		// and the Unity callback is sent from that thread.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... _params) {
				// gcm is normally set by f_InitRegistrationID; this check covers a null value.
				if (gcm == null) {
					Activity _activity = UnityPlayer.currentActivity;
					gcm = GoogleCloudMessaging.getInstance(_activity.getApplicationContext());
				}
				try {
					// On IOException nothing is saved, and Unity receives "".
					registrationID = gcm.register(senderID);
					// レジストレーションIDの保存
					f_SaveRegistrationID();
					// レジストレーションIDをUnityへ返す
					f_CallbackTokenID(registrationID);

				} catch (IOException e) {
					// エラーだったらエラーを返す
					f_CallbackTokenID("");
				}
				return null;
			}
		}.execute();
	}

}
