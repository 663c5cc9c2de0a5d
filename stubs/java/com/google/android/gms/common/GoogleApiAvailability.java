// Stand-in for Google Play services' availability helper: Play services aren't on this device and can't be installed from here.
package com.google.android.gms.common;

import android.app.Activity;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** Does nothing: there is no Play services package to offer. */
    public void makeGooglePlayServicesAvailable(Activity activity) {
    }
}
