package com.privaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelvevan.veyes.MainActivity;
import com.pelvevan.veyes.R;
import com.privaria.cloud.CloudConfig;
import com.privaria.cloud.CloudEvent;
import com.privaria.cloud.CloudUtil;
import com.privaria.stand.server.CloudServer;
import com.privaria.testing.StandInCloud;
import com.privaria.widget.TabControlView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ServerManageActivityTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    /**
     * Written on the main thread by onCloudEvent and read by the polling wait; a copy-on-write
     * list lets reads overlap writes without a lock.
     */
    private final List<Integer> networkErrors = new CopyOnWriteArrayList<Integer>();

    /**
     * Receives events only while this test object is registered on the default bus, between
     * register and unregister below.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCloudEvent(CloudEvent event) {
        // Only events of type 5 are kept, and only their result is recorded.
        if (event.getType() == 5) {
            networkErrors.add(event.getResult());
        }
    }

    @Test
    public void choosingChinaLogsOutAndResetsTheServerAddress() throws Exception {
        // A live account object, so its client and token fields follow the server's view as it
        // changes.
        final CloudServer.Account anna = cloud.server.getAccount("EM:anna@home.example");
        cloud.saveAccount("anna@home.example", "anna-secret");
        MainActivity main = cloud.startApp();
        // Logged in means the server holds a client and a non-empty token for the account.
        StandInCloud.waitFor("the login", 20, () -> anna.client != null && !anna.token.isEmpty());
        ((TabControlView) main.findViewById(R.id.main_navigation_bar)).getTabButton(3).performClick();
        main.findViewById(R.id.layout_mine_server_manage).performClick();
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        ActivityController<ServerManageActivity> controller =
                Robolectric.buildActivity(ServerManageActivity.class, intent).setup();
        ServerManageActivity screen = controller.get();

        screen.findViewById(R.id.server_layout_china).performClick();
        screen.findViewById(R.id.server_manage_back).performClick();
        // Leaving after changing the choice asks for confirmation; the positive button accepts it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted to the main looper so the logout and the save are done before the
        // checks.
        ShadowLooper.idleMainLooper();

        assertTrue(screen.isFinishing());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
        // 1 is the stored value after the China row is picked; 0 is what a missing key reads as.
        assertEquals(1, prefs.getInt("server_choice", 0));
        assertFalse(prefs.contains("stcp_url"));
        assertEquals("sz.iot-home.example", CloudConfig.inst().getCloudServerAddr());
        assertEquals("", CloudConfig.curUser().unionid);
        assertFalse(CloudUtil.getInstance().getSTCPConn().isConnected());
        // The server ends the session apart from the app's own logout, so the test waits for it.
        StandInCloud.waitFor("the server to end the session", 10, () -> anna.token.isEmpty());
        controller.pause().stop().destroy();

        // the camera tab starts the connection again when the main window shows: the stand-in
        // is no longer among the addresses
        EventBus.getDefault().register(this);
        CloudUtil.getInstance().startConn();
        // The wait looks for a result of 5, which this test takes to mean no server can be
        // reached.
        StandInCloud.waitFor("no server to reach", 10, () -> networkErrors.contains(5));
        // Unregistered before the test ends, since the subscriber is the test object itself.
        EventBus.getDefault().unregister(this);
    }
}
