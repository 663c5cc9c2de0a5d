// Shared by the push stand-ins: the app's receivers of one type, as its manifest declares them, the way a push SDK finds them.
package com.privaria.stand;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public final class ManifestReceivers {

    private ManifestReceivers() {
    }

    /** A new instance of each receiver of the app's manifest that is a type. */
    public static <T> List<T> of(Context context, Class<T> type) throws Exception {
        List<T> found = new ArrayList<T>();
        ActivityInfo[] receivers = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS).receivers;
        if (receivers == null) {
            return found;
        }
        for (ActivityInfo info : receivers) {
            Class<?> receiver = Class.forName(info.name, true, context.getClassLoader());
            if (type.isAssignableFrom(receiver)) {
                found.add(type.cast(receiver.newInstance()));
            }
        }
        return found;
    }
}
