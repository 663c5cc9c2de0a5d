/*
 * Drives the owner's guest-management screen. A guest is put on a device on the server before the
 * app starts, and the saved owner account logs in. The first camera row's manage button then opens
 * the screen. Removing the listed guest must reach the guest's own connection as a bond message
 * and must empty the list.
 */
package com.privaria.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.pelvevan.veyes.MainActivity;
import com.pelvevan.veyes.R;
import com.privaria.testing.StandInCloud;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareManageActivityTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    @Test
    public void ownerListsTheDevicesGuestAndRemovesIt() throws Exception {
        // The guest entry carries an EM: prefix on the server, while the row checked below shows
        // the bare address.
        cloud.server.device("BC20240000000001").guests.add("EM:ben@home.example");
        StandInCloud.Peer guest = cloud.peer("ben@home.example", "ben-secret");
        cloud.saveAccount("anna@home.example", "anna-secret");
        MainActivity main = cloud.startApp();
        final ListView devices = (ListView) main.findViewById(R.id.lv_camera_device_list);
        // Waiting for a child view as well as three adapter items makes sure row 0 exists before
        // it is clicked.
        StandInCloud.waitFor("the device list", 20,
                () -> devices.getAdapter() != null && devices.getAdapter().getCount() == 3 && devices.getChildCount() > 0);

        devices.getChildAt(0).findViewById(R.id.camera_manage_btn).performClick();
        ShareManageActivity manage = cloud.start(ShareManageActivity.class, shadowOf(main).getNextStartedActivity());
        final ListView friends = (ListView) manage.findViewById(R.id.share_manage_list);
        StandInCloud.waitFor("the guest", 20, () -> friends.getChildCount() == 1);
        assertEquals("ben@home.example",
                ((TextView) friends.getChildAt(0).findViewById(R.id.textview_share_flag)).getText().toString());

        friends.getChildAt(0).findViewById(R.id.btn_share_remove).performClick();
        // next blocks for the guest peer's next message of kind bond. A bondtype of -1 together
        // with the first row's device id is what the removal is expected to send.
        JSONObject removed = guest.next("bond");
        assertEquals(-1, removed.getInt("bondtype"));
        assertEquals("BC20240000000001", removed.getString("deviceid"));
        StandInCloud.waitFor("the guest's removal", 20, () -> friends.getAdapter().getCount() == 0);
    }
}
