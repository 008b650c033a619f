/*
 * Singleton bridge called from Unity that registers for GCM push, schedules and cancels local
 * notification alarms, and opens a share link. f_InitGcmInfo stores the sender ID, resets the
 * request-code counter and starts registration. A registration ID cached in shared preferences is
 * reused if it was saved under the current versionCode; otherwise a new one is fetched on a
 * background thread and saved. Either way the ID, or "" on failure, goes back to Unity through
 * UnitySendMessage. Most methods read UnityPlayer.currentActivity, so they need a live Unity
 * activity.
 */
package jp.co.melsario.notifyplugin;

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

public class NotifyRegister
{
    static final String TAG = "ealo.NotifyRegister";

    /**
     * Created eagerly when the class loads; f_GetInstance always returns this one object.
     */
    private final static NotifyRegister instance = new NotifyRegister();
    
    private GoogleCloudMessaging gcm;
    private String senderID = "";
    /**
     * Cached token, set by f_GetRegistrationID on a valid cache hit and by the background
     * registration.
     */
    private String registrationID;
    /**
     * Next auto-assigned alarm code. Until f_InitGcmInfo resets it to 1001, codes count up from 1.
     * From 1010 they wrap to 1001.
     */
    private int requestCode = 1;

/*************************************************/
    public static NotifyRegister f_GetInstance()
    {
        return instance;
    }

/*************************************************/
    private NotifyRegister() {}
    
/*************************************************/
    public static void onCreate(Bundle savedInstanceState)
    {
    }
    
/*************************************************/
	public static void f_onMessage(Intent _intent) {
        // Sends the raw NotifyExtraMsg string to the Unity object "System/Payment"; the value is
        // null if the extra is absent.
        UnityPlayer.UnitySendMessage("System/Payment", "f_onRetunNotifyMessage", _intent.getStringExtra("NotifyExtraMsg"));
	}

/*************************************************/
	public void f_GetBootInfo() {
        
        final Activity _activity = UnityPlayer.currentActivity;
	    
	    Intent _intent = _activity.getIntent();
	}
	
/*************************************************/
    public void f_InitGcmInfo(String _senderID)
    {
        senderID = _senderID;
        // Auto-assigned alarm codes then stay within 1001 to 1010, the range
        // f_ClearLocalNotification cancels.
        requestCode = 1001;
        f_InitRegistrationID();
    }
    
/*************************************************/
    public void f_SendLocalNotification(String _title, String _message, long _dateTime, int _requestCode)
    {
        final Activity _activity = UnityPlayer.currentActivity;
        
        Context _context = _activity.getApplicationContext();
        Intent _intent = new Intent(_context, NotifyBroadcastReceiver.class);
        _intent.setAction("jp.ixdedor.tamaneko.Action.LocalNotify");
        
        NotifyData _notifyData = new NotifyData();
        _notifyData.local = true;
        // Action 3 makes the service show a notification unless this package's Unity activity is
        // current, in which case the data is forwarded to it.
        _notifyData.action = 3;
        _notifyData.type = "LocalNotifyMessage";
        _notifyData.title = _title;
        _notifyData.message = _message;
        _notifyData.appName = _activity.getPackageName();
        
        _intent.putExtra("NotifyExtraMsg", _notifyData.f_GetJsonText());
        
        // A negative _requestCode takes the next code from f_GetRequestCode; otherwise the
        // caller's code is used. Because a matching PendingIntent is reused with
        // FLAG_UPDATE_CURRENT, scheduling twice with the same code replaces the earlier alarm and
        // its extras.
        final PendingIntent _pendingIntent = PendingIntent.getBroadcast(_context, (_requestCode < 0) ? f_GetRequestCode() : _requestCode, _intent, PendingIntent.FLAG_UPDATE_CURRENT);
        final AlarmManager _alarmManager = (AlarmManager)_context.getSystemService(Context.ALARM_SERVICE);
        // With RTC_WAKEUP, _dateTime is wall-clock milliseconds since the epoch, and the alarm
        // wakes the device.
        _alarmManager.set(AlarmManager.RTC_WAKEUP, _dateTime, _pendingIntent);
    }
    
/*************************************************/
    public void f_ClearLocalNotification()
    {
        final Activity _activity = UnityPlayer.currentActivity;
        
        Context _context = _activity.getApplicationContext();
        AlarmManager _alarmManager = (AlarmManager)_context.getSystemService(Context.ALARM_SERVICE);
        
        // Only codes 1001 to 1010 are cancelled, so alarms scheduled with caller codes outside
        // that range stay set. PendingIntent matching ignores extras, so an intent rebuilt with
        // the same component, action and code matches the scheduled one.
        for (int i = 1001; i <= 1010; i++) {
            try {
                Intent _intent = new Intent(_context, NotifyBroadcastReceiver.class);
                _intent.setAction("jp.ixdedor.tamaneko.Action.LocalNotify");
                PendingIntent _sender = PendingIntent.getBroadcast(_context, i, _intent, PendingIntent.FLAG_UPDATE_CURRENT);
                _alarmManager.cancel(_sender);
            } catch (Exception _e) {
            }
        }
    }
    
/*************************************************/
    public void f_CancelLocalNotification(int _requestCode)
    {
        final Activity _activity = UnityPlayer.currentActivity;
        
        Context _context = _activity.getApplicationContext();
        AlarmManager _alarmManager = (AlarmManager)_context.getSystemService(Context.ALARM_SERVICE);
        
        try {
            Intent _intent = new Intent(_context, NotifyBroadcastReceiver.class);
            _intent.setAction("jp.ixdedor.tamaneko.Action.LocalNotify");
            // Uses the same matching rule as f_ClearLocalNotification, but for the single code
            // given.
            PendingIntent _sender = PendingIntent.getBroadcast(_context, _requestCode, _intent, PendingIntent.FLAG_UPDATE_CURRENT);
            _alarmManager.cancel(_sender);
        } catch (Exception _e) {
        }
    }
    
/*************************************************/
	public void f_SendLine(String _message) {
		Intent _intent = new Intent();
	    _intent.setAction(Intent.ACTION_VIEW);
	    // _message is URL-encoded into the link.
	    _intent.setData(Uri.parse("line://msg/text/" + Uri.encode(_message)));
	    _intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

		final Activity _activity = UnityPlayer.currentActivity;
	    try {
	        // Request code 0; any failure to start, such as no app handling the link, is
	        // swallowed.
	        _activity.startActivityForResult(_intent, 0);
	    } catch (Exception _e) {
	    }
	}
	
////////////////////////////////////////////////////////////////////////////////////////////////
// マネージャーインターフェース

/*************************************************/
    private void f_CallbackTokenID(String _tokenID)
    {
        // The token, or "" on failure, goes to the Unity object "System/Payment".
        UnityPlayer.UnitySendMessage("System/Payment", "f_onReturnTokenID", _tokenID);
    }
	
/*************************************************/
    private void f_InitRegistrationID()
    {
        // Without Play services, Unity receives "" at once and no registration is attempted.
        if (f_CheckPlayServices()) {
            final Activity _activity = UnityPlayer.currentActivity;
            gcm = GoogleCloudMessaging.getInstance(_activity.getApplicationContext());
            registrationID = f_GetRegistrationID();
    
            // An empty value means there is no cache or the app version changed, so a new
            // registration runs in the background.
            if (registrationID.isEmpty()) {
                f_CreateRegistrationID();
            } else {
                // A cache hit calls Unity back on the calling thread; a new registration calls
                // back from the background thread.
                f_CallbackTokenID(registrationID);
            }
            
        } else {
            f_CallbackTokenID("");
        }
    }
    
/*************************************************/
    private boolean f_CheckPlayServices()
    {
        boolean _result = false;
        
        try {
            final Activity _activity = UnityPlayer.currentActivity;
            int _resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(_activity);
            if (_resultCode != ConnectionResult.SUCCESS) {
                GooglePlayServicesUtil.isUserRecoverableError(_resultCode);
            }
            
            // Any exception, for example no current activity, leaves the result false.
            if (_resultCode == ConnectionResult.SUCCESS) _result = true;
            
        } catch(Exception _e) {
        }
        
        return _result;
    }
    
/*************************************************/
    private String f_GetRegistrationID()
    {
        final SharedPreferences _prefs = f_GetGCMPreferences();
        String _registrationID = _prefs.getString("RegisterID", "");
        if (_registrationID.isEmpty()) {
            _registrationID = "";
        } else {
            // check if app was updated
            int _registVersionID = _prefs.getInt("VersionID", -1);
            int _nowVersionID = f_GetAppVersion();
            // Example: an ID saved with VersionID 3 while the app is now at versionCode 4 returns
            // "", forcing re-registration. The -1 default also mismatches when no version was
            // saved.
            if (_registVersionID != _nowVersionID) {
                _registrationID = "";
            } else {
                // Caches the hit in the field too; f_InitRegistrationID assigns the returned value
                // to it again.
                registrationID = _registrationID;
            }
        }
        
        return _registrationID;
    }
    
/*************************************************/
    private SharedPreferences f_GetGCMPreferences()
    {
        // the client token is singleton.
        // so the preference always put in instance activity context.
        Activity _activity = UnityPlayer.currentActivity;
        // The same private preferences file is used for both reading and saving the ID.
        return _activity.getSharedPreferences("jp.ixdedor.tamaneko.NotifyRegisterPrefs", Context.MODE_PRIVATE);
    }
    
/*************************************************/
    private int f_GetAppVersion()
    {
        try {
            final Activity _activity = UnityPlayer.currentActivity;
            PackageInfo _package = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0);
            return _package.versionCode;
        } catch (PackageManager.NameNotFoundException _e) {
            // Wraps the failure in an unchecked exception, which propagates to the caller.
            throw new RuntimeException("could not get package name:" + _e);
        }
    }
    
/*************************************************/
    private void f_SaveRegistrationID()
    {
        final SharedPreferences _prefs = f_GetGCMPreferences();
        int _nowVersionID = f_GetAppVersion();
        final SharedPreferences.Editor _editor = _prefs.edit();
        _editor.putString("RegisterID", registrationID);
        _editor.putInt("VersionID", _nowVersionID);
        // commit writes synchronously; here it runs on the background thread started by
        // f_CreateRegistrationID.
        _editor.commit();
    }
    
/*************************************************/
    private int f_GetRequestCode() {
        
        // Returns the current value, then advances it. Example: 1010 is returned and the next call
        // returns 1001.
        int _requestCode = requestCode;
        if (requestCode >= 1010) {
            requestCode = 1001;
        } else {
            requestCode++;
        }
        return _requestCode;
    }
    
/*************************************************/
    private void f_CreateRegistrationID()
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground (Void... params)
            {
                // f_InitRegistrationID sets gcm before starting this task; this branch covers a
                // null field.
                if (gcm == null) {
                    final Activity _activity = UnityPlayer.currentActivity;
                    gcm = GoogleCloudMessaging.getInstance(_activity.getApplicationContext());
                }
                
                try {
                    // register blocks on the network, which is why this runs in doInBackground. On
                    // IOException nothing is saved and Unity receives "".
                    registrationID = gcm.register(senderID);
                    f_SaveRegistrationID();
                    f_CallbackTokenID(registrationID);
                } catch (IOException _e) {
                    f_CallbackTokenID("");
                }
                
                return null;
            }
        }.execute();
    }

}
