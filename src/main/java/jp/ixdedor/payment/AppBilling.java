/*
 * Singleton bridge between a Unity game and the Play billing helper: Unity calls start setup,
 * inventory and product queries, purchases and consumption, and each outcome is sent back with
 * UnityPlayer.UnitySendMessage to one game object, using the method names held in PaymentSettings.
 * f_InitBilling must run first, because every other entry point dereferences iabHelper. Purchases
 * that are verified or found by an inventory query are cached in mapPurchase by SKU. Consumption
 * takes its Purchase from that cache, or from a fresh one-item query, and removes it on success.
 * Activity results reach IabHelper through the static onActivityResult.
 */
package jp.ixdedor.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.Base64;
import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.android.vending.billing.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppBilling
{
    static final String TAG = "battleship.Billing";

    /**
     * Created eagerly; with the private constructor, f_GetInstance and the static hooks all reach
     * this one object.
     */
    private static final AppBilling   instance     = new AppBilling ();
    /**
     * Null until f_InitBilling runs; every listener returns early while it is null, and
     * onActivityResult skips forwarding.
     */
    private IabHelper                 iabHelper;

    /**
     * SKUs from the latest f_GetSkuDetailsJson call, read later by inventoryListener to choose and
     * order the product entries.
     */
    private ArrayList<String>         productIds;

    /**
     * Unconsumed purchases keyed by SKU: cleared and refilled by each successful inventory query,
     * added to by a verified purchase, and removed from by a successful consume.
     */
    private Map<String, Purchase>     mapPurchase = new HashMap<String, Purchase>();

    /**
     * SKU of the latest f_PurchaseProduct call, reported as productId when a purchase callback
     * arrives without a Purchase object.
     */
    private String                    purchaseProductID = "";
    /**
     * Random payload of the latest purchase flow; only one is held, and the returned developer
     * payload must equal it for the purchase to count.
     */
    private String                    purchaseExtra     = "";
    /**
     * Read by the UI-thread runnable and inventoryListenerConsume after f_ConsumeProduct returns,
     * so it always holds the SKU of the most recent consume request.
     */
    private String                    consumeProductID  = "";

    public static void onCreate ( Bundle savedInstanceState )
    {
	}

    public static void onActivityResult ( int requestCode, int resultCode, Intent data )
    {
        if ( f_GetInstance ().iabHelper != null )
            f_GetInstance ().iabHelper.handleActivityResult ( requestCode, resultCode, data );
    }

    private AppBilling ()
    {

    }

    public static AppBilling f_GetInstance()
    {
        return instance;
    }

    /**
     * Builds the helper from the current Unity activity's base context and the given key, then
     * starts asynchronous setup, whose result arrives in setupListener.
     */
    public void f_InitBilling ( String _publicKey )
    {
        Activity  _activity =  UnityPlayer.currentActivity;
        this.iabHelper = new IabHelper( _activity.getBaseContext(), _publicKey );

        iabHelper.enableDebugLogging( true );   // debug log를 켜는 옵션.

        this.iabHelper.startSetup ( setupListener );   
    }

    /**
     * Reports setup to Unity as "0" on success or "-1" on failure, and sends nothing if iabHelper
     * is null by then.
     */
    IabHelper.OnIabSetupFinishedListener setupListener = new IabHelper.OnIabSetupFinishedListener()
    {
        public void onIabSetupFinished ( IabResult _result )
        {
            String  _success = "-1";

            if ( _result.isSuccess () ) _success = "0";

            if ( AppBilling.this.iabHelper != null )
                UnityPlayer.UnitySendMessage ( PaymentSettings.CALLBACK_UNITY_OBJECT, PaymentSettings.CALLBACK_INITIALIZE_UNITY_METHOD, _success );
        }
    };

    /**
     * Queries owned purchases without SKU details on the UI thread; the result goes to
     * inventoryListenerHaveItems.
     */
    public void f_CheckHaveItems ()
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                //  상품 목록을 가져오고, 가졌던 아이템을 핸들링함.
                AppBilling.this.iabHelper.queryInventoryAsync ( AppBilling.this.inventoryListenerHaveItems );
            }
        });
    }
      
    /**
     * On failure sends an empty string to the product-list method. On success it replaces the
     * cache, sends the purchase count as text (two owned items give "2"), then re-sends a purchase
     * success for every cached purchase.
     */
    IabHelper.QueryInventoryFinishedListener inventoryListenerHaveItems = new IabHelper.QueryInventoryFinishedListener()
    {
        public void onQueryInventoryFinished ( IabResult _result, Inventory _inventory )
        {
            if ( AppBilling.this.iabHelper == null )
                return;

            if ( _result.isFailure () ) 
                UnityPlayer.UnitySendMessage ( PaymentSettings.CALLBACK_UNITY_OBJECT, PaymentSettings.CALLBACK_PRODUCTS_UNITY_METHOD, "" );
            else
            {
                // Clearing first makes the cache match only what this query returned.
                AppBilling.this.mapPurchase.clear();

                List<Purchase> _listPurchase = _inventory.getAllPurchases();

                for ( Purchase _purchase : _listPurchase )
                    AppBilling.this.mapPurchase.put ( _purchase.getSku(), _purchase );

                String _count = "" + _listPurchase.size();

                UnityPlayer.UnitySendMessage ( PaymentSettings.CALLBACK_UNITY_OBJECT, PaymentSettings.CALLBACK_CHECKITEMS_UNITY_METHOD, _count );

                // 아직 소비하지 않은 아이템을 처리한다.
                // 결제 성공에 대한 처리도 아이템을 소비하기 전까지는 이후에도 계속 호출된다.
                for( Purchase _purchase : AppBilling.this.mapPurchase.values() )
                    AppBilling.this.f_CallbackPurchaseSuccess ( _purchase );
            }
        }
    };

    /**
     * _list is comma-separated and is split without trimming, so "a, b" requests "a" and " b".
     * Details are then queried on the UI thread.
     */
    public void f_GetSkuDetailsJson( String _list )
    {
        this.productIds = new ArrayList<String>(Arrays.asList (_list.split(",")));

        UnityPlayer.currentActivity.runOnUiThread (new Runnable()
        {
            public void run()
            {
                AppBilling.this.iabHelper.queryInventoryAsync ( true, AppBilling.this.productIds, AppBilling.this.inventoryListener );
            }
        });
    }

    /**
     * Builds {"products":[...]} with one entry per requested SKU that has details, in request
     * order; SKUs without details are left out. The cache is rebuilt from purchases of the
     * requested SKUs only.
     */
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        public void onQueryInventoryFinished ( IabResult _result, Inventory _inventory )
        {
            if ( AppBilling.this.iabHelper == null )
                return;

            if ( _result.isFailure() ) 
                UnityPlayer.UnitySendMessage ( PaymentSettings.CALLBACK_UNITY_OBJECT, PaymentSettings.CALLBACK_PRODUCTS_UNITY_METHOD, "" );
            else
            {
                AppBilling.this.mapPurchase.clear();

                JSONObject _json = new JSONObject();

                try
                {
                    JSONArray _jsonArray = new JSONArray();

                    // Null only if f_GetSkuDetailsJson never ran, in which case the array stays
                    // empty.
                    if( AppBilling.this.productIds != null )
                    {
                        for( int _idx = 0 ; _idx < AppBilling.this.productIds.size() ; _idx++ )
                        {
                            String  _productID = AppBilling.this.productIds.get(_idx);

                            {
                                SkuDetails  _sku = _inventory.getSkuDetails ( _productID );

                                if ( _sku != null )
                                    _jsonArray.put ( new JSONObject ( _sku.toJson() ) );
                            }
                            {
                                Purchase  _purchase = _inventory.getPurchase( _productID );

                                if ( _purchase != null )
                                    AppBilling.this.mapPurchase.put( _purchase.getSku(), _purchase );
                            }
                        }
                    }

                    _json.put ( "products", _jsonArray );
                }
                catch ( JSONException _e)
                {
                    // If parsing a SKU fails, the "products" key is never put, and Unity receives
                    // "{}".
                    _e.printStackTrace();
                }

                UnityPlayer.UnitySendMessage ( PaymentSettings.CALLBACK_UNITY_OBJECT, PaymentSettings.CALLBACK_PRODUCTS_UNITY_METHOD, _json.toString() );

                // 아직 소비하지 않은 아이템을 처리한다.
                // 결제 성공에 대한 처리도 아이템을 소비하기 전까지는 이후에도 계속 호출된다.
                for (Purchase _purchase : AppBilling.this.mapPurchase.values())
                    AppBilling.this.f_CallbackPurchaseSuccess( _purchase );
            }
        }
    };

    /**
     * Records the SKU and a fresh UUID payload, then starts an in-app flow; the result arrives in
     * purchaseFinishedListener.
     */
    public void f_PurchaseProduct ( String _productID )
    {
        this.purchaseProductID = _productID;
        this.purchaseExtra     = UUID.randomUUID().toString();

        this.iabHelper.launchPurchaseFlow(UnityPlayer.currentActivity, _productID, "inapp", 10001, this.purchaseFinishedListener, this.purchaseExtra );
    }

    /**
     * Same flow for subscriptions, with a fresh payload; unlike f_PurchaseProduct it does not
     * record the SKU in purchaseProductID.
     */
    public void f_PurchaseProductSubscription ( String _productID )
    {
        this.purchaseExtra = UUID.randomUUID().toString();

        this.iabHelper.launchPurchaseFlow(UnityPlayer.currentActivity, _productID, "subs", 10001, this.purchaseFinishedListener, this.purchaseExtra );
    }

    /**
     * A successful result counts only when its Purchase carries the payload made for this flow;
     * otherwise it is reported as a failure. Verified purchases are cached so that
     * f_ConsumeProduct finds them without a query.
     */
    IabHelper.OnIabPurchaseFinishedListener  purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        public void onIabPurchaseFinished ( IabResult _result, Purchase _purchase )
        {
            if ( AppBilling.this.iabHelper == null )
                return;

            if ( _result.isSuccess() )
            {
                if ( _purchase == null || !AppBilling.this.purchaseExtra.equals ( _purchase.getDeveloperPayload() ) )
                {
                    AppBilling.this.f_CallbackPurchaseFail ( _purchase );
                    return;
                }

                AppBilling.this.mapPurchase.put ( _purchase.getSku(), _purchase );

                AppBilling.this.f_CallbackPurchaseSuccess ( _purchase );
            }
            else
            {
                // -1005: the user cancelled the purchase
                if ( _result.getResponse() == -1005 )
                    AppBilling.this.f_CallbackPurchaseCancel ( _purchase );
                else
                    AppBilling.this.f_CallbackPurchaseFail ( _purchase );
            }
        }
    };

    /**
     * Consumes straight from the cache when the SKU is there; otherwise it queries just that SKU,
     * without details, and inventoryListenerConsume consumes the result. Both paths run on the UI
     * thread.
     */
    public void f_ConsumeProduct ( String _productID )
    {
        consumeProductID = _productID;

        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if ( AppBilling.this.mapPurchase.containsKey ( AppBilling.this.consumeProductID ) )
                {
                    Purchase _purchase = AppBilling.this.mapPurchase.get ( AppBilling.this.consumeProductID );
                    
                    AppBilling.this.iabHelper.consumeAsync ( _purchase, AppBilling.this.consumeListner );
                }
                else
                {
                    List<String>  _list = new ArrayList<String>();
                    _list.add ( consumeProductID );

                    AppBilling.this.iabHelper.queryInventoryAsync ( false, _list, AppBilling.this.inventoryListenerConsume );
                }
            }
        });
    }

    /**
     * Reports a failure carrying only the SKU when the query fails or the SKU is not owned.
     */
    IabHelper.QueryInventoryFinishedListener    inventoryListenerConsume = new IabHelper.QueryInventoryFinishedListener()
    {
        //  구매했던 아이템인데 찾을 수 없었을 경우 먼저 쿼리를 한 후, 아이템정보를 가져와서 소비를 시도한다.
        public void onQueryInventoryFinished(IabResult _result, Inventory _inventory )
        {
            if ( AppBilling.this.iabHelper == null )
                return;

            if(_result.isFailure())
                AppBilling.this.f_CallbackConsumeFail ( consumeProductID );
            else
            {
                Purchase _purchase = _inventory.getPurchase ( consumeProductID );

                if ( _purchase == null )
                    AppBilling.this.f_CallbackConsumeFail ( consumeProductID );
                else
                    AppBilling.this.iabHelper.consumeAsync ( _purchase, AppBilling.this.consumeListner );
            }
        }
    };

    /**
     * On success the SKU is removed from the cache before reporting, so a later consume of the
     * same SKU falls back to a fresh query.
     */
    IabHelper.OnConsumeFinishedListener  consumeListner = new IabHelper.OnConsumeFinishedListener()
    {
        public void onConsumeFinished( Purchase _purchase, IabResult _result )
        {
            if ( AppBilling.this.iabHelper == null )
                return;

            if ( _result.isSuccess() )
            {
                AppBilling.this.mapPurchase.remove ( _purchase.getSku() );
                AppBilling.this.f_CallbackConsumeSuccess( _purchase );
            }
            else
                AppBilling.this.f_CallbackConsumeFail ( _purchase );
        }
    };


    /**
     * Each of these reporters serializes the purchase with f_GetPurchasejson and differs only in
     * the Unity method it targets.
     */
    void f_CallbackPurchaseSuccess ( Purchase _purchase )
    {
        String  _json = f_GetPurchasejson ( _purchase );

        UnityPlayer.UnitySendMessage ( PaymentSettings.CALLBACK_UNITY_OBJECT, PaymentSettings.CALLBACK_PURCHASE_SUCCESS_UNITY_METHOD, _json );
    }

    void f_CallbackPurchaseFail ( Purchase _purchase )
    {
        String  _json = f_GetPurchasejson ( _purchase );

        UnityPlayer.UnitySendMessage ( PaymentSettings.CALLBACK_UNITY_OBJECT, PaymentSettings.CALLBACK_PURCHASE_FAIL_UNITY_METHOD, _json );
    }

    void f_CallbackPurchaseCancel ( Purchase _purchase )
    {
        String  _json = f_GetPurchasejson ( _purchase );

        UnityPlayer.UnitySendMessage ( PaymentSettings.CALLBACK_UNITY_OBJECT, PaymentSettings.CALLBACK_PURCHASE_CANCEL_UNITY_METHOD, _json );
    }

    void f_CallbackConsumeSuccess ( Purchase _purchase )
    {
        String  _json = f_GetPurchasejson ( _purchase );

        UnityPlayer.UnitySendMessage ( PaymentSettings.CALLBACK_UNITY_OBJECT, PaymentSettings.CALLBACK_CONSUME_SUCCESS_UNITY_METHOD, _json );
    }

    void f_CallbackConsumeFail ( Purchase _purchase )
    {
        String  _json = f_GetPurchasejson ( _purchase );

        UnityPlayer.UnitySendMessage ( PaymentSettings.CALLBACK_UNITY_OBJECT, PaymentSettings.CALLBACK_CONSUME_FAIL_UNITY_METHOD, _json );
    }

    /**
     * Used when no Purchase object exists; it sends only {"productId": SKU}.
     */
    void f_CallbackConsumeFail ( String _productID )
    {
        JSONObject  _json = new JSONObject();

        try
        {
            _json.put ( "productId", _productID );
        }
        catch ( JSONException e)
        {
            e.printStackTrace();
        }

        UnityPlayer.UnitySendMessage ( PaymentSettings.CALLBACK_UNITY_OBJECT, PaymentSettings.CALLBACK_CONSUME_FAIL_UNITY_METHOD, _json.toString() );
    }

    /**
     * Serializes a purchase for Unity, with the raw purchase JSON Base64-encoded as "original".
     * With a null purchase only productId is sent, taken from purchaseProductID; a cancelled flow
     * with no Purchase gives {"productId": last in-app SKU}.
     */
    String f_GetPurchasejson ( Purchase _purchase )
    {
        JSONObject  _json = new JSONObject();

        try
        {
            if ( _purchase != null )
            {
                _json.put ( "productId", _purchase.getSku () );         // String productId;
                _json.put ( "state", _purchase.getPurchaseState() );    // int purchaseState;
                _json.put ( "time", _purchase.getPurchaseTime() );      // long purchaseTime;
                _json.put ( "type", _purchase.getItemType() );          // String itemType;
                _json.put ( "orderId", _purchase.getOrderId() );        // String orderId;
                _json.put ( "payload", _purchase.getDeveloperPayload() );
                _json.put ( "token", _purchase.getToken() );
                _json.put ( "signature", _purchase.getSignature() );
                _json.put ( "package", _purchase.getPackageName() );
                _json.put ( "original", Base64.encode( _purchase.getOriginalJson().getBytes() ) ); // String original;

                this.purchaseExtra.equals ( _purchase.getDeveloperPayload() );
            }
            else
            {
                _json.put ( "productId", this.purchaseProductID );
            }
        }
        catch ( JSONException e)
        {
            e.printStackTrace();
        }

        return _json.toString();
    }
}
