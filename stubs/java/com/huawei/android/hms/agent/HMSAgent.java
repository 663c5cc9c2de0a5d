// Stand-in for Huawei's HMSAgent push kit: connect, get-token and push-state report success on the main thread, and get-token hands the app's push receivers a token made from its package; HMS itself isn't here.
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetPushStateHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.huawei.hms.support.api.push.PushReceiver;
import com.privaria.stand.ManifestReceivers;

import java.util.UUID;

public final class HMSAgent {

    private static final String TAG = "HMSAgent";
    private static final int SUCCESS = 0;

    private static Context context;

    /** There is no HMS service to bind; the application is kept for handing out the token. */
    public static void init(Application app) {
        context = app.getApplicationContext();
    }

    public static void destroy() {
    }

    public static void connect(Activity activity, final ConnectHandler handler) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.onConnect(SUCCESS);
            }
        });
    }

    public static final class Push {

        /**
         * Like the HMS service, answers later on the main thread: the handler gets success, then
         * every receiver of the app's manifest that extends PushReceiver gets the token.
         */
        public static void getToken(final GetTokenHandler handler) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handler.onResult(SUCCESS);
                    if (context == null) {
                        Log.e(TAG, "token not delivered: init was not called");
                        return;
                    }
                    String token = UUID.nameUUIDFromBytes(("hms:" + context.getPackageName()).getBytes()).toString();
                    try {
                        for (PushReceiver receiver : ManifestReceivers.of(context, PushReceiver.class)) {
                            receiver.onToken(context, token, new Bundle());
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "token not delivered", e);
                    }
                }
            });
        }

        /**
         * Only the handler is answered; HMS also reports the state to PushReceiver.onPushState,
         * which no receiver gets here.
         */
        public static void getPushState(final GetPushStateHandler handler) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handler.onResult(SUCCESS);
                }
            });
        }
    }
}
