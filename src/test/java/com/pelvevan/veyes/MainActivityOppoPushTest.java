/*
 * Starts the app with a given manufacturer string and a saved e-mail account. It checks that the
 * push token, stored with its prefix, ends up on the server's account. The token is only sent with
 * a later login, so the test forces a reconnect after the first login and then compares the
 * server's copy with the stored preference.
 */
package com.pelvevan.veyes;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.privaria.stand.server.CloudServer;
import com.privaria.testing.StandInCloud;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowBuild;

/** On an OPPO phone (set before the app starts), anna logged in: the push token reaches the cloud with a login's user information. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class MainActivityOppoPushTest {
    /**
     * Order 0 runs before the cloud rule, and the application is loaded lazily, so the
     * manufacturer is already set when the application is created.
     */
    @Rule(order = 0)
    public ExternalResource oppoPhone = new ExternalResource() {
        @Override
        protected void before() {
            ShadowBuild.setManufacturer("OPPO");
        }
    };
    @Rule(order = 1)
    public StandInCloud cloud = new StandInCloud();

    /** OPPO's answer comes after the first login; the token goes with the next one, after the connection drops. */
    @Test
    public void oppoPushTokenReachesTheCloudAccount() throws Exception {
        cloud.saveAccount("anna@home.example", "anna-secret");
        MainActivity activity = cloud.startApp();
        CloudServer.Account anna = cloud.server.getAccount("EM:anna@home.example");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Both conditions are needed: a stored token with the expected prefix, and a connected
        // client on the account, which shows the first login is done.
        StandInCloud.waitFor("the OPPO token and the login", 20,
                () -> prefs.getString("pushtoken", "").startsWith("O:") && anna.client != null);

        // Dropping the server's clients makes the app connect and log in again, and that new login
        // is what carries the token.
        cloud.server.dropClients();
        // Compares with the current stored value, so it also holds if the token changed in the
        // meantime.
        StandInCloud.waitFor("the push token on the server", 20,
                () -> anna.pushtoken.equals(prefs.getString("pushtoken", "")));
    }
}
