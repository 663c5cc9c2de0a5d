// Stand-in for Google Play services' availability check: Play services aren't on this device unless a test puts them there.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    private static int status = ConnectionResult.SERVICE_MISSING;

    public static int isGooglePlayServicesAvailable(Context context) {
        // context goes unused: no installed package is checked, unlike Play services.
        return status;
    }

    /** A test's call: Play services on the phone (true) or missing (false). */
    public static void setAvailableForTest(boolean available) {
        status = available ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
