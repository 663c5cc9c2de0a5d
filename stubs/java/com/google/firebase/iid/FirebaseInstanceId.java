// Stand-in for Firebase Instance ID: Google Play services aren't here, so no token is ever issued.
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** Null, as before a token has been issued. */
    public String getToken() {
        return null;
    }
}
