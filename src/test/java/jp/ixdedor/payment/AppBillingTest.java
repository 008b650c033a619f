/*
 * Tests AppBilling against the IabHelper store that the tests control. Each test resumes a
 * MoriActivity and initialises billing, which reports f_onReturnInitialize: 0. It then plays the
 * buy screen with receiveResult, using IabHelper.pay or offer to act as the store. Results are
 * read from the last message sent to Unity, in the form System/Payment.<method>: <payload>.
 */
package jp.ixdedor.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.SkuDetails;
import com.unity3d.player.SentMessages;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import jp.ixdedor.moriactivity.MoriActivity;

@RunWith(RobolectricTestRunner.class)
public class AppBillingTest {
    private final AppBilling billing = AppBilling.f_GetInstance();
    private MoriActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MoriActivity.class).setup().get();
        // Setup finishes within this call, so the initialise message is already the last one when
        // the first test starts.
        billing.f_InitBilling("public-key");
    }

    /** Opens the buy screen for the product and answers it as the store would. */
    private Intent buy(boolean _subscription, String _productID) {
        if (_subscription) billing.f_PurchaseProductSubscription(_productID);
        else billing.f_PurchaseProduct(_productID);
        ShadowActivity.IntentForResult _buy = shadowOf(activity).getNextStartedActivityForResult();
        // The helper answers only the request code that opened the buy screen, and receiveResult
        // passes this code back.
        assertEquals(10001, _buy.requestCode);
        assertEquals(_productID, _buy.intent.getStringExtra(IabHelper.EXTRA_SKU));
        // Subscriptions ask for "subs" and products for "inapp".
        assertEquals(_subscription ? "subs" : "inapp", _buy.intent.getStringExtra(IabHelper.EXTRA_ITEM_TYPE));
        return _buy.intent;
    }

    /**
     * Strips "System/Payment.<method>: " and parses the rest, for example the JSON after
     * "System/Payment.f_onReturnConsumeSuccess: ".
     */
    private static JSONObject lastJson(String _method) throws Exception {
        String _last = SentMessages.last();
        String _prefix = "System/Payment." + _method + ": ";
        assertTrue(_last, _last.startsWith(_prefix));
        return new JSONObject(_last.substring(_prefix.length()));
    }

    @Test
    public void paidPurchaseIsReportedOwnedAndConsumedOnce() throws Exception {
        assertEquals("System/Payment.f_onReturnInitialize: 0", SentMessages.last());
        Intent _buy = buy(false, "gem");
        // pay copies the SKU, package and payload from the buy intent into signed purchase data.
        Intent _paid = IabHelper.pay(_buy);
        shadowOf(activity).receiveResult(_buy, Activity.RESULT_OK, _paid);

        JSONObject _json = lastJson("f_onReturnPurchaseSuccess");
        assertEquals("gem", _json.getString("productId"));
        assertEquals("inapp", _json.getString("type"));
        assertEquals(_buy.getStringExtra(IabHelper.EXTRA_PAYLOAD), _json.getString("payload"));
        assertEquals("jp.ixdedor.tamaneko", _json.getString("package"));
        String _original = _paid.getStringExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA);
        // "original" holds the raw purchase JSON encoded in Base64.
        assertEquals(_original, new String(Base64.getDecoder().decode(_json.getString("original")), StandardCharsets.UTF_8));

        billing.f_CheckHaveItems();
        // f_CheckHaveItems first sends the count and then one purchase success for each owned
        // item, so with one gem owned the count is second to last.
        assertEquals("System/Payment.f_onReturnCheckItems: 1", SentMessages.all().get(SentMessages.all().size() - 2));
        assertEquals("gem", lastJson("f_onReturnPurchaseSuccess").getString("productId"));

        billing.f_ConsumeProduct("gem");
        assertEquals("gem", lastJson("f_onReturnConsumeSuccess").getString("productId"));
        // The first consume removed the gem from the store, so the second one fails.
        billing.f_ConsumeProduct("gem");
        assertEquals("System/Payment.f_onReturnConsumeFail: {\"productId\":\"gem\"}", SentMessages.last());
    }

    @Test
    public void purchaseWithAnotherPayloadFailsAndIsConsumedFromTheStore() throws Exception {
        Intent _buy = buy(false, "coin");
        // The payload is changed after AppBilling made it, so pay echoes "another-payload".
        // AppBilling reports a failure, yet the store still owns coin.
        _buy.putExtra(IabHelper.EXTRA_PAYLOAD, "another-payload");
        shadowOf(activity).receiveResult(_buy, Activity.RESULT_OK, IabHelper.pay(_buy));
        assertEquals("another-payload", lastJson("f_onReturnPurchaseFail").getString("payload"));

        // not in the plug-in's list: it asks the store for the purchase and consumes it there
        billing.f_ConsumeProduct("coin");
        assertEquals("coin", lastJson("f_onReturnConsumeSuccess").getString("productId"));
    }

    @Test
    public void cancelledOrFailedBuyScreenIsReportedAsSuch() throws Exception {
        // A cancelled screen reports Cancel, and RESULT_FIRST_USER reports Fail. Neither adds an
        // owned item, so the count is 0.
        shadowOf(activity).receiveResult(buy(true, "vip"), Activity.RESULT_CANCELED, null);
        lastJson("f_onReturnPurchaseCancel");
        shadowOf(activity).receiveResult(buy(false, "gem"), Activity.RESULT_FIRST_USER, null);
        lastJson("f_onReturnPurchaseFail");
        billing.f_CheckHaveItems();
        assertEquals("System/Payment.f_onReturnCheckItems: 0", SentMessages.last());
    }

    @Test
    public void productListFollowsTheAskedOrderAndAFailedQuerySendsEmpty() throws Exception {
        IabHelper.offer(new SkuDetails("{\"productId\":\"a\",\"type\":\"inapp\",\"price\":\"¥120\",\"title\":\"A\",\"description\":\"a\"}"));
        IabHelper.offer(new SkuDetails("{\"productId\":\"b\",\"type\":\"inapp\",\"price\":\"¥360\",\"title\":\"B\",\"description\":\"b\"}"));
        // "x" is not offered and is dropped, and the rest keep the asked order: b first, then a at
        // ¥120.
        billing.f_GetSkuDetailsJson("b,x,a");
        JSONObject _json = lastJson("f_onReturnProductList");
        assertEquals(2, _json.getJSONArray("products").length());
        assertEquals("b", _json.getJSONArray("products").getJSONObject(0).getString("productId"));
        assertEquals("¥120", _json.getJSONArray("products").getJSONObject(1).getString("price"));

        // An empty request ends in an empty product-list message.
        billing.f_GetSkuDetailsJson("");
        assertEquals("System/Payment.f_onReturnProductList: ", SentMessages.last());
    }
}
