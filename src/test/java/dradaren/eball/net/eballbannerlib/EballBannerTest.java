/*
 * Robolectric tests that drive the banner through two entry points: an EballBannerPlugin instance
 * and the static methods of MainActivity. Each test builds an activity, then calls Init, which
 * adds an EballBannerView to the content view. The tests then check the banner's layout params,
 * the URL its WebView loaded, the messages sent to Unity (read back through SentMessages) and
 * entries logged under the tags AdcController and AdcConversionSendWatchdog. setUp clears the
 * static controller and MainActivity fields first, because every test reads them.
 */
package dradaren.eball.net.eballbannerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.unity3d.player.SentMessages;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import jp.ixdedor.moriactivity.MoriActivity;

@RunWith(RobolectricTestRunner.class)
public class EballBannerTest {
    /**
     * Must equal the eball_banner_url string resource, because load() uses that resource and
     * appends only "?" plus the properties type.
     */
    static final String URL = "http://localhost:8080/eball/banner.html";

    private final EballBannerPlugin plugin = new EballBannerPlugin();
    private boolean stopped;

    @Before
    public void setUp() throws Exception {
        // the controller and the stored gravity are kept across calls: start from a new process's state
        Field _ctrl = EballBannerPlugin.class.getDeclaredField("ctrl");
        // ctrl is a private static field, so the target passed to set is null and access has to be
        // opened first.
        _ctrl.setAccessible(true);
        _ctrl.set(null, null);
        MainActivity.adcGravity = null;
        MainActivity.adcGravity2 = null;
        MainActivity.bannerView = null;
    }

    /**
     * Each Init adds a new banner to the content, so this keeps the last EballBannerView it finds,
     * or null if there is none.
     */
    private static EballBannerView lastBanner(Activity _activity) {
        ViewGroup _content = _activity.findViewById(android.R.id.content);
        EballBannerView _banner = null;
        for (int i = 0; i < _content.getChildCount(); i++) {
            if (_content.getChildAt(i) instanceof EballBannerView) _banner = (EballBannerView) _content.getChildAt(i);
        }
        return _banner;
    }

    private static int gravity(View _view) {
        // The cast holds because getParams always builds FrameLayout.LayoutParams.
        return ((FrameLayout.LayoutParams) _view.getLayoutParams()).gravity;
    }

    /** Records stopLoading, which the WebView shadow doesn't. */
    private void recordStop(EballBannerView _banner) {
        // Only the field is swapped: the old WebView stays a child of the banner, but stop() and
        // later calls go through bannerWeb and reach this one.
        _banner.bannerWeb = new WebView(_banner.getContext()) {
            @Override public void stopLoading() { stopped = true; }
        };
    }

    private static List<String> watchdog() {
        List<String> _calls = new ArrayList<>();
        // One message per watchdog call, in the order logged, e.g. "start" then "stop".
        for (ShadowLog.LogItem _item : ShadowLog.getLogsForTag("AdcConversionSendWatchdog")) _calls.add(_item.msg);
        return _calls;
    }

    @Test
    public void pluginInitShowsTheBannerAtItsPositionAndSetsTheControllerUpOnce() {
        Activity _activity = Robolectric.buildActivity(MoriActivity.class).setup().get();
        // Before any Init, the plugin reports that nothing can be displayed.
        assertFalse(plugin.canDisplayed());
        int[] _expected = {Gravity.TOP, Gravity.BOTTOM, Gravity.NO_GRAVITY, Gravity.NO_GRAVITY};
        // Position 1 gives TOP and 2 gives BOTTOM, while 3 and 7 both leave NO_GRAVITY; each Init
        // adds a banner that is checked right away.
        int[] _positions = {1, 2, 3, 7};
        for (int i = 0; i < _positions.length; i++) {
            plugin.Init("Banner", _positions[i], null);
            assertEquals(_expected[i], gravity(lastBanner(_activity)));
        }
        DisplayMetrics _metrics = _activity.getResources().getDisplayMetrics();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, lastBanner(_activity).getLayoutParams().width);
        // IsAdjustAdSize was never called, so the height is 50dp rounded, e.g. density 1.5 gives
        // 75 px.
        assertEquals(Math.round(50 * _metrics.density), lastBanner(_activity).getLayoutParams().height);
        assertTrue(plugin.canDisplayed());
        // Four Init calls still log exactly one AdcController "setup" entry.
        assertEquals(1, ShadowLog.getLogsForTag("AdcController").stream().filter(_item -> _item.msg.startsWith("setup")).count());
    }

    @Test
    public void pluginReportsKeyboardVisibilityFromTheVisibleFrame() {
        Activity _activity = Robolectric.buildActivity(MoriActivity.class).setup().get();
        plugin.Init("Banner", 1, null);
        View _root = _activity.getWindow().getDecorView().getRootView();
        // The root view still matches the visible frame here, so the keyboard is reported as
        // hidden.
        _root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("Banner.SetKeyboardVisible: false", SentMessages.last());
        // the root view now stands far taller than the visible frame, as with the keyboard shown
        _root.layout(0, 0, _root.getWidth(), _root.getHeight() * 3);
        _root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("Banner.SetKeyboardVisible: true", SentMessages.last());
    }

    @Test
    public void pluginBannerLoadsReportsAndIsControlledUntilDestroyed() {
        Activity _activity = Robolectric.buildActivity(MoriActivity.class).setup().get();
        assertTrue(watchdog().isEmpty());
        // Pausing before any banner exists logs nothing to the watchdog.
        plugin.AdcOnPause();
        assertTrue(watchdog().isEmpty());   // no banner yet

        plugin.Init("Banner", 2, "type=a");
        EballBannerView _banner = lastBanner(_activity);
        plugin.Load();
        // The properties type "type=a" is appended after a "?".
        assertEquals(URL + "?type=a", shadowOf(_banner.bannerWeb).getLastLoadedUrl());
        // The WebView shadow loads no page, so the client's callbacks are called by hand to stand
        // in for the page load.
        shadowOf(_banner.bannerWeb).getWebViewClient().onPageFinished(_banner.bannerWeb, URL);
        List<String> _sent = SentMessages.all();
        assertEquals("Banner.onEballBannerDidReceiveAd: true", _sent.get(_sent.size() - 2));
        assertEquals("Banner.onEballBannerDidFinishLoad: true", _sent.get(_sent.size() - 1));
        // This second Load clears the failure flag, then the error arrives before onPageFinished.
        // onPageFinished stays silent after an error, so the last two messages are both "false".
        plugin.Load();
        shadowOf(_banner.bannerWeb).getWebViewClient().onReceivedError(_banner.bannerWeb, -2, "host lookup", URL);
        shadowOf(_banner.bannerWeb).getWebViewClient().onPageFinished(_banner.bannerWeb, URL);
        _sent = SentMessages.all();
        assertEquals("Banner.onEballBannerDidFailReceiveAd: false", _sent.get(_sent.size() - 2));
        assertEquals("Banner.onEballBannerDidFinishLoad: false", _sent.get(_sent.size() - 1));

        plugin.IsAdjustAdSize(true);
        // With adjusting on, the height is widthPixels*50/320 in integer arithmetic, e.g. 480 px
        // wide gives 75.
        assertEquals(_activity.getResources().getDisplayMetrics().widthPixels * 50 / 320, _banner.getLayoutParams().height);
        plugin.SetMargins(10, 20, 30, 40);
        // The second argument becomes the top margin. After SetMargins the gravity reads
        // NO_GRAVITY although Init placed the banner at the bottom.
        assertEquals(20, ((ViewGroup.MarginLayoutParams) _banner.getLayoutParams()).topMargin);
        assertEquals(Gravity.NO_GRAVITY, gravity(_banner));
        plugin.SetVisibility(false);
        // Hiding uses INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, _banner.getVisibility());
        plugin.SetVisibility(true);
        assertEquals(View.VISIBLE, _banner.getVisibility());
        plugin.Pause();
        assertTrue(shadowOf(_banner.bannerWeb).wasOnPauseCalled());
        plugin.AdcOnPause();
        plugin.AdcOnResume();
        // AdcOnPause logs "start" and AdcOnResume logs "stop", and only now that a banner exists.
        assertEquals(List.of("start", "stop"), watchdog());
        recordStop(_banner);
        plugin.Stop();
        assertTrue(stopped);

        plugin.Destroy();
        // Destroy takes the banner out of the view tree.
        assertNull(_banner.getParent());
        plugin.Load();
        plugin.AdcOnPause();
        // After Destroy, Load leaves the current WebView without a URL and AdcOnPause adds no
        // third watchdog entry.
        assertNull(shadowOf(_banner.bannerWeb).getLastLoadedUrl());
        assertEquals(2, watchdog().size());
    }

    @Test
    public void mainActivityPlacesItsBannerAtTheNamedGravity() {
        MainActivity _activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity can display as soon as it is set up, with no Init call.
        assertTrue(MainActivity.canDisplayed());
        MainActivity.showToast();
        assertEquals("successful2!", ShadowToast.getTextOfLatestToast());

        // Init takes the adjust flag and two gravity names. Each name is looked up as a string
        // resource, parsed as an int, and the two results are OR'ed.
        MainActivity.Init(false, "BOTTOM", "CENTER_HORIZONTAL");
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, gravity(MainActivity.bannerView));
        // A null second name adds NO_GRAVITY, and true switches on the screen-width height.
        MainActivity.Init(true, "TOP", null);
        assertEquals(Gravity.TOP, gravity(MainActivity.bannerView));
        assertEquals(_activity.getResources().getDisplayMetrics().widthPixels * 50 / 320, MainActivity.bannerView.getLayoutParams().height);
        // A name with no matching string resource throws. The stored first name stays "TOP" from
        // the call before.
        assertThrows(Resources.NotFoundException.class, () -> MainActivity.Init(false, "LEFT", "NO_SUCH_GRAVITY"));
        assertEquals("TOP", MainActivity.adcGravity);
    }

    @Test
    public void mainActivityActsOnItsBannerUntilDestroyed() {
        // The same lifecycle as the plugin test, driven through MainActivity's static methods.
        Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity.adcOnPause();
        assertTrue(watchdog().isEmpty());   // no banner yet
        MainActivity.Init(false, "TOP", null);
        EballBannerView _banner = MainActivity.bannerView;
        MainActivity.Load();
        assertEquals(URL, shadowOf(_banner.bannerWeb).getLastLoadedUrl());
        MainActivity.Pause();
        assertTrue(shadowOf(_banner.bannerWeb).wasOnPauseCalled());
        MainActivity.adcOnPause();
        MainActivity.adcOnResume();
        assertEquals(List.of("start", "stop"), watchdog());
        recordStop(_banner);
        MainActivity.Stop();
        assertTrue(stopped);
        MainActivity.Destroy();
        assertNull(_banner.getParent());
        // Destroy also clears the static bannerView reference.
        assertNull(MainActivity.bannerView);
    }
}
