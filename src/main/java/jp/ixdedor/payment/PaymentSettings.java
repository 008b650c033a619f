/*
 * Constants that name where AppBilling delivers results: CALLBACK_UNITY_OBJECT is the game object
 * passed to UnitySendMessage, and each CALLBACK_*_METHOD names the script method that receives one
 * kind of result as a string. The private constructor keeps the class from being instantiated.
 */
package jp.ixdedor.payment;

public class PaymentSettings
{
    public final  static String       APP_NAME                               = "jp.example.app";

    /**
     * A path-style name, so it must match the object's place in the Unity scene hierarchy.
     */
    public final  static String       CALLBACK_UNITY_OBJECT                  = "System/Payment";
    public final  static String       CALLBACK_INITIALIZE_UNITY_METHOD       = "f_onReturnInitialize";
    public final  static String       CALLBACK_PRODUCTS_UNITY_METHOD         = "f_onReturnProductList";
    public final  static String       CALLBACK_CHECKITEMS_UNITY_METHOD       = "f_onReturnCheckItems";
    public final  static String       CALLBACK_PURCHASE_SUCCESS_UNITY_METHOD = "f_onReturnPurchaseSuccess";
    public final  static String       CALLBACK_PURCHASE_FAIL_UNITY_METHOD    = "f_onReturnPurchaseFail";
    public final  static String       CALLBACK_PURCHASE_CANCEL_UNITY_METHOD  = "f_onReturnPurchaseCancel";
    public final  static String       CALLBACK_CONSUME_SUCCESS_UNITY_METHOD  = "f_onReturnConsumeSuccess";
    public final  static String       CALLBACK_CONSUME_FAIL_UNITY_METHOD     = "f_onReturnConsumeFail";

    private PaymentSettings()
    {
    }
}
