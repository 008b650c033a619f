package jp.ixdedor.notifyplugin;

/**
 * 定数設定クラス.
 */
public class NotifySettings {
	/**
	 * コンストラクタ.
	 */
	private NotifySettings(){}

	/*!< プレファレンス名(GCM用) */
	public final static String SHARED_PREF = "jp.ixdedor.tamaneko.NotifyRegisterPrefs";
	/*!< レジストレーションID保存文字列　*/
	public final static String SHARED_REGISTER_ID = "RegisterID"; 
	/*!< バージョン保存文字列 */
	public final static String SHARED_VERSION_ID = "VersionID"; 
	/* 通知まわり */
	/*!< ローカルプッシュ */
	public final static String LOCAL_NOTIFY_MESSAGE = "LocalNotifyMessage"; 
	/**!< アプリ再起動の通知アクション */
	public final static String ACTION_APP_BOOT = "jp.ixdedor.tamaneko.Action.NotifyBoot";
	/**!< 3 or 4の通知アクション */
	public final static String ACTION_APP_SILENT = "jp.ixdedor.tamaneko.Action.NotifySilent";
	/*!< ローカル通知のアクション */
	public final static String ACTION_LOCAL_NOTIFY = "jp.ixdedor.tamaneko.Action.LocalNotify";
	/*!< 通知用の固有名 */
	public final static String NOTIFY_EXTRA_NAME = "NotifyExtraMsg";
	/*!< GCMの登録結果の取得用クラス名 */
	public final static String CALLBACK_UNITY_OBJECT = "System/Payment";
	/*!< GCMの登録処理結果の取得用の関数名 */
	public final static String CALLBACK_TOKENID_UNITY_METHOD = "f_onReturnTokenID";
	/*!< プッシュ通知を受け取った場合にCallbackする関数名 */
	public final static String CALLBACK_NOTIFY_UNITY_METHOD = "f_onRetunNotifyMessage";
	/*!< ローカル通知最小番号 */
	public final static int MIN_REQUEST_CODE = 1001;
	/*!< ローカル通知最大番号 */
	public final static int MAX_REQUEST_CODE = 1010;
	/*!< プレイサービスエラーコード */
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/*!< アプリ固有のID */
	public final static String APP_NAME = "jp.ixdedor.tamaneko"; 
}
