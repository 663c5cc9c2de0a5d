/*
 * Wraps the Facebook SDK's LoginManager around one CallbackManager created with the instance.
 * login registers a callback on that manager and then opens sign-in; the activity's result must
 * reach this instance's onActivityResult for the callback to fire. getInstance replaces the stored
 * context on every call and login casts it to Activity, so the last call before login must pass an
 * activity. clearInstance logs out and drops the instance, so the next getInstance builds a fresh
 * CallbackManager.
 */
package com.privaria.utils.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.privaria.cloud.CloudConfig;

import java.util.Arrays;

/**
 * Facebook login: login starts Facebook's sign-in from the activity given to getInstance, whose
 * result the activity forwards to onActivityResult. On success the current user becomes
 * "FB:"+the Facebook user id with the profile's name and picture before the listener is told.
 */
public class FacebookManager {
    private static FacebookManager instance;

    public interface LoginListener {
        void onLoginSuccess();

        void onLoginFailed(FacebookException exception);

        void onLoginCancel();
    }

    private Context mContext;
    /**
     * Belongs to this instance only; results handed to another instance's manager don't reach the
     * callback registered here.
     */
    private final CallbackManager mCallbackManager = CallbackManager.Factory.create();

    public static synchronized FacebookManager getInstance(Context context) {
        if (instance == null) {
            instance = new FacebookManager();
        }
        instance.mContext = context;
        return instance;
    }

    public void login(final LoginListener listener) {
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                Profile profile = Profile.getCurrentProfile();
                // A 150×150 picture URI; a null URI is stored below as an empty string.
                Uri picture = profile.getProfilePictureUri(150, 150);
                CloudConfig.LoginUser user = CloudConfig.curUser();
                // The provider prefix goes before the id, e.g. Facebook user id 123 becomes
                // "FB:123".
                user.unionid = "FB:" + result.getAccessToken().getUserId();
                user.nickname = profile.getName();
                user.imageurl = picture != null ? picture.toString() : "";
                user.appname = CloudConfig.getAppname(mContext);
                // Saved before the listener is called, so the listener already sees the new user.
                user.save();
                listener.onLoginSuccess();
            }

            @Override
            public void onCancel() {
                listener.onLoginCancel();
            }

            @Override
            public void onError(FacebookException error) {
                listener.onLoginFailed(error);
            }
        });
        // Asks only for public_profile; the user id comes from the access token and the name and
        // picture from the profile.
        LoginManager.getInstance().logInWithReadPermissions((Activity) mContext, Arrays.asList("public_profile"));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /** Signs out of Facebook and drops this manager. */
    public void clearInstance() {
        LoginManager.getInstance().logOut();
        // Locks the class, the same lock the static synchronized getInstance holds.
        synchronized (FacebookManager.class) {
            instance = null;
        }
    }
}
