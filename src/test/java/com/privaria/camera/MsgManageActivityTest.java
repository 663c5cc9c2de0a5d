package com.privaria.camera;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.pelvevan.veyes.MainActivity;
import com.pelvevan.veyes.R;
import com.privaria.cloud.CloudConfig;
import com.privaria.stand.server.CloudServer;
import com.privaria.testing.StandInCloud;
import com.privaria.widget.TabControlView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MsgManageActivityTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    @Test
    public void clearingOlderThanSevenDaysKeepsTheNewerMessages() throws Exception {
        // In seconds, as the message times here are given.
        long now = System.currentTimeMillis() / 1000;
        // Message 10 is 864000 s old, past the seven-day cut of 604800 s; message 11 is 86400 s
        // old and stays.
        cloud.addMessage("BC20240000000001", 10, now - 10 * 86400, "event_pir", "", "");
        cloud.addMessage("BC20240000000001", 11, now - 86400, "event_pir", "", "");
        cloud.saveAccount("anna@home.example", "anna-secret");
        MainActivity main = cloud.startApp();
        // Waits until the phone's message store holds 6 messages.
        StandInCloud.waitFor("the pushed messages", 20, () -> CloudConfig.getMsgStorage().getTotalCount() == 6);
        ((TabControlView) main.findViewById(R.id.main_navigation_bar)).getTabButton(3).performClick();
        main.findViewById(R.id.layout_mine_msg_manage).performClick();
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        ActivityController<MsgManageActivity> controller = Robolectric.buildActivity(MsgManageActivity.class, intent).setup();
        MsgManageActivity manage = controller.get();
        TextView total = (TextView) manage.findViewById(R.id.layout_total_msg_detail);
        assertEquals("6", total.getText().toString());

        manage.findViewById(R.id.layout_clear_7).performClick();
        // Clearing asks for confirmation; the positive button accepts it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // the count is shown again a second after the files are cleared
        StandInCloud.waitWhileTimePasses("the new count", 20, () -> total.getText().toString().equals("1"));
        assertEquals(1, CloudConfig.getMsgStorage().getTotalCount());
        // The server drops messages apart from the phone, so the test waits for it too.
        StandInCloud.waitFor("the server to drop the older ones", 20, () -> messageIds().size() == 1);
        // Only id 11, the message one day old, is left on the server.
        assertEquals(Arrays.asList(11L), messageIds());
        controller.pause().stop().destroy();
    }

    private CloudServer.Account anna() {
        return cloud.server.getAccount("EM:anna@home.example");
    }

    private List<Long> messageIds() throws Exception {
        List<Long> ids = new ArrayList<>();
        // Reads the device messages while holding the server's lock, so server work cannot change
        // them during the loop.
        synchronized (cloud.server) {
            for (CloudServer.Device device : cloud.server.devicesOf(anna())) {
                for (JSONObject message : device.messages) {
                    ids.add(message.getLong("msgidx"));
                }
            }
        }
        return ids;
    }
}
