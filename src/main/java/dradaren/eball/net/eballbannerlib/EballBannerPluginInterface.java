/*
 * Forwards banner events to a Unity game object: each method sends a UnitySendMessage to the
 * object named at construction, under a method name equal to its own, except call, which uses
 * "CallFromJS".
 */
package dradaren.eball.net.eballbannerlib;

import android.webkit.JavascriptInterface;

import com.unity3d.player.UnityPlayer;

class EballBannerPluginInterface {

    private String mGameObject;

    public EballBannerPluginInterface(String gameObject) {
        mGameObject = gameObject;
    }

    @JavascriptInterface
    private void call(String message) {
        UnityPlayer.UnitySendMessage(mGameObject, "CallFromJS", message);
    }

    /**
     * The didSuccess string is passed to Unity unchanged as the message argument.
     */
    public void onEballBannerDidFinishLoad(String didSuccess){
        UnityPlayer.UnitySendMessage(mGameObject, "onEballBannerDidFinishLoad", didSuccess);

    }
    public void onEballBannerDidReceiveAd(String didSuccess){
        UnityPlayer.UnitySendMessage(mGameObject, "onEballBannerDidReceiveAd", didSuccess);
    }
    public void onEballBannerDidFailReceiveAd(String didSuccess){
        UnityPlayer.UnitySendMessage(mGameObject, "onEballBannerDidFailReceiveAd", didSuccess);

    }
}
