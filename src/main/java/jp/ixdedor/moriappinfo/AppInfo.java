/*
 * Static helpers that report facts about the app and device: version name, build time of the
 * installed package, a device-derived UUID, SIM country and default locale, plus a setter for the
 * clipboard text. The version and build-time lookups return an empty string when they fail instead
 * of throwing.
 */
package jp.ixdedor.moriappinfo;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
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

/**
 * アプリ情報.
 */
public class AppInfo {
	
	
	/**
	 * アプリケーションバージョン取得
	 * @param _activity アクティビティ
	 * @return バージョン名
	 */
	public static String f_GetAppVersion(Activity _activity){
		
		PackageManager packageManager = _activity.getPackageManager();
		String _versionName = "";
		try{
			PackageInfo packageInfo = packageManager.getPackageInfo(_activity.getPackageName(), PackageManager.GET_ACTIVITIES);
			_versionName = packageInfo.versionName;
		}
		catch(PackageManager.NameNotFoundException e){
			// バージョン取得失敗
		}
		return _versionName;
	}
	
	/**
	 * アプリケーションの最終更新時間.
	 * @param _activity アクティビティ
	 * @return 時間
	 */
	public static String f_GetApplicationTime(Activity _activity){
		String _time = "";
		try{
			ApplicationInfo _appInfo = _activity.getApplicationInfo();
			// sourceDir is the installed package file, which is opened here as a zip archive.
			File _appFile = new File(_appInfo.sourceDir);
			ZipFile _zipFile = new ZipFile(_appFile);
			long _long;
			try{
				// The timestamp of the manifest entry stands for the build time. If the entry is
				// missing, getEntry returns null, the call throws, and the result stays "".
				_long = _zipFile.getEntry("META-INF/MANIFEST.MF").getTime();
			}
			finally{
				// The finally closes the archive even when the entry lookup throws.
				_zipFile.close();
			}
			Date _date = new Date(_long);
			// No time zone is set on the formatter, so it uses the device default, giving
			// year/month/day hour:minute:second.
			SimpleDateFormat _format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN);
			_time = _format.format(_date);
		}
		catch(Exception e){
			// どうしようもない
		}
		return _time;
	}
	/**
	 * デバイス固有のユニークなIDを取得
	 * @param _activity アクティビティ
	 * @param _appString アプリ固有のID
	 * @return デバイスID
	 */
    public static String f_GetDeviceID(Activity _activity, String _appString)
    {
		TelephonyManager _tmPhone = (TelephonyManager)_activity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		String _deviceId = "";
		String _simNo = "";
	
		// Concatenating with "" turns a null ID or serial into the string "null", so hashCode
		// never sees null.
		_deviceId = "" + _tmPhone.getDeviceId();
		_simNo = "" + _tmPhone.getSimSerialNumber();

		String _androidId = Settings.Secure.getString(_activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Appending the app string makes the result differ between apps on the same device.
		_androidId += _appString;
		
		// The high 64 bits come from the hash of the Android ID plus the app string. The low bits
		// combine the device ID hash, shifted into the upper half, with the SIM serial hash. Only
		// hashes are used, so the same inputs always give the same UUID.
		UUID _uuid = new UUID(_androidId.hashCode(), ((long)_deviceId.hashCode() << 32) | _simNo.hashCode());
		return _uuid.toString();
    }
    
	/**
	 * SIMの国名.
	 * @param _activity アクティビティ
	 * @return 国名
	 */
	public static String f_GetCountryIso(Activity _activity){
		TelephonyManager _tmPhone = (TelephonyManager)_activity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		return _tmPhone.getSimCountryIso();
	}
	
	/**
	 * システムの言語.
	 * @return 言語名
	 */
	public static String f_GetLocaleLanguage(){
		// Locale.toString joins language and country with an underscore, for example ja_JP.
		return Locale.getDefault().toString();
	}
	
	/**
	 * クリップボードへコピー.
	 * @param _activity アクティビティ
	 * @param _text テキスト
	 */
	public static void f_SetClipBoardText(Activity _activity, String _text){
		ClipData.Item _item = new ClipData.Item(_text);
		String[] _mimeType = new String[1];
		_mimeType[0] = ClipDescription.MIMETYPE_TEXT_PLAIN;
		
		// "text_data" is only the clip's label. The clip holds one plain-text item and replaces
		// the current primary clip.
		ClipData  _clipData = new ClipData(new ClipDescription("text_data", _mimeType), _item);
		ClipboardManager _clipboard = (ClipboardManager)_activity.getSystemService(Context.CLIPBOARD_SERVICE);
		_clipboard.setPrimaryClip(_clipData);
	}
}
