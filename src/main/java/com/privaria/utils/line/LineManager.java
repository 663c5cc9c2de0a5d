/*
 * Turns the result Intent of LINE sign-in into the current user through LineLoginApi, without any
 * network call of its own. The application context is kept, so the singleton holds no activity,
 * and only the context from the first getInstance call is ever used.
 */
package com.privaria.utils.line;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.privaria.cloud.CloudConfig;

/**
 * LINE login: the Mine tab starts LINE's sign-in itself and hands its result data to login. On
 * success the current user becomes "LI:"+the LINE user id with the display name and picture
 * before the listener is told.
 */
public class LineManager {
    private static LineManager instance;

    public interface LineLoginListener {
        void onLoginSuccess();

        void onLoginFailed();
    }

    private final Context mContext;

    private LineManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized LineManager getInstance(Context context) {
        if (instance == null) {
            instance = new LineManager(context);
        }
        return instance;
    }

    public void login(Intent data, LineLoginListener listener) {
        LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);
        // Any result that isn't a success, a user cancel included, goes to onLoginFailed, and the
        // listener gets no reason.
        if (!result.isSuccess()) {
            listener.onLoginFailed();
            return;
        }
        LineProfile profile = result.getLineProfile();
        Uri picture = profile.getPictureUrl();
        CloudConfig.LoginUser user = CloudConfig.curUser();
        user.unionid = "LI:" + profile.getUserId();
        user.nickname = profile.getDisplayName();
        // A missing picture is stored as an empty string.
        user.imageurl = picture != null ? picture.toString() : "";
        user.appname = CloudConfig.getAppname(mContext);
        user.save();
        listener.onLoginSuccess();
    }
}
