// Stand-in for vivo push's client: turning push on succeeds and gives a registration id made from the app's package.
package com.vivo.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.privaria.stand.ManifestReceivers;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

import java.util.UUID;

public class PushClient {

    private static final String TAG = "PushClient";
    private static PushClient instance;

    private final Context context;
    private String regId;

    private PushClient(Context context) {
        this.context = context;
    }

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) {
            instance = new PushClient(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isSupport() {
        // Always true in this stub; the vivo SDK gives false where the phone doesn't support vivo
        // push.
        return true;
    }

    /**
     * Empty here; the vivo SDK sets up its client in initialize.
     */
    public void initialize() {
    }

    /**
     * Like the vivo service, answers later on the main thread: the listener gets state 0, then
     * every receiver of the app's manifest that extends OpenClientPushMessageReceiver gets the id.
     */
    public void turnOnPush(final IPushActionListener listener) {
        regId = UUID.nameUUIDFromBytes(context.getPackageName().getBytes()).toString();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onStateChanged(0);
                try {
                    for (OpenClientPushMessageReceiver receiver
                            : ManifestReceivers.of(context, OpenClientPushMessageReceiver.class)) {
                        receiver.onReceiveRegId(context, regId);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "registration id not delivered", e);
                }
            }
        });
    }

    /** Null until push has been turned on. */
    public String getRegId() {
        return regId;
    }
}
