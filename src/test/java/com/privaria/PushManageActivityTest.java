package com.privaria;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.pelvevan.veyes.MainActivity;
import com.pelvevan.veyes.R;
import com.privaria.stand.server.CloudServer;
import com.privaria.testing.StandInCloud;
import com.privaria.widget.TabControlView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

/**
 * A Xiaomi phone with Google Play services and a Firebase token, and no SIM (set before the app
 * starts): both channels give a token, and the one chosen in push management is uploaded.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class PushManageActivityTest {
    @Rule(order = 0)
    public ExternalResource xiaomiPhoneWithPlayServices = new ExternalResource() {
        @Override
        protected void before() {
            // Set while no application exists yet: with lazy loading the application is only
            // created when first asked for, so its start-up reads these values.
            ShadowBuild.setManufacturer("Xiaomi");
            GooglePlayServicesUtil.setAvailableForTest(true);
            FirebaseInstanceId.setTokenForTest("fcm-token-1");
        }

        @Override
        protected void after() {
            // Undone after the test so later tests in the same JVM see neither Play services nor a
            // Firebase token.
            GooglePlayServicesUtil.setAvailableForTest(false);
            FirebaseInstanceId.setTokenForTest(null);
        }
    };
    @Rule(order = 1)
    public StandInCloud cloud = new StandInCloud();

    /** Without the choice the Firebase token ("A:") would be uploaded. */
    @Test
    public void chosenXiaomiPushIsTheTokenUploadedAtTheNextStart() throws Exception {
        // Stored login, so the main screen later logs in without any typing.
        cloud.saveAccount("anna@home.example", "anna-secret");
        Application phone = RuntimeEnvironment.getApplication();
        // Reported before any screen is built, so both screens run with the SIM absent.
        shadowOf((TelephonyManager) phone.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        ActivityController<PushManageActivity> choice = Robolectric.buildActivity(PushManageActivity.class).setup();
        // The choice is made and its screen torn down before the main screen starts, so that start
        // reads the stored choice.
        choice.get().findViewById(R.id.push_type_xiaomi).performClick();
        choice.pause().stop().destroy();

        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            CloudServer.Account anna = cloud.server.getAccount("EM:anna@home.example");
            // The upload finishes some time after setup() returns, so the test polls for a
            // non-empty token on the server account.
            StandInCloud.waitFor("the push token on the server", 20, () -> !anna.pushtoken.isEmpty());
            assertEquals("M:", anna.pushtoken.substring(0, 2));
            // The token kept on the phone must equal the uploaded one, prefix included.
            assertEquals(anna.pushtoken, PreferenceManager.getDefaultSharedPreferences(app.get()).getString("pushtoken", ""));

            // Pause and resume, tap tab 3, then idle the main looper so the tab's views are filled
            // before the label is read.
            app.pause().resume();
            ((TabControlView) app.get().findViewById(R.id.main_navigation_bar)).getTabButton(3).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(app.get().getString(R.string.xm_push_type),
                    ((TextView) app.get().findViewById(R.id.push_type)).getText().toString());
        } finally {
            // Torn down even when an assertion fails, so this activity does not outlive the test.
            app.pause().stop().destroy();
        }
    }
}
