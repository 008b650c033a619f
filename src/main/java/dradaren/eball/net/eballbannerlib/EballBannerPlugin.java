/*
 * Bridges Unity scripts to a native banner view held in this instance's bannerView field, while a
 * static ad SDK controller, shared by all instances, is set up once and queried by canDisplayed.
 * Init must run first: it creates the banner, adds it to the activity's content, routes the
 * banner's callbacks to the named Unity game object, and installs a layout listener that reports
 * keyboard visibility. Most methods post their work to the UI thread of Unity's current activity
 * and do nothing while bannerView is null, so calls made before Init or after Destroy are ignored.
 * Destroy detaches both the view and the listener.
 */
package dradaren.eball.net.eballbannerlib;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import net.adcrops.sdk.AdcController;
import net.adcrops.sdk.AdcConversionSendWatchdog;
import net.adcrops.sdk.exception.AdcInitNotReachableNextworkExcepsion;
import net.adcrops.sdk.exception.AdcSecurityException;

public class EballBannerPlugin {

    /**
     * Static, so one controller serves every plugin instance; it is non-null only after
     * setActivity has succeeded, and until then canDisplayed reports false.
     */
    private static AdcController ctrl = null;
    private EballBannerPluginInterface mWebViewPlugin;
    private long mDownTime;
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;

    private EballBannerView bannerView;

    /**
     * The view setup is posted to the UI thread, but the listener code below runs at once on the
     * calling thread, so the listener can be registered before the banner exists.
     */
    public void Init(final String gameObject, final int position, final String optionalPropertiesType){

        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            @Override public void run() {

                // Init sets up the controller until setActivity succeeds. If setup throws, the
                // error is only logged; if setActivity throws, the controller is dropped, so the
                // next Init tries again.
                if (ctrl == null) {
                    try {
                        AdcController.setup(activity);
                    } catch (AdcSecurityException e1) {
                        e1.printStackTrace();
                    }
                    ctrl = new AdcController();
                    try {
                        ctrl.setActivity(activity);
                    } catch (AdcInitNotReachableNextworkExcepsion e) {
                        e.printStackTrace();
                        ctrl = null;
                    }
                }

                // Position codes map 1 to header, 2 to footer and 3 to free; any other value, such
                // as 0 or 4, passes a null position to the view's constructor.
                EballBannerView.EballBannerPosition mPosition = null;
                switch (position) {
                    case 1:
                        mPosition = EballBannerView.EballBannerPosition.EballBannerPositionHeader;
                        break;
                    case 2:
                        mPosition = EballBannerView.EballBannerPosition.EballBannerPositionFooter;
                        break;
                    case 3:
                        mPosition = EballBannerView.EballBannerPosition.EballBannerPositionFree;
                        break;
                    default:
                        break;
                }
                // Each Init replaces this instance's view with a new one.
                if (bannerView != null) {
                    ((ViewGroup) bannerView.getParent()).removeView(bannerView);
                }
                // The view supplies its own layout params for addContentView, so placement for the
                // chosen position comes from the view.
                bannerView = new EballBannerView(activity, mPosition, optionalPropertiesType);
                activity.addContentView(bannerView, bannerView.getParams());

                // A new interface is built on each Init, so the banner's callbacks go to the game
                // object named in the latest call.
                mWebViewPlugin = new EballBannerPluginInterface(gameObject);
                bannerView.setPluginInterface(mWebViewPlugin);
            }
        });

        // Tell Unity whether the soft keyboard is shown: it is assumed visible when the
        // visible frame is more than a third of the screen height smaller than the root view.
        // A repeated Init replaces this instance's listener, and Destroy removes it.
        final View activityRootView = activity.getWindow().getDecorView().getRootView();
        if (mLayoutListener != null) {
            activityRootView.getViewTreeObserver().removeGlobalOnLayoutListener(mLayoutListener);
        }
        mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener(){
            @Override public void onGlobalLayout() {

                Rect r = new Rect();
                activityRootView.getWindowVisibleDisplayFrame(r);
                Display display = activity.getWindowManager().getDefaultDisplay();
                int screenHeight = display.getHeight();
                // Example: with a screen height of 1920, a root height of 1920 and a visible frame
                // from 0 to 1100, heightDiff is 820, which exceeds 640, so "true" is sent.
                int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);

                if (heightDiff > screenHeight / 3) {
                    UnityPlayer.UnitySendMessage(gameObject, "SetKeyboardVisible", "true");
                }
                else {
                    UnityPlayer.UnitySendMessage(gameObject, "SetKeyboardVisible", "false");
                }
            }
        };
        // Global layout passes happen often, and the listener sends a message on each one, even
        // when visibility has not changed.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
    }

    /**
     * After the flag changes, the params the view reports are applied again so that its layout is
     * refreshed.
     */
    public void IsAdjustAdSize(final boolean isAdjustAdSize) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (bannerView != null) {
                    bannerView.isAdjustAdSize(isAdjustAdSize);
                    bannerView.setLayoutParams(bannerView.getParams());
                }
            }
        });
    }

    public void Load(){
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (bannerView != null) {
                    bannerView.load();
                }
            }
        });
    }

    public void Pause(){
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (bannerView != null) {
                    bannerView.pause();
                }
            }
        });
    }

    public void Stop(){
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (bannerView != null) {
                    bannerView.stop();
                }
            }
        });
    }

    /**
     * Removes the view from its parent and clears the field, and removes the keyboard listener.
     * Later calls are then no-ops until Init runs again. The cast relies on the view still being
     * attached.
     */
    public void Destroy(){
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (bannerView != null) {
                    ((ViewGroup) bannerView.getParent()).removeView(bannerView);
                    bannerView = null;
                }
                if (mLayoutListener != null) {
                    activity.getWindow().getDecorView().getRootView().getViewTreeObserver().removeGlobalOnLayoutListener(mLayoutListener);
                    mLayoutListener = null;
                }
            }
        });
    }

    /**
     * The params are built on the calling thread with gravity 0 and margins in pixels. The same
     * object is applied to both the banner and its bannerWeb child, replacing any params that came
     * from getParams.
     */
    public void SetMargins(int left, int top, int right, int bottom){
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams
                (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, 0);
        params.setMargins(left, top, right, bottom);

        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (bannerView != null) {
                    bannerView.setLayoutParams(params);
                    bannerView.bannerWeb.setLayoutParams(params);
                }
            }
        });
    }

    /**
     * INVISIBLE hides the banner but keeps its space in the layout.
     */
    public void SetVisibility(final boolean visibility){
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (bannerView == null) {
                    return;
                }
                if (visibility) {
                    bannerView.setVisibility(View.VISIBLE);
                } else {
                    bannerView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }


    /**
     * Starts the SDK's conversion send watchdog, and AdcOnResume stops it; both act only while a
     * banner exists.
     */
    public void AdcOnPause(){

        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (bannerView != null) {
                    Log.d("Native", "==AdcropsCustomizeDemoViewList onPause");
                    AdcConversionSendWatchdog.start();
                }
            }
        });
    }

    public void AdcOnResume(){

        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (bannerView != null) {
                    Log.d("Native", "==AdcropsCustomizeDemoViewList onResume");
                    AdcConversionSendWatchdog.stop();
                }
            }
        });
    }

    /**
     * Runs on the calling thread, not the UI thread, and returns false until the controller's
     * setup has succeeded.
     */
    public boolean canDisplayed()
    {
        if (ctrl != null) {
            return ctrl.canDisplayed();
        }
        return false;
    }

}
