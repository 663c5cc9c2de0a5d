/*
 * Performs the exchange in two steps. The token request runs asynchronously through enqueue, and
 * its callback thread then fetches the user info synchronously with execute, so every listener
 * call after startLogin arrives on that thread. The constructor stores itself in the static
 * instance, so the most recently created manager, with its listener, receives the code. Failures
 * are reported as one of four codes: WeChat not installed, request not sent, an IOException, or an
 * errcode reply or unreadable JSON.
 */
package com.privaria.utils.wechat;

import android.content.Context;
import android.util.Log;

import com.privaria.cloud.CloudConfig;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * WeChat login: startLogin sends an auth request to the WeChat app, whose answer reaches
 * WXEntryActivity, which hands the code to requestAccessToken of the last manager created.
 * The code is exchanged over WeChat's web API (base URL from the system property
 * "veyes.wechat.api"), both as plain GETs answered with JSON:
 *   /sns/oauth2/access_token?appid=&secret=&code=&grant_type=authorization_code
 *     -> {"access_token","expires_in","refresh_token","openid","scope","unionid"}
 *   /sns/userinfo?access_token=&openid=
 *     -> {"openid","nickname","headimgurl","unionid",...}
 * A failure is answered with {"errcode","errmsg"}. On success the current user becomes
 * "WX:"+unionid with the nickname and head image, and the listener gets onLoginSuccess, on an
 * OkHttp thread.
 */
public class WxLoginManager {
    private static final String TAG = "VEyes_WxLoginManager";
    private static final String APP_SECRET = "YOUR_WECHAT_APP_SECRET";

    public static final int ERROR_NOT_INSTALLED = 1;
    public static final int ERROR_SEND_FAILED = 2;
    public static final int ERROR_NETWORK = 3;
    public static final int ERROR_RESPONSE = 4;

    public interface WxLoginListener {
        void onLoginFailed(int errno);

        void onLoginSuccess();
    }

    private static WxLoginManager instance;

    private final Context mContext;
    private final WxLoginListener mListener;
    private final IWXAPI mApi;
    private final OkHttpClient mClient = new OkHttpClient();

    public WxLoginManager(Context context, WxLoginListener listener) {
        mContext = context.getApplicationContext();
        mListener = listener;
        mApi = WXAPIFactory.createWXAPI(mContext, WxApiHelper.APP_ID, true);
        // The last one constructed wins, and getInstance returns null until one has been built.
        instance = this;
    }

    public static WxLoginManager getInstance() {
        return instance;
    }

    public void startLogin() {
        // With WeChat missing no request can be sent, and the failure is reported synchronously on
        // the caller's thread.
        if (!mApi.isWXAppInstalled()) {
            Log.d(TAG, "WeChat is not installed");
            mListener.onLoginFailed(ERROR_NOT_INSTALLED);
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The auth reply carries this state value back with the code.
        req.state = "veyes_wx_login";
        // false means the request couldn't be handed to WeChat; a success continues only later,
        // through requestAccessToken.
        if (!mApi.sendReq(req)) {
            mListener.onLoginFailed(ERROR_SEND_FAILED);
        }
    }

    public void requestAccessToken(String code) {
        HttpUrl url = apiUrl("/sns/oauth2/access_token")
                .addQueryParameter("appid", WxApiHelper.APP_ID)
                .addQueryParameter("secret", APP_SECRET)
                .addQueryParameter("code", code)
                .addQueryParameter("grant_type", "authorization_code")
                .build();
        mClient.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "access token request failed: " + e);
                mListener.onLoginFailed(ERROR_NETWORK);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // string() reads the whole body; text that isn't JSON throws JSONException,
                    // which is reported below as ERROR_RESPONSE.
                    JSONObject token = new JSONObject(response.body().string());
                    // A refusal is recognised by errcode in the body, so the HTTP status code
                    // isn't checked.
                    if (token.has("errcode")) {
                        Log.d(TAG, "access token refused: " + token);
                        mListener.onLoginFailed(ERROR_RESPONSE);
                        return;
                    }
                    requestUserInfo(token.getString("access_token"), token.getString("openid"));
                } catch (IOException e) {
                    Log.d(TAG, "user info request failed: " + e);
                    mListener.onLoginFailed(ERROR_NETWORK);
                } catch (Exception e) {
                    Log.d(TAG, "unreadable reply: " + e);
                    mListener.onLoginFailed(ERROR_RESPONSE);
                }
            }
        });
    }

    private static HttpUrl.Builder apiUrl(String path) {
        // The property is read on every call, so changing it affects the next request; without it
        // WeChat's public host is used.
        return HttpUrl.parse(System.getProperty("veyes.wechat.api", "https://api.weixin.qq.com") + path).newBuilder();
    }

    /** Runs on the OkHttp thread of the token reply. */
    private void requestUserInfo(String accessToken, String openid) throws Exception {
        HttpUrl url = apiUrl("/sns/userinfo")
                .addQueryParameter("access_token", accessToken)
                .addQueryParameter("openid", openid)
                .build();
        // A blocking call works here because this already runs on OkHttp's callback thread, not
        // the main thread.
        Response response = mClient.newCall(new Request.Builder().url(url).build()).execute();
        JSONObject info = new JSONObject(response.body().string());
        if (info.has("errcode")) {
            Log.d(TAG, "user info refused: " + info);
            mListener.onLoginFailed(ERROR_RESPONSE);
            return;
        }
        CloudConfig.LoginUser user = CloudConfig.curUser();
        user.openid = info.getString("openid");
        // getString throws when unionid is absent, and onResponse turns that into ERROR_RESPONSE;
        // optString gives an empty nickname or picture instead of failing.
        user.unionid = "WX:" + info.getString("unionid");
        user.nickname = info.optString("nickname");
        user.imageurl = info.optString("headimgurl");
        user.appname = CloudConfig.getAppname(mContext);
        user.save();
        mListener.onLoginSuccess();
    }
}
