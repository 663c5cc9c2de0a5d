/*
 * Checks that a saved account signs in on start with no input. The camera tab's list must then
 * fill with the account's three devices, among them BC20240000000001.
 */
package com.privaria.cloud;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.pelvevan.veyes.MainActivity;
import com.pelvevan.veyes.R;
import com.privaria.testing.StandInCloud;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CloudLoginTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    @Test
    public void savedAccountLogsInByItselfAndTheCameraTabListsItsDevices() throws Exception {
        cloud.saveAccount("anna@home.example", "anna-secret");
        MainActivity activity = cloud.startApp();
        final ListView list = (ListView) activity.findViewById(R.id.lv_camera_device_list);

        // Checking the adapter for null first keeps the wait from throwing before the list is set
        // up.
        StandInCloud.waitFor("the device list", 20,
                () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are read from the adapter, not from laid-out rows, so every device counts
            // whether or not it is visible.
            ids.add(((CloudDeviceInfo) list.getAdapter().getItem(i)).getDeviceid());
        }
        assertEquals(3, ids.size());
        assertEquals(true, ids.contains("BC20240000000001"));
    }
}
