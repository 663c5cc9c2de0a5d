// Stand-in for the LINE SDK's login entry: LINE's sign-in screen isn't here, so the intent names the channel and no activity answers it.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

public class LineLoginApi {

    public static Intent getLoginIntent(Context context, String channelId) {
        return new Intent().putExtra("channelId", channelId);
    }
}
