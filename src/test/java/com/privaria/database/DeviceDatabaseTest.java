/*
 * Round-trips a CloudDeviceInfo through a DeviceDatabase opened under one account key: the list is
 * saved, the row is updated by device id, and both are read back.
 */
package com.privaria.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.privaria.cloud.CloudDeviceInfo;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceDatabaseTest {

    @Test
    public void savedDevicesAreReadBackAndUpdated() {
        DeviceDatabase database = new DeviceDatabase(RuntimeEnvironment.getApplication(), "EM:someone@example.com");
        CloudDeviceInfo device = new CloudDeviceInfo();
        device.deviceid = "dev1";
        device.devicename = "Door";
        device.status = 1;

        database.saveDevices(new ArrayList<CloudDeviceInfo>(Arrays.asList(device)));
        device.battery = 80;
        // The same object is passed with only battery changed; the size check below shows the
        // update replaced the dev1 row rather than adding a second one.
        database.updateDevice("dev1", device);

        assertEquals(1, database.getDevices().size());
        CloudDeviceInfo stored = database.getDeviceInfo("dev1");
        assertEquals("Door", stored.devicename);
        assertEquals(80, stored.battery);
        // An id that was never saved reads back as null, not as an empty device.
        assertNull(database.getDeviceInfo("dev2"));
    }
}
