// Stand-in for Xiaomi MiPush's client: registering hands the app's PushMessageReceiver a token made from the app id.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.privaria.stand.ManifestReceivers;

import java.util.Collections;
import java.util.UUID;

public class MiPushClient {

    private static final String TAG = "MiPushClient";

    /**
     * Like the MiPush service, answers later on the main thread: every receiver of the app's
     * manifest that extends PushMessageReceiver gets the "register" command result.
     */
    public static void registerPush(final Context context, String appId, String appKey) {
        String regId = UUID.nameUUIDFromBytes((appId + ":" + context.getPackageName()).getBytes()).toString();
        // This stub always reports success and checks neither appId nor appKey; MiPush reports an
        // error code when registration fails.
        final MiPushCommandMessage message = new MiPushCommandMessage("register", 0, Collections.singletonList(regId));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    for (PushMessageReceiver receiver : ManifestReceivers.of(context, PushMessageReceiver.class)) {
                        receiver.onCommandResult(context, message);
                        receiver.onReceiveRegisterResult(context, message);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "register result not delivered", e);
                }
            }
        });
    }
}
