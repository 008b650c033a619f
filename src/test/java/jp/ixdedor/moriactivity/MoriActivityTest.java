/*
 * Checks that MoriActivity forwards its lifecycle callbacks, activity results and f_onMessage
 * calls to the static methods of classes named in the app's manifest meta-data. Only public static
 * methods whose parameter types match exactly are called, and the recorded order is compared in a
 * single test.
 */
package jp.ixdedor.moriactivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MoriActivityTest {
    /**
     * Shared by Recorder's static methods; the test clears it first.
     */
    static final List<String> calls = new ArrayList<>();

    /** A sub class as the manifest registers them, with methods of the right form and of others. */
    public static class Recorder {
        public static void onCreate(Bundle _bundle) { calls.add("onCreate"); }
        public static void onStart() { calls.add("onStart"); }
        public static void onResume() { calls.add("onResume"); }
        public static void onPause() { calls.add("onPause"); }
        public static void onStop() { calls.add("onStop"); }
        public static void onRestart() { calls.add("onRestart"); }
        public static void onDestroy() { calls.add("onDestroy"); }
        public static void onActivityResult(int _request, int _result, Intent _data) { calls.add("onActivityResult " + _request + " " + _result); }
        public static void f_onMessage(Intent _intent) { calls.add("f_onMessage " + _intent.getAction()); }
        // other forms: not called
        public static void onActivityResult(Integer _request, Integer _result, Intent _data) { calls.add("Integer onActivityResult"); }
        public static void onPause(Bundle _bundle) { calls.add("onPause(Bundle)"); }
        public void onStop(Bundle _bundle) { calls.add("instance onStop"); }
    }

    @Test
    public void forwardsLifecycleResultsAndMessagesToRegisteredSubClasses() throws Exception {
        calls.clear();
        String _package = RuntimeEnvironment.getApplication().getPackageName();
        // The meta-data key is Recorder's class name with the sub-activity string as its value. It
        // has to be in place before the activity is built, so that onCreate already forwards.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(_package)
                .applicationInfo.metaData.putString(Recorder.class.getName(), "jp.ixdedor.MoriSubActivity");

        ActivityController<MoriActivity> _controller = Robolectric.buildActivity(MoriActivity.class).setup();
        MoriActivity _activity = _controller.get();
        _activity.startActivityForResult(new Intent("pick"), 7);
        // Request 7 with RESULT_OK (-1) is recorded as "onActivityResult 7 -1".
        shadowOf(_activity).receiveResult(new Intent("pick"), Activity.RESULT_OK, null);
        _activity.f_onMessage(new Intent("silent"));
        // restart gives onRestart then onStart. The controller never resumes again, so no second
        // onResume appears.
        _controller.pause().stop().restart().destroy();

        assertEquals(Arrays.asList("onCreate", "onStart", "onResume", "onActivityResult 7 -1", "f_onMessage silent",
                "onPause", "onStop", "onRestart", "onStart", "onDestroy"), calls);
    }
}
