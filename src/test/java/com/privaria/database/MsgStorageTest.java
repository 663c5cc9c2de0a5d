/*
 * Exercises MsgStorage against the Robolectric application's database: insert, flag update, reads
 * by day and by device, the per-day index and deletion by message index, plus picking the latest
 * message per device.
 */
package com.privaria.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.privaria.cloud.CloudMsgInfo.MsgContent;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MsgStorageTest {

    @Test
    public void storedMessageIsReadBackByDayMarkedAndDeleted() {
        MsgStorage storage = new MsgStorage(RuntimeEnvironment.getApplication(), "EM:someone@example.com");
        MsgContent msg = new MsgContent();
        msg.msgidx = 7;
        msg.deviceid = "dev1";
        msg.type = "event_pir";
        msg.time = 1700000000; // 2023-11-14 22:13:20 UTC

        storage.insertMsg(msg);
        // The flag is written after the insert, so the read below also shows updateFlag found the
        // stored row from the message.
        storage.updateFlag(msg, 1);

        // 1699920000 is a multiple of 86400, the UTC midnight 80000 seconds before the message
        // time of 1700000000, so the message falls inside this day.
        List<MsgContent> day = storage.getDayMessages("dev1", 1699920000L);
        assertEquals(1, day.size());
        assertEquals(7, day.get(0).msgidx);
        assertEquals(1, day.get(0).flag);
        assertEquals(1, storage.getTotalCount());
        assertEquals(Arrays.asList("2023-11-14"), storage.getMsgDays("dev1"));

        // Deletion is keyed by msgidx, here 7; the total count dropping to 0 shows the row is
        // gone.
        assertTrue(storage.deleteMsgs("dev1", false, new long[] {7}));
        assertEquals(0, storage.getTotalCount());
    }

    /** A low battery event is the device's last one, whatever another device reported after it. */
    @Test
    public void aDevicesLastBatteryEventIsFoundAfterOtherDevicesMessages() {
        MsgStorage storage = new MsgStorage(RuntimeEnvironment.getApplication(), "EM:someone@example.com");
        MsgContent battery = new MsgContent();
        battery.msgidx = 8;
        battery.deviceid = "dev1";
        battery.type = "event_battery";
        battery.time = 1700000000;
        MsgContent motion = new MsgContent();
        motion.msgidx = 9;
        motion.deviceid = "dev2";
        motion.type = "event_pir";
        motion.time = 1700000100;

        storage.insertMsg(battery);
        storage.insertMsg(motion);

        // dev2's message is 100 seconds newer, so a lookup that ignored the device id would return
        // 9 instead of 8.
        assertEquals(8, storage.getLatestMsg("dev1").msgidx);
    }
}
