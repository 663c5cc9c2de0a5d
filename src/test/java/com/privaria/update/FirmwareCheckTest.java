package com.privaria.update;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.privaria.testing.StandInCloud;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The firmware check the camera tab starts with UpdateManager once the devices' status arrives. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareCheckTest {
    /**
     * A field rule, and JUnit makes a new test instance per test method, so every test gets its
     * own StandInCloud.
     */
    @Rule
    public StandInCloud cloud = new StandInCloud();

    @Test
    public void deviceWithOlderFirmwareIsOfferedTheNewerVersion() throws Exception {
        // The fw value is the device's installed firmware, which the check must find older than
        // the offered 1.6.7.
        cloud.server.addDevice("EM:anna@home.example", new JSONObject("{\"deviceid\":\"BC20240000000009\","
                + "\"sn\":\"BC2024000009\",\"mac\":\"02:00:00:00:00:09\",\"mod\":\"VH820 M02\",\"man\":\"VEyes\","
                + "\"dname\":\"Shed camera\",\"fw\":160,\"status\":1,\"usertype\":1,\"cat\":\"batcam\"}"));
        // The device belongs to this account, so the app must run as anna to see it at all.
        cloud.saveAccount("anna@home.example", "anna-secret");
        cloud.startApp();

        // UpdateManager waits 2 s before the check and 1 s before its dialog: the clock moves on
        StandInCloud.waitFor("the firmware dialog", 30, () -> {
            // Each poll moves the looper clock 100 ms, so the 2 s and 1 s delays pass after about
            // 30 polls.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // getLatestAlertDialog stays null until some dialog has been created, hence the null
            // check before isShowing.
            return dialog != null && dialog.isShowing();
        });
        // The full message is the assertion's failure text, so a failing run shows what the dialog
        // actually said.
        String message = Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.contains("Shed camera") && message.contains("1.6.7"));
    }
}
