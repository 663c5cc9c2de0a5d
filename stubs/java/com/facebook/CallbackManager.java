// Stand-in for the Facebook SDK's callback manager: Facebook's share and login screens aren't here, so no result comes back to it.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /** False: no Facebook request is waiting for this result. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
