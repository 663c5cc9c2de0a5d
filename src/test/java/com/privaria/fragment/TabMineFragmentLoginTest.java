/*
 * Signs in through the mine tab's two third-party buttons. Each tap starts a sign-in screen for a
 * result, and the test answers it with a result intent built from that request. It then polls the
 * cloud rule's server until an account with the current user's unionid has a connected client. The
 * unionid's prefix shows which sign-in produced the account.
 */
package com.privaria.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.pelvevan.veyes.MainActivity;
import com.pelvevan.veyes.R;
import com.privaria.cloud.CloudConfig;
import com.privaria.stand.server.CloudServer;
import com.privaria.testing.StandInCloud;
import com.privaria.widget.TabControlView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The mine tab's Facebook and LINE buttons; the test answers for each sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class TabMineFragmentLoginTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    @Test
    public void facebookSignInLogsInTheFacebookAccount() throws Exception {
        // The app is started and connected to the cloud before any button is tapped.
        MainActivity activity = cloud.startAppAndWaitForConnection();
        ShadowActivity.IntentForResult signIn = tap(activity, R.id.login_fb);
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, LoginManager.makeLoginResultIntent(signIn.intent));

        waitForLogin(activity, "FB:");
    }

    @Test
    public void lineSignInLogsInTheLineAccount() throws Exception {
        MainActivity activity = cloud.startAppAndWaitForConnection();
        ShadowActivity.IntentForResult signIn = tap(activity, R.id.login_line);
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, LineLoginApi.makeLoginResultIntent(signIn.intent));

        waitForLogin(activity, "LI:");
    }

    /** Opens the mine tab, taps the login button and returns the sign-in screen it started. */
    private static ShadowActivity.IntentForResult tap(MainActivity activity, int button) {
        ((TabControlView) activity.findViewById(R.id.main_navigation_bar)).getTabButton(3).performClick();
        // Tab 3 is the mine tab, which holds both sign-in buttons.
        activity.findViewById(button).performClick();
        // This returns the next activity started for a result, so the sign-in screen must be the
        // first one started after the tap.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Until the server has the user's account logged in; the mine tab then shows the user's name. */
    private void waitForLogin(MainActivity activity, String prefix) throws Exception {
        StandInCloud.waitFor(prefix + " account logged in", 20, () -> {
            // A non-null client marks the account as logged in on the server, not merely known to
            // it.
            CloudServer.Account account = cloud.server.getAccount(CloudConfig.curUser().unionid);
            return account != null && account.client != null;
        });
        // The first three characters of the unionid are the sign-in prefix, such as FB:.
        assertEquals(prefix, CloudConfig.curUser().unionid.substring(0, 3));
        assertEquals(CloudConfig.curUser().nickname,
                ((TextView) activity.findViewById(R.id.txtview_user_name)).getText().toString());
    }
}
