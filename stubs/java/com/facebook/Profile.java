// Stand-in for the Facebook SDK's profile of the signed-in user; LoginManager sets it on sign-in.
package com.facebook;

import android.net.Uri;

public class Profile {

    /**
     * Held only in memory; the SDK also saves it to shared preferences.
     */
    private static Profile currentProfile;

    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** Null: there is no Facebook picture service here. */
    public Uri getProfilePictureUri(int width, int height) {
        return null;
    }
}
