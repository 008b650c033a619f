/*
 * Runs the AppInfo classes of jp.ixdedor.moriappinfo and jp.co.melsario.appinfo side by side on
 * the same activity and inputs. Both must give equal results for the app's version name, the
 * device ID, the package manifest's time, the SIM country, the default locale and writing the
 * clipboard.
 */
package jp.ixdedor.moriappinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.ixdedor.moriactivity.MoriActivity;

/** Both versions of AppInfo, job by job. */
@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {
    /**
     * Holds the zip files that stand for the installed package.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MoriActivity.class).setup().get();
    }

    @Test
    public void appVersionIsTheManifestVersionName() {
        assertEquals("1.0", AppInfo.f_GetAppVersion(activity));
        assertEquals("1.0", jp.co.melsario.appinfo.AppInfo.f_GetAppVersion(activity));
    }

    @Test
    public void deviceIdComesFromThePhoneIdsAndTheAppString() {
        TelephonyManager _phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(_phone).setDeviceId("356938035643809");
        shadowOf(_phone).setSimSerialNumber("8981100022152967705");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");

        String _id = AppInfo.f_GetDeviceID(activity, "app-a");
        // The ID is stable for the same inputs and matches across both classes. Changing the app
        // string or the SIM serial changes it.
        assertEquals(_id, AppInfo.f_GetDeviceID(activity, "app-a"));
        assertEquals(_id, jp.co.melsario.appinfo.AppInfo.f_GetDeviceID(activity, "app-a"));
        assertNotEquals(_id, AppInfo.f_GetDeviceID(activity, "app-b"));
        shadowOf(_phone).setSimSerialNumber("8981100022152967706");
        assertNotEquals(_id, AppInfo.f_GetDeviceID(activity, "app-a"));
        assertNotEquals(_id, jp.co.melsario.appinfo.AppInfo.f_GetDeviceID(activity, "app-a"));
    }

    @Test
    public void applicationTimeIsThePackageManifestTimeOrEmpty() throws Exception {
        long _time = 1700000000000L;
        File _apk = folder.newFile("app.apk");
        // The package gets a single META-INF/MANIFEST.MF entry whose time is set, and sourceDir is
        // pointed at it.
        try (ZipOutputStream _zip = new ZipOutputStream(new FileOutputStream(_apk))) {
            ZipEntry _entry = new ZipEntry("META-INF/MANIFEST.MF");
            _entry.setTime(_time);
            _zip.putNextEntry(_entry);
            _zip.write("Manifest-Version: 1.0\n".getBytes());
        }
        activity.getApplicationInfo().sourceDir = _apk.getPath();
        // The expected text uses the pattern yyyy/MM/dd HH:mm:ss in the default time zone.
        String _expected = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN).format(new Date(_time));
        assertEquals(_expected, AppInfo.f_GetApplicationTime(activity));
        assertEquals(_expected, jp.co.melsario.appinfo.AppInfo.f_GetApplicationTime(activity));

        File _unsigned = folder.newFile("unsigned.apk");
        try (ZipOutputStream _zip = new ZipOutputStream(new FileOutputStream(_unsigned))) {
            // A package with no META-INF/MANIFEST.MF entry yields an empty string, not an
            // exception.
            _zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
        }
        activity.getApplicationInfo().sourceDir = _unsigned.getPath();
        assertEquals("", AppInfo.f_GetApplicationTime(activity));
        assertEquals("", jp.co.melsario.appinfo.AppInfo.f_GetApplicationTime(activity));
    }

    @Test
    public void countryLocaleAndClipboard() {
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("jp");
        // The country code is the SIM's country ISO, returned as set.
        assertEquals("jp", AppInfo.f_GetCountryIso(activity));
        assertEquals("jp", jp.co.melsario.appinfo.AppInfo.f_GetCountryIso(activity));

        Locale _default = Locale.getDefault();
        // The default locale is changed for the check and restored in finally, so later tests see
        // the original one.
        Locale.setDefault(Locale.JAPAN);
        try {
            // Locale.JAPAN written as language_country gives ja_JP.
            assertEquals("ja_JP", AppInfo.f_GetLocaleLanguage());
            assertEquals("ja_JP", jp.co.melsario.appinfo.AppInfo.f_GetLocaleLanguage());
        } finally {
            Locale.setDefault(_default);
        }

        ClipboardManager _clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        AppInfo.f_SetClipBoardText(activity, "player-42");
        assertEquals("player-42", _clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Each call replaces the primary clip, so the second text is the one read back.
        jp.co.melsario.appinfo.AppInfo.f_SetClipBoardText(activity, "player-7");
        assertEquals("player-7", _clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
