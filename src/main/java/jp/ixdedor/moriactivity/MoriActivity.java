/*
 * Unity activity that forwards its lifecycle callbacks, activity results and f_onMessage intents
 * to helper classes named in the application's manifest meta-data. On create it reads the
 * meta-data and keeps, in listSubClass, each class whose entry value equals SubActivityKey. For
 * every forwarded call it then looks up, on each class, a public method with the same name and
 * parameter types, and invokes it with a null receiver, so only static methods run. A class
 * without the method is skipped, and any failure in lookup or call is swallowed, so the next class
 * still runs.
 */
package jp.ixdedor.moriactivity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MoriActivity extends UnityPlayerActivity {
	/*!< タグ名 */
	final static String TAG = "battleship.MoriActivity";
	/*!< サブクラスのクラスリスト */
	List<Class> listSubClass = new ArrayList<Class>();
	/*!< サブクラス定義のキー名 */
	final static String SubActivityKey = "jp.ixdedor.MoriSubActivity";

	/**
	 * アクティビティ関連の関数をオーバーライド.
	 */
	@Override
	protected void onCreate(Bundle _bundle) {
		super.onCreate(_bundle);
		// Discovery must come before the first dispatch, or the helpers' onCreate would see an
		// empty list. Super runs first here, while the other callbacks dispatch before calling
		// super.
		f_GetSubActivity();
		f_InvokeMethod("onCreate", new Class[]{Bundle.class}, new Object[]{_bundle});
	}

	@Override
	protected void onDestroy() {
		f_InvokeMethod("onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		f_InvokeMethod("onPause");
		super.onPause();
	}

	@Override
	protected void onRestart() {
		f_InvokeMethod("onRestart");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		f_InvokeMethod("onResume");
		super.onResume();
	}

	@Override
	protected void onStart() {
		f_InvokeMethod("onStart");
		super.onStart();
	}

	@Override
	protected void onStop() {
		f_InvokeMethod("onStop");
		super.onStop();
	}

	@Override 
	protected void onActivityResult(int _requestCode, int _resultCode, Intent _intent) {
		// The parameter types use Integer.TYPE, so a helper must declare primitive int parameters;
		// a method taking Integer would not be found.
		f_InvokeMethod("onActivityResult", 
						new Class[]{Integer.TYPE, Integer.TYPE, Intent.class},
						new Object[]{_requestCode, _resultCode, _intent});
		super.onActivityResult(_requestCode, _resultCode, _intent);
	}

	/**
	 * インテントのメッセージを取得.
	 */
	public void f_onMessage(Intent _intent) {
		// NotifyIntentService calls this by reflection with the silent-notification intent;
		// registered helpers such as NotifyRegister receive it through their static
		// f_onMessage(Intent).
		f_InvokeMethod("f_onMessage", 
						new Class[]{Intent.class}, 
						new Object[]{_intent});
	}

	/**
	 * 登録されているサブアクティビティを取得する
	 */
	protected void f_GetSubActivity() {
		List<String> _listSub = new ArrayList<String>();
		try{
			// アプリケーションの定義を取得
			ApplicationInfo _appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			// 定義のメタデータに登録されているサブクラスを検索
			Set<String> _setKey = _appInfo.metaData.keySet();
			// Each key is taken as a class name when its value is the marker. For example, key
			// jp.ixdedor.notifyplugin.NotifyRegister with value jp.ixdedor.MoriSubActivity
			// registers NotifyRegister. A value that is not a string reads as "" and does not
			// match. Missing meta-data throws inside the try and leaves the list empty.
			for(String _key : _setKey){
				if(_appInfo.metaData.containsKey(_key)){
					String _value = _appInfo.metaData.getString(_key, "");
					if(_value != null && _value.equals(SubActivityKey)){
						_listSub.add(_key);
					} // endif
				} // endif
			}// for _key
		}
		catch(PackageManager.NameNotFoundException e){
			// 対策なし
		}
		catch(Exception e){
		}
		// クラスがあればクラスを取得
		listSubClass.clear();
		for(String _name : _listSub){
			// A name that matches no class gives null and is dropped without any error.
			Class _class = f_GetClass(_name);
			if(_class != null){
				listSubClass.add(_class);
			} // endif
		} //for _name
	}

	/**
	 * クラスを取得する.
	 * @param _name クラス名
	 * @return クラス
	 */
	protected Class f_GetClass(String _name) {
		Class _class = null;
		try {
			_class = Class.forName(_name);
		}
		catch(ClassNotFoundException e) {
		}
		return _class;
	}

	/**
	 * 指定したクラスから同じ名前を持つメソッドを取得する
	 * @param _class クラス
	 * @param _name メソッド名
	 * @param _classes 引数の型配列
	 * @return メソッド
	 */
	@SuppressWarnings("rawtypes")
	protected Method f_GetMethod(Class _class, String _name, Class<?>... _classes){
		Method _method = null;
		try{
			// getMethod finds only public methods, inherited ones included, whose parameter types
			// match exactly.
			_method = _class.getMethod(_name, _classes);
		}
		catch(NoSuchMethodException e){
		}
		catch(NullPointerException e){
		}
		catch(SecurityException e){
		}
		catch(Exception e){
		}
		return _method;
	}

	/**
	 * メソッドを実行.
	 * @param _method メソッド
	 * @param _objects 引数配列
	 */
	protected void f_MethodInvoke(Method _method, Object... _objects){
		try{
			// The receiver is null. An instance method therefore throws, and that exception, like
			// one thrown by the invoked method itself, is caught here.
			_method.invoke(null, _objects);
		}
		catch(IllegalArgumentException e){
		}
		catch(IllegalAccessException e){
		}
		catch(InvocationTargetException e){
		}
		catch(Exception e){
		}
	}

	/**
	 * メソッド実行.
	 * @param _name メソッド名
	 */
	protected void f_InvokeMethod(String _name) {
		for(Class _class : listSubClass){
			// The empty varargs ask for a method that takes no parameters.
			Method _method = f_GetMethod(_class, _name);
			if(_method != null){
				f_MethodInvoke(_method); 
			}
		}
	}

	/**
	 * メソッド実行（引数あり）.
	 * @param _name メソッド名
	 * @param _classes 引数の型配列
	 * @param _objects 引数配列
	 */
	@SuppressWarnings("rawtypes")
	protected void f_InvokeMethod(String _name, Class[] _classes, Object[] _objects) {
		for(Class _class : listSubClass){
			Method _method = f_GetMethod(_class, _name, _classes);
			if(_method != null){
				f_MethodInvoke(_method, _objects);
			}
		}
	}
}
