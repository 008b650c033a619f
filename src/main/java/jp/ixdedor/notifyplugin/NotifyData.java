/*
 * Holds one notification's fields and converts them to and from JSON. Parsing sets parseError
 * unless action, title, message and app_name are all present; local and extra are optional.
 * Serialization writes every field except type and leaves out an empty extra.
 */
package jp.ixdedor.notifyplugin;

import org.json.JSONException;
import org.json.JSONObject;

/*!< プッシュ通知のデータ */
public class NotifyData {
	/*!< タグ名 */
	final static String TAG = "bship.NotifyData";
	/*!< パースエラー */
	public boolean parseError = false;
	/*!< ローカル通知かどうか */
	public boolean local = false;
	/*!< アクション */
	public int action = 1;
	/*!< 通知タイプ */
	public String type = "";
	/*!< 通知タイトル */
	public String title = "";
	/*!< 通知メッセージ */
	public String message = "";
	/*!< 追加データ */
	public String extra = "";
	/*!< アプリ名 */
	public String appName = "";

	/**
	 * コンストラクタ.
	 */
	public NotifyData(){}

	/**
	 * コンストラクタ.
	 * @param _jsonText Json形フォーマットの文字列
	 */
	public NotifyData(String _jsonText){
		f_SetJsonData(_jsonText);
	}

	/**
	 * Jsonのフォーマットのデータを解析する
	 * @param _jsonText Json形フォーマットの文字列
	 */
	public void f_SetJsonData(String _jsonText){
		// Set before parsing, so bad JSON or a missing key leaves it true. Fields read before the
		// failure keep their new values.
		parseError = true;
		try{
			JSONObject _json = new JSONObject(_jsonText);
			if(_json.has("local")) local = _json.getBoolean("local");
			action = _json.getInt("action");
			title = _json.getString("title");
			message = _json.getString("message");
			appName = _json.getString("app_name");
			if(_json.has("extra")) extra = _json.getString("extra");
			parseError = false;
		}
		catch(JSONException e){
		}
		catch(Exception e){
		}
	}

	/**
	 * メンバー変数のデータをJsonのフォーマットの文字列に変換する
	 * @return Json形フォーマットの文字列
	 */
	public String f_GetJsonText(){
		String _jsonText = "";
		try{
			JSONObject _json = new JSONObject();
			_json.put("local", local);
			_json.put("action", action);
			_json.put("title", title);
			_json.put("message", message);
			_json.put("app_name", appName);
			// A null or empty extra is left out, and parsing such text back leaves extra as "".
			if(extra != null && !extra.isEmpty()) _json.put("extra", extra);
			_jsonText = _json.toString();
		}
		catch(JSONException e){
		}
		return _jsonText;
	}
}
