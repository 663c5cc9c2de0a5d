// Stand-in for the LINE SDK's login entry: LINE's sign-in screen isn't here, so the intent names the channel and no activity answers it; makeLoginResultIntent answers in its place.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineProfile;

import java.util.UUID;

public class LineLoginApi {

    private static final String EXTRA_USER_ID = "userId";
    private static final String EXTRA_DISPLAY_NAME = "displayName";

    public static Intent getLoginIntent(Context context, String channelId) {
        return new Intent().putExtra("channelId", channelId);
    }

    /** A result without a signed-in user (no data, or the screen was left) is not a success. */
    public static LineLoginResult getLoginResultFromIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_USER_ID)) {
            return new LineLoginResult(null);
        }
        // This stub always gives a null picture URL; the LINE SDK gives the user's picture when
        // one is set.
        return new LineLoginResult(new LineProfile(data.getStringExtra(EXTRA_USER_ID),
                data.getStringExtra(EXTRA_DISPLAY_NAME), null));
    }

    /**
     * Stand-in only: what the sign-in screen hands back for a login intent, a user whose id is
     * made from the channel id.
     */
    public static Intent makeLoginResultIntent(Intent loginIntent) {
        String userId = "U" + UUID.nameUUIDFromBytes(("line:" + loginIntent.getStringExtra("channelId")).getBytes())
                .toString().replace("-", "");
        return new Intent().putExtra(EXTRA_USER_ID, userId).putExtra(EXTRA_DISPLAY_NAME, "LINE user");
    }
}
