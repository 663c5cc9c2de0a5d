package com.privaria.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevan.veyes.MainActivity;
import com.pelvevan.veyes.R;
import com.privaria.cloud.CloudDeviceInfo;
import com.privaria.stand.server.CloudServer;
import com.privaria.testing.StandInCloud;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The camera tab's recharge badge opens the plan page; the page itself is on the web. */
@RunWith(RobolectricTestRunner.class)
public class PayActivityTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    /** The server reports the garden camera's cloud plan with no time left (devices.json). */
    @Test
    public void rechargeBadgeOpensThePlanPageForTheUserAndDevice() throws Exception {
        cloud.saveAccount("anna@home.example", "anna-secret");
        MainActivity main = cloud.startApp();
        ListView list = main.findViewById(R.id.lv_camera_device_list);
        // The search loop below has no bound, so it relies on this wait; if the garden id were
        // absent, getItem would be asked past the end of the list.
        StandInCloud.waitFor("the device list", 20, () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        CloudServer.Account anna = cloud.server.getAccount("EM:anna@home.example");

        // The row is found by device id rather than a fixed position, so the adapter's ordering
        // doesn't matter.
        int garden = 0;
        while (!((CloudDeviceInfo) list.getAdapter().getItem(garden)).getDeviceid().equals("BC20240000000001")) {
            garden++;
        }
        // An effectively final copy, so the lambda below may capture it.
        int position = garden;
        // A lambda can't assign a captured local, so this one-slot array carries the last built
        // row out to the click.
        View[] row = new View[1];
        StandInCloud.waitFor("the recharge badge", 20, () -> {
            // A null convertView makes the adapter build a fresh row each poll, so the badge
            // reflects the latest bound state.
            row[0] = list.getAdapter().getView(position, null, list);
            TextView badge = row[0].findViewById(R.id.recharge_remaintime);
            return badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals(main.getString(R.string.go_recharge));
        });
        row[0].findViewById(R.id.view_recharge).performClick();
        // Robolectric records the intent instead of launching it, so PayActivity has to be built
        // by hand below.
        Intent pay = shadowOf(main).getNextStartedActivity();

        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        // setup runs create, start, resume and visible, so any page load made during those steps
        // has happened.
        WebView page = Robolectric.buildActivity(PayActivity.class, pay).setup().get().findViewById(R.id.pay_web);
        // The device name keeps its space unescaped, as in the URL the page was loaded with.
        assertEquals("https://iot-pay.camera.example/page/planlist?userindex=" + anna.id + "&dname=Garden camera&did=BC20240000000001",
                shadowOf(page).getLastLoadedUrl());
    }
}
