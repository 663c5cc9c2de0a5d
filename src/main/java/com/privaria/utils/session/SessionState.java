/*
 * Logged in means CloudConfig has a current user and that user reports a social login. A null user
 * counts as logged out, and nothing is cached between calls.
 */
package com.privaria.utils.session;

import com.privaria.cloud.CloudConfig;

/**
 * Login state of the current user, as CloudConfig holds it.
 */
public class SessionState {
    private static SessionState instance;

    public static synchronized SessionState getInstance() {
        if (instance == null) {
            instance = new SessionState();
        }
        return instance;
    }

    public boolean isLoggedIn() {
        CloudConfig.LoginUser user = CloudConfig.curUser();
        return user != null && user.isSocialLogin();
    }
}
