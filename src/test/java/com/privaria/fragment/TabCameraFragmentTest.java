/*
 * Logs an account into the app against the cloud rule's server and inspects the camera tab's
 * device rows as the adapter draws them. logIn stores the list view in a field that row reads, so
 * logIn must run before any row lookup. The second test binds a device the server holds under no
 * account, found through the config-net dialog's online list.
 */
package com.privaria.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvevan.veyes.MainActivity;
import com.pelvevan.veyes.R;
import com.privaria.cloud.CloudDeviceInfo;
import com.privaria.testing.StandInCloud;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TabCameraFragmentTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();
    private ListView list;

    @Test
    public void rowsShowEachDevicesStatusAndBattery() throws Exception {
        // Status 0 is expected to show the offline label and hide the low-battery icon.
        cloud.server.addDevice("EM:ben@home.example", device("BC20240000000021", "batcam").put("status", 0));
        // With status 12, the doorbell's row is expected to show the firmware upgrade bar at the
        // percent value, 40.
        cloud.server.addDevice("EM:ben@home.example", device("DB20240000000022", "doorbell").put("status", 12).put("percent", 40));
        // lastlowbatt is 500 seconds after time, and this row is expected to show the low-battery
        // icon with no offline label.
        cloud.server.addDevice("EM:ben@home.example", device("LK20240000000023", "lock").put("status", 1)
                .put("time", 1735700000).put("lastlowbatt", 1735700500));
        logIn("ben@home.example", "ben-secret", 3);

        View offline = row("BC20240000000021");
        assertEquals(View.VISIBLE, offline.findViewById(R.id.textview_offline_flag).getVisibility());
        assertEquals(list.getContext().getString(R.string.cloud_device_offline),
                ((TextView) offline.findViewById(R.id.textview_offline_flag)).getText().toString());
        assertEquals(View.INVISIBLE, offline.findViewById(R.id.imageview_veyes_lowbatt).getVisibility());
        ProgressBar upgrade = (ProgressBar) row("DB20240000000022").findViewById(R.id.firmware_upgrade_bar);
        assertEquals(View.VISIBLE, upgrade.getVisibility());
        assertEquals(40, upgrade.getProgress());
        View lowBattery = row("LK20240000000023");
        assertEquals(View.GONE, lowBattery.findViewById(R.id.textview_offline_flag).getVisibility());
        assertEquals(View.VISIBLE, lowBattery.findViewById(R.id.imageview_veyes_lowbatt).getVisibility());
        assertEquals(View.VISIBLE, lowBattery.findViewById(R.id.device_cat_img).getVisibility());
    }

    @Test
    public void deviceOnlineButUnboundIsBoundFromTheOnlineList() throws Exception {
        // The empty owner leaves the device unbound; the account that logs in is expected to
        // already have three devices on the server.
        cloud.server.addDevice("", device("AP20240000000030", "apbox").put("status", 1));
        MainActivity main = logIn("anna@home.example", "anna-secret", 3);

        main.findViewById(R.id.ibtn_camera_config_net).performClick();
        final ListView online = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.device_listview);
        StandInCloud.waitFor("the online list", 10, () -> online.getAdapter().getCount() == 1);
        // The dialog shows the short sn built by device(): the first six characters plus the last
        // six, so AP20240000000030 reads as AP2024000030.
        assertEquals("AP2024000030",
                ((TextView) online.getAdapter().getView(0, null, online).findViewById(R.id.sn_tv)).getText().toString());
        online.performItemClick(null, 0, 0);

        // Picking the row should close the dialog, and the camera list should then grow from three
        // rows to four.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        StandInCloud.waitFor("the bound device in the list", 10, () -> list.getAdapter().getCount() == 4);
        assertNotNull(row("AP20240000000030"));
    }

    /**
     * Builds the server's device JSON; sn keeps deviceid's first 6 characters and everything from
     * index 10, dropping the four in between.
     */
    private static JSONObject device(String deviceid, String cat) throws Exception {
        return new JSONObject().put("deviceid", deviceid).put("sn", deviceid.substring(0, 6) + deviceid.substring(10))
                .put("cat", cat).put("fw", 167).put("usertype", 1);
    }

    private MainActivity logIn(String email, String password, final int devices) throws Exception {
        cloud.saveAccount(email, password);
        MainActivity main = cloud.startApp();
        list = (ListView) main.findViewById(R.id.lv_camera_device_list);
        StandInCloud.waitFor("the device list", 20, () -> list.getAdapter() != null && list.getAdapter().getCount() == devices);
        return main;
    }

    /** The camera tab's row for the device, as its adapter draws it. */
    private View row(String deviceid) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((CloudDeviceInfo) list.getAdapter().getItem(i)).getDeviceid().equals(deviceid)) {
                // getView with a null convertView makes a fresh row, so the checks see the
                // adapter's drawing for that device alone; null is returned when no row has the
                // id.
                return list.getAdapter().getView(i, null, list);
            }
        }
        return null;
    }
}
