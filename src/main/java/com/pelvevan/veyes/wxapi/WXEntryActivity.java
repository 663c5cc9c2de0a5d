/*
 * Receives results that the WeChat SDK returns to the app. onCreate registers the API and hands
 * the launching Intent to the SDK, which calls back onReq or onResp. A successful login passes its
 * code to WxLoginManager to request an access token. A cancel is ignored, and any other error
 * shows a failure toast. The activity finishes after every response.
 */
package com.pelvevan.veyes.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.pelvevan.veyes.R;
import com.privaria.VEyesApplication;
import com.privaria.utils.wechat.WxLoginManager;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "VEyes_WXEntryActivity";
    
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wxentry_activity);
		setupApi();
	}

	@Override
	public void onReq(BaseReq arg0) {
		Log.i(TAG, "onReq:arg0 = " + arg0);
	}

	@Override
	public void onResp(BaseResp arg0) {
		Log.i(TAG, "onResp:arg0 = " + arg0);
		switch (arg0.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			try {
				// The cast assumes a successful response is a login result. Any other response
				// type throws ClassCastException here; that exception is only logged, and the
				// activity still finishes.
				SendAuth.Resp resp = (SendAuth.Resp) arg0;
				// resp.code为用户登录的时候微信返回的临时凭据
				String code = resp.code;// 临时凭据
				Log.i(TAG, "code received");
				// With no login manager the code cannot be exchanged for a token, so the user sees
				// the same failure as a rejected login.
				if (WxLoginManager.getInstance() != null) {
					WxLoginManager.getInstance().requestAccessToken(code);
				} else {
					showLoginError();
				}
			} catch (ClassCastException e) {
				Log.i(TAG, "ClassCastException" + e);
			}
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			break;
		default:
			showLoginError();
			break;

		}
		finish();
	}

	private void setupApi() {
		api = WXAPIFactory.createWXAPI(this, null, true);
		api.registerApp("YOUR_WECHAT_APP_ID");
		// Passing this as the handler routes the SDK's decoded result to onReq or onResp on this
		// activity.
		api.handleIntent(getIntent(), this);
	}

	private void showLoginError(){
		VEyesApplication.showToast(R.string.msg_cloud_get_account_fail);
	}
	
}
