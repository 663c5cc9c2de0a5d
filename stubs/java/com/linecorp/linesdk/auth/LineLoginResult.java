// Stand-in for the LINE SDK's login result: success with the user's profile, or not.
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.LineProfile;

public class LineLoginResult {

    private final LineProfile lineProfile;

    LineLoginResult(LineProfile lineProfile) {
        this.lineProfile = lineProfile;
    }

    public boolean isSuccess() {
        return lineProfile != null;
    }

    /** Null unless the login succeeded. */
    public LineProfile getLineProfile() {
        return lineProfile;
    }
}
