/*
 * Holds one notification message and converts it to and from JSON with the keys local, action,
 * title, message, app_name and extra. Parsing leaves parseError set unless every required key was
 * read, so callers must check that flag before trusting the fields. The type field is never
 * written to or read from JSON.
 */
package jp.co.melsario.notifyplugin;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyData {

    static final String TAG = "ealo.NotifyData";
    
    // PUSH通知メッセージデータ
    public boolean parseError = false;          // PUSH通知JSONパースエラー
    public boolean local = false;               // ローカル/リモートフラグ
    public int action = 1;                      // アクション (1:通知のみ  2:通知又は何もしない  3:通知又はActivity通知  4:Activity通知のみ)
    public String type = "";
    public String title = "";                   // 通知タイトル
    public String message = "";                 // 通知メッセージ
    public String extra = "";                   // 非表示メッセージ(文字のみ)
    public String appName = "";                 // 起動アプリ（PackageName）

    public NotifyData() {}

	public NotifyData(String _json) {
        f_SetJsonData(_json);
	}

/*************************************************/
	public void f_SetJsonData(String _text) {

    // The flag is set first and cleared only at the end of the try block. A missing key or a wrong
    // type therefore leaves it true, while fields read before the failure keep their new values.
    parseError = true;
	    
	    try {
	        JSONObject _json = new JSONObject(_text);
            // local and extra are optional and keep their defaults when absent; action, title,
            // message and app_name are required.
            if( _json.has("local") ) local = _json.getBoolean("local");
            
            action = _json.getInt("action");
            title = _json.getString("title");
            message = _json.getString("message");
            appName = _json.getString("app_name");
            
            if( _json.has("extra") ) extra = _json.getString("extra");
	        
	        parseError = false;
	    } catch (JSONException _e) {
	    } catch (Exception _e) {
	    }
	}
	
/*************************************************/
	public String f_GetJsonText() {

	    String _text = "";
	    
	    try {
	        
	        final JSONObject _json = new JSONObject();
	        

	        _json.put("local", local);
	        _json.put("action",action);
	        _json.put("title",title);
	        _json.put("message",message);
	        _json.put("app_name",appName);
	        
	        // An empty extra is left out, and the parser then keeps its "" default, so an empty
	        // extra survives a round trip.
	        if (extra != null && !extra.isEmpty()) {
	            _json.put("extra",extra);
	        }
	        
	        _text = _json.toString();
	        
	    } catch (JSONException _e) {
	    }
	    
	    // Returns "" if building the JSON threw.
	    return _text;
	}

	
}
