// Stand-in for Huawei's HMSAgent push kit: connect, get-token and push-state report success on the main thread; HMS itself isn't here.
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetPushStateHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;

public final class HMSAgent {

    private static final int SUCCESS = 0;

    /** Nothing to set up: there is no HMS service to bind. */
    public static void init(Application app) {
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

        public static void getToken(final GetTokenHandler handler) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handler.onResult(SUCCESS);
                }
            });
        }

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
