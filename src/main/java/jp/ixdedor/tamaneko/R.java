package jp.ixdedor.tamaneko;

public final class R {
	public static final class attr {
        public static final int isAdjustSize=0x7f010000;
	}
	public static final class drawable {
		public static final int ic_launcher=0x7f020001;
		public static final int app_icon=0x7f020000;
	}
	public static final class string {
        public static final int BOTTOM=0x7f040013;
        public static final int CENTER=0x7f04001a;
        public static final int CENTER_HORIZONTAL=0x7f040018;
        public static final int CENTER_VERTICAL=0x7f040016;
        public static final int CLIP_HORIZONTAL=0x7f04001d;
        public static final int CLIP_VERTICAL=0x7f04001c;
        public static final int FILL=0x7f04001b;
        public static final int FILL_HORIZONTAL=0x7f040019;
        public static final int FILL_VERTICAL=0x7f040017;
		public static final int LEFT=0x7f040014;
        public static final int RIGHT=0x7f040015;
		public static final int TOP=0x7f040012;
		/**
 　　　　 * アクティビティのアニメーション時間.
 　　　　 */
        public static final int adcrops_activity_animation_duration=0x7f040011;
		public static final int adcrops_appname=0x7f040000;
		/**
 　　　　 * 詳細ページの閉じるボタン.
 　　　　 */
        public static final int adcrops_detail_view_close_button=0x7f040010;
		/**
 　　　　 * 詳細ページの獲得条件タイトル文言.
 　　　　 */
        public static final int adcrops_detail_view_conversion_title_label=0x7f04000d;
		/**
 　　　　 * 詳細ページの説明文言.
 　　　　 */
        public static final int adcrops_detail_view_description_title_label=0x7f04000e;
		/**
 　　　　 * 詳細ページの詳細文言.
 　　　　 */
        public static final int adcrops_detail_view_detail_title_label=0x7f04000f;
		/**
 　　　　 * 一覧での通信エラーダイアログメッセージ文言(ネットワーク設定誘導用).
 　　　　 */
        public static final int adcrops_list_view_error_dialog_msg_init_network=0x7f04000a;
		/**
 　　　　 * 一覧での通信エラーダイアログメッセージ文言.
 　　　　 */
        public static final int adcrops_list_view_error_dialog_msg_network=0x7f04000b;
		/**
 　　　　 * 一覧での通信エラーダイアログメッセージ文言(問題発生用).
 　　　　 */
        public static final int adcrops_list_view_error_dialog_msg_security=0x7f04000c;
		/**
 　　　　 * 一覧での通信エラーダイアログタイトル文言.
 　　　　 */
        public static final int adcrops_list_view_error_dialog_title=0x7f040009;
		/**
 　　　　 * 一覧フッター表示文言.
 　　　　 */
        public static final int adcrops_list_view_footer_text_view=0x7f040002;
		public static final int adcrops_list_view_footer_text_view_no_data=0x7f040003;
		/**
 　　　　 * 一覧ページのインストールボタン文言.
 　　　　 */
        public static final int adcrops_list_view_install_button=0x7f040007;
		public static final int adcrops_list_view_installed_button=0x7f040008;
		/**
 　　　　 * 一覧ページのぽいんと表示文言.
 　　　　 */
        public static final int adcrops_list_view_point_text_view=0x7f040006;
		public static final int adcrops_list_view_price_text_view=0x7f040004;
		public static final int adcrops_list_view_price_text_view_free=0x7f040005;
		/**
 　　　　 * 一覧ヘッダー表示文言.
 　　　　 */
        public static final int adcrops_list_view_header_text_view=0x7f040001;
		public static final int app_name=0x7f04001e;
		public static final int hello_world=0x7f04001f;
	}
	public static final class color {
		/** 一覧header/footer部分の背景色. */
        public static final int adcrops_background_color=0x7f030000;
		/** 一覧ページのボタン文言/金額の色. */
        public static final int adcrops_button_text_color=0x7f030003;
		/** 一覧ページのタイトル色. */
        public static final int adcrops_header_footer_text_color=0x7f030004;
		/** 一覧アイテムタップ時の色. */
        public static final int adcrops_selected_color=0x7f030001;
		/** 一覧ページの概要文の色. */
        public static final int adcrops_text_color=0x7f030002;
	}
	public static final class dimen {
		public static final int activity_horizontal_margin=0x7f050000;
		public static final int activity_vertical_margin=0x7f050001;
	}
	public static final class integer {
        public static final int google_play_services_version=0x7f060000;
	}
	public static final class style {
		public static final int UnityThemeSelector=0x7f070000;
	}
	public static final class styleable {
                public static final int EballBannerView_isAdjustSize=0x0;

                public static final int[] EballBannerView={
                        0x7f010000
                };
	}
}
