// Stand-in for Huawei HMS push's receiver base class: the app overrides the callbacks; HMSAgent calls them.
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class PushReceiver extends BroadcastReceiver {

    /** No broadcast comes from an HMS service here; HMSAgent calls the receiver itself. */
    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public void onToken(Context context, String token, Bundle extras) {
    }

    /** Messages come from the HMS service, which isn't here. */
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        return false;
    }
}
