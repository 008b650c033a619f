/*
 * Tests SocailPlugin's share calls on a resumed MoriActivity. When the target app is installed, it
 * gets the share intent and "<object>.f_Result: OK" is sent to Unity. When the app is missing, a
 * notice dialog opens instead, and only its OK button sends NG.
 */
package jp.ixdedor.tamaneko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.unity3d.player.SentMessages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.ixdedor.moriactivity.MoriActivity;

@RunWith(RobolectricTestRunner.class)
public class SocailPluginTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MoriActivity.class).setup().get();
    }

    /**
     * Registers the package with the shadow package manager, so the plug-in finds the app as
     * installed.
     */
    private void install(String _package) {
        PackageInfo _info = new PackageInfo();
        _info.packageName = _package;
        shadowOf(activity.getPackageManager()).installPackage(_info);
    }

    @Test
    public void installedAppsGetTheShareIntentAndOk() {
        install("com.twitter.android");
        SocailPlugin.f_PostTwitter(activity, "Share", "Playing now");
        Intent _tweet = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, _tweet.getAction());
        assertEquals("com.twitter.android", _tweet.getPackage());
        assertEquals("text/plain", _tweet.getType());
        assertEquals("Playing now", _tweet.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Share.f_Result: OK", SentMessages.last());

        install("jp.naver.line.android");
        SocailPlugin.f_PostLine(activity, "Line", "Hello cats&dogs", "http://localhost/");
        // The LINE text is form-encoded (a space becomes + and & becomes %26), and the link is
        // appended right after it without encoding.
        assertEquals("line://msg/text/Hello+cats%26dogshttp://localhost/", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("Line.f_Result: OK", SentMessages.last());
    }

    @Test
    public void missingAppShowsTheNoticeAndItsOkSendsNg() {
        SocailPlugin.f_PostLine(activity, "Line", "Hello", "");
        // No app is installed, so neither call starts an activity or sends a result yet.
        SocailPlugin.f_PostTwitter(activity, "Share", "Playing now");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(SentMessages.last());

        // The Twitter call came last, so the latest dialog is its own, and its OK answers "Share".
        AlertDialog _dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        _dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Share.f_Result: NG", SentMessages.last());
    }
}
