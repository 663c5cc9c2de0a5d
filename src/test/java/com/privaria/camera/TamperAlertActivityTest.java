/*
 * Checks that a tamper alarm raised on a live camera opens the alert screen. Its cancel button
 * must both close the screen and clear the alarm flag on the device side.
 */
package com.privaria.camera;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.pelvevan.veyes.MainActivity;
import com.pelvevan.veyes.R;
import com.privaria.stand.server.LiveDevices;
import com.privaria.testing.StandInCloud;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TamperAlertActivityTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    private static final String CAMERA = "BC20240000000001";

    @Test
    public void aTamperAlarmIsCancelledOnTheDevice() throws Exception {
        cloud.saveAccount("anna@home.example", "anna-secret");
        MainActivity main = cloud.startApp();
        View list = main.findViewById(R.id.lv_camera_device_list);
        StandInCloud.waitFor("the device list", 20, () -> list.getVisibility() == View.VISIBLE);
        // The device state is fetched before tamper is called, so the final wait can watch its
        // tamperAlarm flag turn false.
        LiveDevices.State camera = LiveDevices.of(cloud.server).state(CAMERA);
        LiveDevices.of(cloud.server).tamper(CAMERA);

        // The app starts the alert itself, not the test. The test therefore waits for its intent
        // and then builds the activity from it.
        Intent intent = StandInCloud.waitForStarted(TamperAlertActivity.class, 10);
        TamperAlertActivity alert = Robolectric.buildActivity(TamperAlertActivity.class, intent).setup().get();
        alert.findViewById(R.id.tamper_cancel).performClick();
        assertTrue(alert.isFinishing());
        StandInCloud.waitFor("the alarm to stop", 10, () -> !camera.tamperAlarm);
    }
}
