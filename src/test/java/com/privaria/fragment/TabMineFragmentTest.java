/*
 * Drives the app's mine tab end to end against the StandInCloud rule's server. It covers logout, a
 * login from another phone, account cancellation and the debug server row. Each test saves anna's
 * credentials, starts the app and polls until the server holds her connection and token. Only then
 * does it switch to the mine tab and act. Assertions read the server side through anna() and the
 * client side through CloudConfig and CloudUtil, so a test passes only when both sides agree.
 */
package com.privaria.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevan.veyes.MainActivity;
import com.pelvevan.veyes.R;
import com.privaria.LoginEmailActivity;
import com.privaria.cloud.CloudConfig;
import com.privaria.cloud.CloudUtil;
import com.privaria.stand.server.CloudServer;
import com.privaria.testing.StandInCloud;
import com.privaria.utils.ChannelConfig;
import com.privaria.widget.TabControlView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TabMineFragmentTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    @Test
    public void logoutButtonEndsTheSessionAndShowsAgainAfterTheNextLogin() throws Exception {
        cloud.saveAccount("anna@home.example", "anna-secret");
        // MainActivity is built directly rather than through startApp, so this test owns the
        // controller and must destroy it in the finally block.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            MainActivity main = app.get();
            // Login is complete once the server account has a live client and a non-empty token;
            // the tab is switched only after that.
            StandInCloud.waitFor("the login", 20, () -> anna().client != null && !anna().token.isEmpty());
            showMineTab(main);
            View logout = main.findViewById(R.id.btn_mine_logout);
            logout.performClick();

            // Logout finishes asynchronously, so the test polls until the current user's unionid
            // is empty before it checks the server token, the STCP connection and the button.
            StandInCloud.waitFor("the user to be cleared", 20, () -> CloudConfig.curUser().unionid.isEmpty());
            assertEquals("", anna().token);
            assertFalse(CloudUtil.getInstance().getSTCPConn().isConnected());
            assertEquals(View.GONE, logout.getVisibility());

            main.findViewById(R.id.view_login_and_register).performClick();
            // The login row only records an intent; it is replayed into a separately built
            // LoginEmailActivity, because Robolectric does not start activities itself.
            Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
            // Main is paused and stopped while the login screen is in front, then restarted and
            // resumed, so the button is checked after the resume that follows a login.
            app.pause().stop();
            ActivityController<LoginEmailActivity> login =
                    Robolectric.buildActivity(LoginEmailActivity.class, intent).setup();
            ((EditText) login.get().findViewById(R.id.login_email_address)).setText("anna@home.example");
            ((EditText) login.get().findViewById(R.id.login_email_password)).setText("anna-secret");
            login.get().findViewById(R.id.login_email_submit).performClick();
            StandInCloud.waitFor("the login screen to close", 20, () -> login.get().isFinishing());
            login.pause().stop().destroy();
            app.restart().resume();
            assertEquals(View.VISIBLE, logout.getVisibility());
        } finally {
            // After a failed assertion, pause or stop may throw; that RuntimeException is
            // swallowed so it does not hide the original failure.
            try {
                app.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // left stopped by a failure
            }
        }
    }

    @Test
    public void aLoginElsewhereLogsThisPhoneOutWithAnAlert() throws Exception {
        MainActivity main = loggedInOnTheMineTab();
        // A second raw connection to the server acts as another phone logging in as anna.
        try (Socket elsewhere = new Socket(InetAddress.getLoopbackAddress(), cloud.server.getPort())) {
            byte[] login = ("login:1{\"user\":{\"uuid\":\"EM:anna@home.example\",\"passwd\":\""
                    + CloudServer.md5("anna-secret") + "\",\"pushtoken\":\"\"}}").getBytes(StandardCharsets.UTF_8);
            DataOutputStream out = new DataOutputStream(elsewhere.getOutputStream());
            // The frame is a four-byte big-endian length from writeInt followed by the UTF-8
            // bytes; the password is sent as its hash from CloudServer.md5.
            out.writeInt(login.length);
            out.write(login);
            out.flush();

            StandInCloud.waitFor("the alert", 20, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(alert.isShowing());
            assertEquals(main.getString(R.string.msg_duplicate_login),
                    ((TextView) alert.findViewById(R.id.alert_content_text)).getText().toString());
            assertEquals("", CloudConfig.curUser().unionid);
            assertFalse(CloudUtil.getInstance().getSTCPConn().isConnected());
        }
    }

    @Test
    public void theAccountRowCancelsTheAccountOnTheServerAndLogsOut() throws Exception {
        MainActivity main = loggedInOnTheMineTab();
        // The account is kept before cancelling because anna() returns null once the server
        // deletes it, and devicesOf still needs the record.
        CloudServer.Account anna = anna();
        cancelFromTheAccountRow(main);

        // The toast marks the point where the cancel reply has been handled; the server and client
        // checks come after it.
        StandInCloud.waitWhileTimePasses("the toast", 20, () -> main.getString(R.string.mine_account_cancelled).equals(toastText()));
        assertNull(anna());
        assertEquals(0, cloud.server.devicesOf(anna).size());
        assertEquals("", CloudConfig.curUser().unionid);
        assertEquals(View.GONE, main.findViewById(R.id.btn_mine_logout).getVisibility());
    }

    @Test
    public void aRefusedCancelKeepsTheAccountAndSaysItFailed() throws Exception {
        MainActivity main = loggedInOnTheMineTab();
        // The client record is changed while holding the server's monitor; with no account on this
        // connection the cancel is refused, and the toast must carry that 507.
        synchronized (cloud.server) {
            anna().client.account = null; // the server has no session on this connection: 507
        }
        cancelFromTheAccountRow(main);

        StandInCloud.waitWhileTimePasses("the toast", 20,
                () -> main.getString(R.string.register_confirm_failed, 507).equals(toastText()));
        assertNotNull(anna());
        assertEquals("EM:anna@home.example", CloudConfig.curUser().unionid);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_mine_logout).getVisibility());
    }

    private static void cancelFromTheAccountRow(MainActivity main) {
        main.findViewById(R.id.layout_mine_account).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(R.id.alert_custom_panel)).getChildAt(0)).setText("moving away");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        // Returns null while no toast has been shown, so the polling lambdas compare the expected
        // string with equals and do not fail on a missing toast.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /** The server's login flags turn debug on; the mine tab shows the server row when the app opens next. */
    @Test
    public void debugServerEntrySavesTheAddressAndRestartsTheApp() throws Exception {
        // anna() is dereferenced before saveAccount, so her server account already exists; her
        // flags are set before any login reads them.
        anna().flags = 1;
        cloud.saveAccount("anna@home.example", "anna-secret");
        // The first start only logs in and sets debugOn; the second start builds a main activity
        // whose mine tab shows the server row.
        cloud.startApp();
        StandInCloud.waitFor("debug on", 20, () -> ChannelConfig.debugOn);
        MainActivity main = cloud.startApp();
        showMineTab(main);

        main.findViewById(R.id.layout_server).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.server_url)).setText("127.0.0.1:9200");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs work posted to the main looper by the positive button before the saved preference,
        // the killed process and the alarm are checked.
        ShadowLooper.idleMainLooper();

        Context app = RuntimeEnvironment.getApplication();
        assertEquals("127.0.0.1:9200", PreferenceManager.getDefaultSharedPreferences(app).getString("stcp_url", null));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The restart is an alarm whose PendingIntent holds an intent for MainActivity; the two
        // shadows unwrap it down to that intent's component.
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(Shadows.shadowOf(alarms)
                .getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
    }

    private MainActivity loggedInOnTheMineTab() throws Exception {
        cloud.saveAccount("anna@home.example", "anna-secret");
        MainActivity main = cloud.startApp();
        StandInCloud.waitFor("the login", 20, () -> anna().client != null && !anna().token.isEmpty());
        showMineTab(main);
        return main;
    }

    private static void showMineTab(MainActivity main) {
        ((TabControlView) main.findViewById(R.id.main_navigation_bar)).getTabButton(3).performClick();
        ShadowLooper.idleMainLooper();
    }

    private CloudServer.Account anna() {
        // Returns null once the server has removed the account.
        return cloud.server.getAccount("EM:anna@home.example");
    }
}
