/*
 * Runs the notify plug-in's jobs through abstract hooks that each subclass binds to one version's
 * register, receiver and service, so every test here runs once per version. setUp makes AsyncTask
 * work run inline on the calling thread and resumes a MoriActivity before each test. The tests
 * then read results from three places: SentMessages for what reached Unity, and the shadow
 * AlarmManager and NotificationManager for scheduled alarms and shown notifications. fire and push
 * hand intents to the plug-in's service through handle, in the order its receiver or GCM would.
 */
package jp.ixdedor.notifyplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.unity3d.player.SentMessages;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import jp.ixdedor.moriactivity.MoriActivity;
import jp.ixdedor.tamaneko.R;

/** The notify plug-in's jobs, run for each of its versions. */
@RunWith(RobolectricTestRunner.class)
public abstract class NotifyJobsTestBase {
    /**
     * Prefix of the Unity message that carries the registration token; lastToken strips it and
     * returns the rest.
     */
    static final String TOKEN = "System/Payment.f_onReturnTokenID: ";
    static final String NOTIFY = "System/Payment.f_onRetunNotifyMessage: ";

    protected Application app;
    protected MoriActivity activity;

    protected abstract void initGcmInfo(String _senderID);
    protected abstract void sendLocalNotification(String _title, String _message, long _time, int _requestCode);
    protected abstract void cancelLocalNotification(int _requestCode);
    protected abstract void clearLocalNotification();
    protected abstract void sendLine(String _message);
    protected abstract Class<? extends BroadcastReceiver> receiverClass();
    /** Runs the plug-in's service on the intent its receiver started. */
    protected abstract void handle(Intent _serviceIntent);

    @Before
    public void setUp() {
        // With the executor replaced by Runnable::run, background work finishes inside the call
        // that starts it, so no test has to wait on another thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MoriActivity.class).setup().get();
    }

    /**
     * Until this package is installed, initGcmInfo reports an empty token, as the first assertion
     * of the token test shows.
     */
    private void installPlayServices() {
        PackageInfo _info = new PackageInfo();
        _info.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(_info);
    }

    private String lastToken() {
        // Idling the main looper runs anything posted to it, so the token message has been sent
        // before SentMessages is read.
        shadowOf(Looper.getMainLooper()).idle();
        String _last = SentMessages.last();
        assertTrue(_last, _last.startsWith(TOKEN));
        return _last.substring(TOKEN.length());
    }

    /** A fired alarm: its broadcast reaches the receiver, which wakes the service. */
    private void fire(Intent _broadcast) {
        // The alarm's saved intent is copied, not sent itself, so the same intent is left as it
        // was and the front/back test can fire it a second time.
        app.sendBroadcast(new Intent(_broadcast));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver is expected to start exactly the service in its own package, for example
        // jp.ixdedor.notifyplugin.NotifyIntentService for NotifyBroadcastReceiver.
        Intent _started = shadowOf(app).getNextStartedService();
        assertEquals(receiverClass().getPackage().getName() + ".NotifyIntentService", _started.getComponent().getClassName());
        handle(_started);
    }

    /** A push message as GCM hands it to the plug-in's service. */
    private void push(int _action, String _title, String _messageType) {
        // The intent is aimed straight at the service, so the receiver plays no part. For push(2,
        // "in front", null) the extra is {"action":2,"title":"in
        // front","message":"M","app_name":"<package>"}. The title goes in unescaped, so a title
        // with a quote gives JSON that cannot be parsed.
        Intent _intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        _intent.setClassName(app, receiverClass().getPackage().getName() + ".NotifyIntentService");
        _intent.putExtra("NotifyExtraMsg", "{\"action\":" + _action + ",\"title\":\"" + _title + "\",\"message\":\"M\",\"app_name\":\"" + app.getPackageName() + "\"}");
        // message_type is set only when asked for; "send_error" and "deleted_messages" test GCM's
        // non-message types.
        if (_messageType != null) _intent.putExtra("message_type", _messageType);
        handle(_intent);
    }

    /**
     * Gives null when no notification is shown.
     */
    private String shownTitle() {
        List<Notification> _shown = notifications();
        // one notification id: each new one replaces the last
        return _shown.isEmpty() ? null : _shown.get(0).extras.getString(Notification.EXTRA_TITLE);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void tokenIsRegisteredSavedAndRenewedAfterAnUpdate() {
        initGcmInfo("1234");
        assertEquals("", lastToken());   // no Play services

        installPlayServices();
        // An empty sender ID gives an empty token even when Play services are present.
        initGcmInfo("");
        assertEquals("", lastToken());
        initGcmInfo("1234");
        String _token = lastToken();
        // Registered tokens have the form "<package>:1234:..." for sender ID 1234.
        assertTrue(_token, _token.startsWith(app.getPackageName() + ":1234:"));
        initGcmInfo("1234");
        // A second call with the same sender ID returns the saved token rather than a new one.
        assertEquals(_token, lastToken());

        // Raising the installed versionCode to 2 makes the next call register again, so the token
        // changes.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        initGcmInfo("1234");
        assertNotEquals(_token, lastToken());
    }

    @Test
    public void localNotificationsTakeRotatingCodesAndAreCancelledOrCleared() {
        initGcmInfo("1234");
        // With -1 the plug-in picks the code itself. Cancelling 1001 leaves 1002 and 5 behind, so
        // the two calls got 1001 and 1002, while the explicit 5 was kept as given.
        sendLocalNotification("T", "M", 5000L, -1);
        sendLocalNotification("T", "M", 6000L, -1);
        sendLocalNotification("T", "M", 7000L, 5);
        ShadowAlarmManager _alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(3, _alarms.getScheduledAlarms().size());

        cancelLocalNotification(1001);
        List<Integer> _codes = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm _alarm : _alarms.getScheduledAlarms()) {
            _codes.add(shadowOf(_alarm.operation).getRequestCode());
        }
        assertTrue(_codes.toString(), _codes.size() == 2 && _codes.contains(1002) && _codes.contains(5));

        clearLocalNotification();
        // Only the alarm for code 5 survives a clear, the one set for 7000.
        assertEquals(1, _alarms.getScheduledAlarms().size());
        assertEquals(7000L, _alarms.getScheduledAlarms().get(0).triggerAtTime);
    }

    @Test
    public void firedLocalNotificationGoesToUnityInFrontElseToTheStatusBar() {
        initGcmInfo("1234");
        sendLocalNotification("Cat", "Hungry", 5000L, -1);
        ShadowAlarmManager _alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The broadcast intent saved in the only scheduled alarm is the one the test fires.
        Intent _fired = shadowOf(_alarms.getScheduledAlarms().get(0).operation).getSavedIntent();

        // With Unity in front, the alarm becomes a NOTIFY message to Unity and no notification is
        // shown.
        fire(_fired);
        String _last = SentMessages.last();
        assertTrue(_last, _last.startsWith(NOTIFY) && _last.contains("\"message\":\"Hungry\""));
        assertEquals(0, notifications().size());

        // With no current Unity activity, the same alarm must go to the status bar.
        UnityPlayer.currentActivity = null;
        fire(_fired);
        Notification _notification = notifications().get(0);
        assertEquals("Cat", _notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hungry", _notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.app_icon, _notification.icon);
        Intent _tap = shadowOf(_notification.contentIntent).getSavedIntent();
        assertEquals(MoriActivity.class.getName(), _tap.getComponent().getClassName());
        // Tapping the notification opens MoriActivity with ACTION_APP_BOOT.
        assertEquals(NotifySettings.ACTION_APP_BOOT, _tap.getAction());
    }

    @Test
    public void pushMessagesAreHandledByTheirAction() {
        // Messages are counted from here, so only those caused by the pushes below are compared.
        int _sent = SentMessages.all().size();
        push(1, "always", null);
        push(2, "in front", null);
        push(4, "silent", null);
        push(1, "error", "send_error");
        push(1, "deleted", "deleted_messages");
        push(1, "bad\"json", null);
        // Because each notification replaces the last one, "always" staying shown proves that none
        // of the later pushes (action 2 in front, errors, deleted messages, bad JSON) showed
        // anything. The single new message is the silent action 4 sent to Unity.
        assertEquals("always", shownTitle());
        assertEquals(_sent + 1, SentMessages.all().size());
        assertTrue(SentMessages.last().startsWith(NOTIFY) && SentMessages.last().contains("\"title\":\"silent\""));

        // Out of front, a silent push sends nothing and an action 2 push is shown.
        UnityPlayer.currentActivity = null;
        push(4, "silent", null);
        push(2, "not in front", null);
        assertEquals("not in front", shownTitle());
        assertEquals(_sent + 1, SentMessages.all().size());
    }

    @Test
    public void silentNotificationReachesUnityWithNotifyShareActivityInFront() {
        // A NotifyShareActivity started on top still counts as in front for a silent push.
        Robolectric.buildActivity(NotifyShareActivity.class).setup();
        push(4, "silent", null);
        assertTrue(SentMessages.last(), SentMessages.last().startsWith(NOTIFY));
    }

    @Test
    public void sendLineOpensLine() {
        sendLine("Is the cat hungry? 100% #1");
        // The message is percent-encoded with %20 for spaces: ? becomes %3F, % becomes %25 and #
        // becomes %23.
        assertEquals("line://msg/text/Is%20the%20cat%20hungry%3F%20100%25%20%231", shadowOf(activity).getNextStartedActivity().getData().toString());
    }
}
