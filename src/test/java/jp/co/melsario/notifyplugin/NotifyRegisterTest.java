/*
 * Runs the shared jobs of NotifyJobsTestBase against NotifyRegister, with each hook forwarding to
 * the matching f_ method of its singleton and naming NotifyBroadcastReceiver as the receiver.
 */
package jp.co.melsario.notifyplugin;

import android.content.BroadcastReceiver;
import android.content.Intent;

import org.robolectric.Robolectric;

import jp.ixdedor.notifyplugin.NotifyJobsTestBase;

/** The other version of the notify plug-in, through the same jobs. */
public class NotifyRegisterTest extends NotifyJobsTestBase {
    private final NotifyRegister register = NotifyRegister.f_GetInstance();

    protected void initGcmInfo(String _senderID) { register.f_InitGcmInfo(_senderID); }
    protected void sendLocalNotification(String _title, String _message, long _time, int _code) { register.f_SendLocalNotification(_title, _message, _time, _code); }
    protected void cancelLocalNotification(int _code) { register.f_CancelLocalNotification(_code); }
    protected void clearLocalNotification() { register.f_ClearLocalNotification(); }
    protected void sendLine(String _message) { register.f_SendLine(_message); }
    protected Class<? extends BroadcastReceiver> receiverClass() { return NotifyBroadcastReceiver.class; }
    /**
     * The service is built and created by Robolectric, then onHandleIntent runs on this thread, so
     * its work is done when handle returns.
     */
    protected void handle(Intent _intent) { Robolectric.buildService(NotifyIntentService.class, _intent).create().get().onHandleIntent(_intent); }
}
