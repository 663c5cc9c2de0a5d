/*
 * Creates a WeChat API object with signature checking on and registers APP_ID with it, so later
 * WeChat requests from the app go out under that id.
 */
package com.privaria.utils.wechat;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Registers the app with the WeChat SDK under the app's WeChat app id.
 */
public class WxApiHelper {
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    public static void register(Context context) {
        WXAPIFactory.createWXAPI(context, APP_ID, true).registerApp(APP_ID);
    }
}
