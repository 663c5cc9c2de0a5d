// Stand-in for OPPO push's manager: registering succeeds and gives a registration id made from the app key.
package com.coloros.mcssdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.coloros.mcssdk.callback.PushCallback;

import java.util.UUID;

public class PushManager {

    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    /** Like the OPPO service, answers later on the main thread with code 0 and the id. */
    public void register(Context context, String appKey, String appSecret, final PushCallback callback) {
        // appSecret goes unused, so any secret registers; OPPO's service rejects a wrong key and
        // secret.
        final String registerId = UUID.nameUUIDFromBytes((appKey + ":" + context.getPackageName()).getBytes()).toString();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onRegister(0, registerId);
            }
        });
    }
}
