// Stand-in for the Facebook SDK's login manager: Facebook's sign-in screen isn't here; makeLoginResultIntent answers in its place.
package com.facebook.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {

    /** The request code the login screen is started with, as the SDK's. */
    public static final int LOGIN_REQUEST_CODE = 64206;

    private static final String EXTRA_PACKAGE = "package";
    private static final String EXTRA_USER_ID = "userId";
    private static final String EXTRA_NAME = "name";

    private static LoginManager instance;

    private CallbackManager callbackManager;
    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        this.callback = callback;
    }

    /**
     * Starts the sign-in screen for a result; with no activity to answer the intent the attempt
     * fails, as the SDK reports it.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // permissions is ignored, unlike the SDK, which asks the user to grant each one.
        Intent intent = new Intent().putExtra(EXTRA_PACKAGE, activity.getPackageName());
        try {
            activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            if (callback != null) {
                callback.onError(new FacebookException());
            }
        }
    }

    public void logOut() {
        // Clears only the profile; the SDK's logOut also clears the current access token.
        Profile.setCurrentProfile(null);
    }

    /**
     * Stand-in only: what the sign-in screen hands back for a login intent, a user whose id is
     * made from the app's package.
     */
    public static Intent makeLoginResultIntent(Intent loginIntent) {
        String userId = UUID.nameUUIDFromBytes(("facebook:" + loginIntent.getStringExtra(EXTRA_PACKAGE)).getBytes()).toString();
        return new Intent().putExtra(EXTRA_USER_ID, userId).putExtra(EXTRA_NAME, "Facebook user");
    }

    /** Called by CallbackManager: a result with a user signs in, no result cancels. */
    public boolean onActivityResult(CallbackManager manager, int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || manager != callbackManager || callback == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(EXTRA_USER_ID)) {
            String userId = data.getStringExtra(EXTRA_USER_ID);
            Profile.setCurrentProfile(new Profile(userId, data.getStringExtra(EXTRA_NAME)));
            // Only the profile becomes current here; the SDK also makes the new access token
            // current.
            callback.onSuccess(new LoginResult(new AccessToken(userId)));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else {
            callback.onError(new FacebookException());
        }
        return true;
    }
}
