// Stand-in for Firebase Instance ID: Google Play services aren't here, so no token is issued unless a test issues one.
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The token a test issued, else null, as before a token has been issued. */
    public String getToken() {
        // Starts no fetch; Firebase's getToken requests a token when none is held.
        return token;
    }

    /** A test's call: the token Firebase has issued this phone (null: none). */
    public static void setTokenForTest(String issued) {
        token = issued;
    }
}
