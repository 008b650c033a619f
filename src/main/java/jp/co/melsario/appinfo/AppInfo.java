/*
 * Static helpers report facts about the running app and device to a caller that holds an Activity,
 * and one of them writes text to the clipboard. They cover the version name, an ID derived from
 * telephony and secure-settings values, the APK build time, the SIM country and the default
 * locale. No method keeps state between calls. The version and build-time readers swallow their
 * lookup failures and return an empty string.
 */
package jp.co.melsario.appinfo;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipFile;

public class AppInfo {

    /*************************************************/
    public static String f_GetAppVersion(Activity _activity)
    {
        PackageManager _manager = _activity.getPackageManager();
        String _version = "";
        // バージョン情報を取得
        try {
            // Only versionName is read from the result; if the package lookup fails, the empty
            // string set above is returned.
            PackageInfo _info = _manager.getPackageInfo(_activity.getPackageName(), PackageManager.GET_ACTIVITIES);
            _version = _info.versionName;
        } catch (PackageManager.NameNotFoundException _e) {}

        return _version;
    }

// デバイスIDを取得
/*************************************************/
    public static String f_GetDeviceID(Activity _activity,String _appString)
    {
        TelephonyManager _manager = (TelephonyManager)_activity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        
        // Concatenating with "" turns a null value into the text "null", so the hashCode calls
        // below never see null.
        final String _device = "" + _manager.getDeviceId();
        final String _serial = "" + _manager.getSimSerialNumber();
        // Appending _appString makes the result depend on the caller's string, so one device
        // yields different UUIDs for different _appString values.
        final String _androidID = Settings.Secure.getString(_activity.getContentResolver(),Settings.Secure.ANDROID_ID) + _appString;
        
        // The high 64 bits are the hash of the Android ID plus app string. The low 64 bits place
        // the device-ID hash in the top 32 bits and OR in the serial hash, e.g. hashes 2 and 5
        // give 0x0000000200000005.
        UUID _deviceID = new UUID(_androidID.hashCode(),((long)_device.hashCode() << 32) | _serial.hashCode());
        
        return _deviceID.toString();
    }
    
/*************************************************/
	public static String f_GetApplicationTime(Activity _activity){
        String _timeText = "";
		try {
		    File _file = new File(_activity.getApplicationInfo().sourceDir); 
		    
		    // The build time is taken from the timestamp of the manifest entry inside the
		    // installed APK, opened as a zip file.
		    ZipFile _zip = new ZipFile(_file);
		    final long _time;
		    try {
		        // If the entry is absent, getEntry returns null and the resulting exception is
		        // caught below, giving "". The finally block still closes the zip.
		        _time = _zip.getEntry("META-INF/MANIFEST.MF").getTime(); 
		    } finally {
		        _zip.close();
		    }
		    
		    Date _date = new Date(_time);
            
		    // The pattern gives year/month/day and 24-hour time, formatted in the default time
		    // zone.
		    final SimpleDateFormat _format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN);
		    _timeText = _format.format(_date);
		} catch (Exception _e) {}
		
		return _timeText;
	}
    
/*************************************************/
    public static String f_GetCountryIso(Activity _activity)
    {
        TelephonyManager _manager = (TelephonyManager)_activity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        
        // Reports the country code stored on the SIM, not the device locale.
        return _manager.getSimCountryIso();
    }
    
/*************************************************/
    public static String f_GetLocaleLanguage()
    {
        // Locale.toString joins language and country with an underscore, e.g. "ja_JP".
        return Locale.getDefault().toString();
    }
    
/*************************************************/
	public static void f_SetClipBoardText(Activity _activity,String _text) {
		
		ClipData.Item _item = new ClipData.Item(_text);
		String[] _types = {ClipDescription.MIMETYPE_TEXT_PLAIN};
		// The label "text_data" is only metadata; the clip holds a single plain-text item.
		ClipData _clipData = new ClipData(new ClipDescription("text_data", _types), _item);
		
		ClipboardManager _clipboard = (ClipboardManager)_activity.getSystemService(Context.CLIPBOARD_SERVICE);
		_clipboard.setPrimaryClip(_clipData);
	}
	
}
