package dradaren.eball.net.eballbannerlib;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * Banner view: a FrameLayout holding the WebView that shows the banner page. Its events go to
 * Unity through the plugin interface, when one is set.
 */
public class EballBannerView extends FrameLayout {

    public enum EballBannerPosition {
        EballBannerPositionHeader,
        EballBannerPositionFooter,
        EballBannerPositionFree
    }

    /** The banner's size at scale 1. */
    static final int BANNER_WIDTH = 320;
    static final int BANNER_HEIGHT = 50;

    public WebView bannerWeb;

    private EballBannerPosition position;
    private String optionalPropertiesType;
    private boolean isAdjustAdSize = false;
    private EballBannerPluginInterface pluginInterface;
    private boolean loadFailed = false;

    public EballBannerView(Context context, EballBannerPosition position, String optionalPropertiesType) {
        super(context);
        this.position = position;
        this.optionalPropertiesType = optionalPropertiesType;

        bannerWeb = new WebView(context);
        bannerWeb.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // onPageFinished still follows, so it must not report this load as received.
                loadFailed = true;
                if (pluginInterface != null) {
                    pluginInterface.onEballBannerDidFailReceiveAd("false");
                    pluginInterface.onEballBannerDidFinishLoad("false");
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!loadFailed && pluginInterface != null) {
                    pluginInterface.onEballBannerDidReceiveAd("true");
                    pluginInterface.onEballBannerDidFinishLoad("true");
                }
            }
        });
        addView(bannerWeb, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setPluginInterface(EballBannerPluginInterface pluginInterface) {
        this.pluginInterface = pluginInterface;
    }

    /**
     * As wide as the screen and a banner high. Header sits at the top, footer at the bottom and
     * free has no gravity. With no position, the gravity names that MainActivity.Init stored are
     * resolved and OR'ed.
     */
    public FrameLayout.LayoutParams getParams() {
        int gravity = Gravity.NO_GRAVITY;
        if (position == EballBannerPosition.EballBannerPositionHeader) {
            gravity = Gravity.TOP;
        } else if (position == EballBannerPosition.EballBannerPositionFooter) {
            gravity = Gravity.BOTTOM;
        } else if (position == null) {
            gravity = getGravity(MainActivity.adcGravity) | getGravity(MainActivity.adcGravity2);
        }
        return new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, getBannerHeight(), gravity);
    }

    private int getGravity(String name) {
        if (name == null) {
            return Gravity.NO_GRAVITY;
        }
        return Integer.parseInt(getStringByName(name));
    }

    /** The string resource of that name; R.java names none that are added. */
    private String getStringByName(String name) {
        Resources res = getResources();
        return res.getString(res.getIdentifier(name, "string", getContext().getPackageName()));
    }

    /**
     * Adjusted, the height follows the screen's width as a 320x50 banner does; otherwise 50dp.
     */
    private int getBannerHeight() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        if (isAdjustAdSize) {
            return metrics.widthPixels * BANNER_HEIGHT / BANNER_WIDTH;
        }
        return Math.round(BANNER_HEIGHT * metrics.density);
    }

    public void isAdjustAdSize(boolean isAdjustAdSize) {
        this.isAdjustAdSize = isAdjustAdSize;
    }

    /**
     * Loads the banner page named by the eball_banner_url string resource, with the optional
     * properties type as its query.
     */
    public void load() {
        loadFailed = false;
        String url = getStringByName("eball_banner_url");
        if (optionalPropertiesType != null && !optionalPropertiesType.isEmpty()) {
            url += "?" + optionalPropertiesType;
        }
        bannerWeb.loadUrl(url);
    }

    public void pause() {
        bannerWeb.onPause();
    }

    public void stop() {
        bannerWeb.stopLoading();
    }
}
