package com.privaria.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.pelvevan.veyes.MainActivity;
import com.pelvevan.veyes.R;
import com.privaria.cloud.CloudConfig;
import com.privaria.stand.server.LiveDevices;
import com.privaria.testing.StandInCloud;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DoorRingActivityTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    private static final String DOORBELL = "DB20240000000002";

    /** The doorbell rings while the app is logged in; returns the ring screen the app opens. */
    private ActivityController<DoorRingActivity> ring() throws Exception {
        cloud.saveAccount("anna@home.example", "anna-secret");
        MainActivity main = cloud.startApp();
        View list = main.findViewById(R.id.lv_camera_device_list);
        // The ring comes only after the device list shows, so the account and its devices are
        // loaded.
        StandInCloud.waitFor("the device list", 20, () -> list.getVisibility() == View.VISIBLE);
        LiveDevices.of(cloud.server).ring(DOORBELL);
        // The app starts the ring screen itself; the recorded intent is used to build it.
        Intent intent = StandInCloud.waitForStarted(DoorRingActivity.class, 10);
        return Robolectric.buildActivity(DoorRingActivity.class, intent).setup();
    }

    @Test
    public void aRingAnsweredOpensTheDoorbellsLiveView() throws Exception {
        ActivityController<DoorRingActivity> ring = ring();
        // The state object is read live, so the answer shows up once the server records it.
        LiveDevices.State doorbell = LiveDevices.of(cloud.server).state(DOORBELL);

        ring.get().findViewById(R.id.pick_up).performClick();
        Intent preview = StandInCloud.waitForStarted(PreviewActivity.class, 10);
        // The preview is started with the doorbell flag set.
        assertTrue(preview.getBooleanExtra("doorbell", false));
        ring.pause().stop().destroy();
        // 1 is recorded once the ring is picked up.
        StandInCloud.waitFor("the answer", 10, () -> doorbell.answer == 1);
    }

    @Test
    public void aRingLeftAloneTimesOutAndIsDeclined() throws Exception {
        ActivityController<DoorRingActivity> ring = ring();
        LiveDevices.State doorbell = LiveDevices.of(cloud.server).state(DOORBELL);

        // Moves the main looper's clock 31 seconds with no real waiting, past the ring screen's
        // timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(ring.get().isFinishing());
        ring.pause().stop().destroy();
        // A timeout is recorded as answer 0, the same as a decline.
        StandInCloud.waitFor("the answer", 10, () -> doorbell.answer == 0);
        assertEquals(0, doorbell.answer);
    }

    /** The doorbell leaves the account while ringing: the ring screen closes and declines without it. */
    @Test
    public void aRingOfADoorbellRemovedMeanwhileCloses() throws Exception {
        ActivityController<DoorRingActivity> ring = ring();

        // Removing the device and then sending the bond list tells the app the account no longer
        // has it.
        cloud.server.removeDevice(DOORBELL);
        cloud.server.sendBondList(cloud.server.getAccount("EM:anna@home.example"));
        // Waits for two things: the screen closing and the phone's device store dropping the
        // doorbell.
        StandInCloud.waitFor("the ring screen to close", 10, () -> ring.get().isFinishing()
                && CloudConfig.getCloudStorage().getDeviceInfo(DOORBELL) == null);
        ring.pause().stop().destroy();
    }
}
