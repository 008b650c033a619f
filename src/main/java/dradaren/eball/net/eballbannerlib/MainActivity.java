/*
 * Unity activity that sets up the ad SDK controller in onCreate and offers static methods through
 * which Unity manages one banner view shared across the process. Init, Load, Stop, Pause and
 * Destroy post their work to the UI thread; adcOnPause, adcOnResume and canDisplayed run on the
 * calling thread. Init must come first, because the other banner calls do nothing while bannerView
 * is null, and Destroy clears it again. The gravity resource names given to Init are kept in
 * static fields.
 */
package dradaren.eball.net.eballbannerlib;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import net.adcrops.sdk.AdcController;
import net.adcrops.sdk.AdcConversionSendWatchdog;
import net.adcrops.sdk.exception.AdcInitNotReachableNextworkExcepsion;
import net.adcrops.sdk.exception.AdcSecurityException;

public class MainActivity extends UnityPlayerNativeActivity {

    static EballBannerView bannerView;
    static String adcGravity;
    static String adcGravity2;

    /**
     * Set in onCreate; unlike the plugin's controller, it is kept even when setActivity throws.
     */
    private static AdcController ctrl = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            AdcController.setup(this);
        } catch (AdcSecurityException e) {
            e.printStackTrace();
        }

        ctrl = new AdcController();
        try {
            ctrl.setActivity(this);
        } catch (AdcInitNotReachableNextworkExcepsion e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a long toast on the UI thread of Unity's current activity.
     */
    public static void showToast() {
        Log.d("", "==showToast");
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                Log.d("", "==successful2");
                Toast.makeText(activity, "successful2!", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * gravity and gravity2 name string resources in the app package. If a name has no such
     * resource, getIdentifier returns 0 and getString throws, which stops Init on the UI thread
     * before the banner is created.
     */
    public static void Init(final boolean isAdjustSize, final String gravity, final String gravity2) {

        Log.d("", "==Main Init");
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                // The named string resources must hold integer values; parsing fails otherwise.
                Resources res = UnityPlayer.currentActivity.getResources();
                int gravityId = res.getIdentifier(gravity, "string", UnityPlayer.currentActivity.getPackageName());
                Integer.parseInt(res.getString(gravityId));

                // gravity2 is optional, so a null value skips its lookup; gravity is always looked
                // up.
                if (gravity2 != null) {
                    int gravityId2 = res.getIdentifier(gravity2, "string", UnityPlayer.currentActivity.getPackageName());
                    Integer.parseInt(res.getString(gravityId2));
                }

                // These are stored only after both lookups have passed, so a failing lookup leaves
                // the earlier values in place.
                MainActivity.adcGravity = gravity;
                MainActivity.adcGravity2 = gravity2;

                // The banner takes no position, so it sits at the stored gravity. It replaces the
                // banner of an earlier Init.
                if (bannerView != null) {
                    ((ViewGroup) bannerView.getParent()).removeView(bannerView);
                }
                // The adjust flag is set before the view is added, so the params read for
                // addContentView are taken after the flag is set.
                bannerView = new EballBannerView(activity, null, null);
                bannerView.isAdjustAdSize(isAdjustSize);
                activity.addContentView(bannerView, bannerView.getParams());
            }
        });
    }

    public static void Load(){
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (bannerView != null) {
                    Log.d("", "==Load");
                    bannerView.load();
                }
            }
        });
    }

    public static void Stop(){
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (bannerView != null) {
                    Log.d("", "==Stop");
                    bannerView.stop();
                }
            }
        });
    }

    public static void Pause(){

        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (bannerView != null) {
                    Log.d("", "==Pause");
                    bannerView.pause();
                }
            }
        });
    }

    /**
     * Runs on the calling thread and only while a banner exists; it starts the watchdog, and
     * adcOnResume stops it.
     */
    public static void adcOnPause(){
        if (bannerView != null) {
            Log.d("", "==AdcropsCustomizeDemoViewList onPause");
            AdcConversionSendWatchdog.start();
        }
    }

    public static void adcOnResume(){
        if (bannerView != null) {
            Log.d("", "==AdcropsCustomizeDemoViewList onResume");
            AdcConversionSendWatchdog.stop();
        }
    }

    /**
     * Clearing the static field turns later Load, Stop and Pause calls into no-ops until Init runs
     * again. The cast requires the banner to still have a parent.
     */
    public static void Destroy(){
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (bannerView != null) {
                    ((ViewGroup)bannerView.getParent()).removeView(bannerView);
                    bannerView = null;
                }
            }
        });
    }

    /**
     * Returns false until onCreate has created the controller.
     */
    public static boolean canDisplayed()
    {
        if (ctrl != null) {
            return ctrl.canDisplayed();
        }
        return false;
    }

}
