/*
 * Each check compares a fixed lowercase name with both Build.MANUFACTURER and Build.BRAND,
 * ignoring case, so a match on either one is enough.
 */
package com.privaria.utils;

import android.os.Build;

/**
 * Tells the phone maker's system from the build properties, to pick its push service.
 */
public class RomUtil {

    public static boolean isOppo() {
        return "oppo".equalsIgnoreCase(Build.MANUFACTURER) || "oppo".equalsIgnoreCase(Build.BRAND);
    }

    public static boolean isVivo() {
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER) || "vivo".equalsIgnoreCase(Build.BRAND);
    }
}
