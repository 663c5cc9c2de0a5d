package com.pelvevan.zxing.scan;

public final class R {

	// 定义字符串
	public static final class string {
		public static final int decode_fail = 2131558618;
		public static final int app_name = 2131558490;
		public static final int msg_wrong_format_qrcode = 2131558931;
		public static final int album = 2131558469;
		public static final int scan_title = 2131559090;
		public static final int scan_share_device_qrcode = 2131559087; 
	}

	// Raw 资源文件定义
	public static final class raw {
		public static final int beep = 2131492864;
	}

	// Layout定义
	public static final class layout {
		public static final int activity_capture = 2131361827;

	}

	// id 定义
	public static final class id {
		public static final int decode = 2131230977;
		public static final int decode_succeeded = 2131230979;
		public static final int decode_failed = 2131230978;
		public static final int quit = 2131231489;
		public static final int return_scan_result = 2131231521;

		public static final int capture_preview = 2131230884;
		public static final int capture_container = 2131230881;
		public static final int capture_scan_line = 2131230885;
		public static final int capture_crop_view = 2131230882;
		public static final int capture_crop_view_core = 2131230883;
		public static final int capture_toolbar_back = 2131230888;
		public static final int capture_toolbar_album = 2131230887;
		public static final int capture_toolbar_title = 2131230889;
		public static final int capture_toolbar = 2131230886;
		public static final int restart_preview = 2131231520;
		
	}
	
	// Drawable 定义
	public static final class drawable {
		public static final int shadow = 2131165649;
		public static final int scan_line = 2131165628;
		public static final int back = 2131165289;
		public static final int back_ing = 2131165291;
		public static final int qr_code_bg = 2131165606;
		public static final int back_btn = 2131165290;
	}
	
	// Style定义
	public static final class style {
		public static final int AppBaseTheme = 2131623941;
		public static final int AppTheme = 2131623942;
	}
	
	
}
