/*
 * Static helpers called from Unity share text through an installed app and report the outcome to a
 * Unity object. Each post method stores the calling game object's name and the text in static
 * fields, then checks the target package with isShareAppInstall. If the app is present, it
 * launches a share intent and reports "OK" immediately. If not, it shows an alert whose OK button
 * reports "NG". Because the stored names are static, a later call changes which object receives an
 * earlier call's pending alert result.
 */
package jp.ixdedor.tamaneko;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

// FBやLINEなどのプラグイン
public class SocailPlugin extends Activity {
    
    /**
     * Set by each post call and read by f_CallBack, so it must be set before any callback fires.
     */
    private static String gameObjectName;//呼び出し元のゲームオブジェクト名

    //シェアするメッセージの内容
    private static String message;

    //シェアするURL
    private static String url;
    
    //インテントの識別子を指定
    public static int REQUEST_CODE = 777;

    //識別名
    private static int LINE_ID = 0;
    /**
     * These IDs index sharePackages, so the array order must match them.
     */
    private static int FACEBOOK_ID = 1;
    private static int TWITTER_ID = 2;
    
    //各アプリのパッケージ名
    private static String[] sharePackages = {
        "jp.naver.line.android",	// LINEのパッケージ名
        "com.facebook.katana",		// FACEBOOKのパッケージ名
        "com.twitter.android"		// TWITTERのパッケージ名
    };

    public static void f_PostTwitter(final Activity activity,String _gameObjectName, String _text)
    {
    	gameObjectName = _gameObjectName;
        message = _text;
        
        if (isShareAppInstall(activity,TWITTER_ID))//Appがインストールされていたら
        {
	        Intent intent = new Intent(Intent.ACTION_SEND);
	        intent.setPackage(sharePackages[TWITTER_ID]);
	        intent.putExtra(Intent.EXTRA_TEXT, message);
	        intent.setType("text/plain");
	        // Request code 42 is the value onActivityResult tests for. The "OK" callback fires
	        // right after the launch, not after anything is posted.
	        activity.startActivityForResult(intent, 42);
	        f_CallBack(true);
        }
        else
        {
            
            // The dialog is built inside runOnUiThread because dialogs must be created on the UI
            // thread.
            activity.runOnUiThread(new Runnable () {
                
                public void run () {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                    alertDialogBuilder.setTitle("お知らせ");
                    alertDialogBuilder.setMessage("Twitterがインストールされてません。");
                    alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                         public void onClick(DialogInterface dialog, int which) {
                                                         f_CallBack(false);
                                                         return;
                                                         
                                                         }
                                                         });
                    // A dialog dismissed without pressing OK sends no callback at all.
                    alertDialogBuilder.setCancelable(true);
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            });
        }

    }
    
    public static void f_PostLine(final Activity activity,String _gameObjectName, String _text,String _url)
    {
    	gameObjectName = _gameObjectName;
        message = _text;
        
        url = _url;
        if (isShareAppInstall(activity,LINE_ID))//Appがインストールされていたら
        {
	        String urlEncodedMessage;
	        try {
	            // Url based encoding
	            urlEncodedMessage = URLEncoder.encode( message, "utf-8");
	        } catch ( UnsupportedEncodingException e ) {
	            // UTF-8 is a standard Java charset, so this exit, which sends no callback, is not
	            // expected to run.
	            return;
	        }
	        
	        // インテント生成
	        Intent intent = new Intent();
	        intent.setAction( Intent.ACTION_VIEW );
	        // Only the message is encoded, e.g. "a b" becomes "a+b"; url is appended as given.
	        intent.setData( Uri.parse( "line://msg/text/" + urlEncodedMessage + url));
	        // 他のアプリから起動されるActivityは、
	        intent.setFlags( Intent.FLAG_ACTIVITY_MULTIPLE_TASK
	                        | Intent.FLAG_ACTIVITY_NEW_TASK );
	        
	        // アクション起動
	        activity.startActivity(intent);
	        f_CallBack(true);
	    }
	    else
	    {
	        
	        activity.runOnUiThread(new Runnable () {
	            
	            public void run () {
	                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
	                alertDialogBuilder.setTitle("お知らせ");
	                alertDialogBuilder.setMessage("LINEがインストールされてません。");
	                alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                                                     public void onClick(DialogInterface dialog, int which) {
	                                                     f_CallBack(false);
	                                                     return;
	                                                     
	                                                     }
	                                                     });
	                alertDialogBuilder.setCancelable(true);
	                AlertDialog alertDialog = alertDialogBuilder.create();
	                alertDialog.show();
	            }
	        });
	        
	    }
    }
    
    // 指定アプリがインストールされているか確認
    private static Boolean isShareAppInstall(Activity activity,int shareId) {
    	Boolean result;
        try {
            PackageManager manager = activity.getPackageManager();
                // The lookup acts only as an existence test; a missing package throws
                // NameNotFoundException.
                manager.getApplicationInfo(sharePackages[shareId], PackageManager.GET_META_DATA);
            result = true;
        } catch (PackageManager.NameNotFoundException e) {
        	result = false;
        }
        return result;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("aaaaaaaaa");
        // Only logs; this result check changes no state.
        if (requestCode == 42 && resultCode == RESULT_OK) {
            System.out.println("aaaaaaaaa22");
        }
    }
    
    public static void f_CallBack(boolean _result)
    {
        // true maps to "OK" and false to "NG", sent to the f_Result method of the stored game
        // object.
        String result = _result ? "OK":"NG";
        UnityPlayer.UnitySendMessage(gameObjectName, "f_Result", result);
    }
    
}
