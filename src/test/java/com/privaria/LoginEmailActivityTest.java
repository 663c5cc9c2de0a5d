/*
 * Starts the app with no account and opens the e-mail login from the camera tab's "+" button. It
 * submits e-mail and password pairs and checks the outcome through toasts, the current user and
 * the connection state. A low-priority EventBus subscriber records the type of every CloudEvent
 * after the screens have handled it, and tests wait on these types. Registration comes before
 * startApp and unregistration after the login screen is destroyed, so no event is missed and this
 * instance is not left on the default bus.
 */
package com.privaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevan.veyes.MainActivity;
import com.pelvevan.veyes.R;
import com.privaria.cloud.CloudConfig;
import com.privaria.cloud.CloudEvent;
import com.privaria.cloud.CloudUtil;
import com.privaria.testing.StandInCloud;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** The app opened with no account; the camera tab's "+" opens the e-mail login. */
@RunWith(RobolectricTestRunner.class)
public class LoginEmailActivityTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    /**
     * Events are added from the bus while the polled checks read the list, so a copy-on-write list
     * is used.
     */
    private final List<Integer> events = new CopyOnWriteArrayList<Integer>();
    private MainActivity main;
    private ActivityController<LoginEmailActivity> login;

    /** After the screens' own subscribers (priority), so an event seen here is one they have had. */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = -1)
    public void onCloudEvent(CloudEvent event) {
        events.add(event.getType());
    }

    @Before
    public void openTheLoginScreen() throws Exception {
        EventBus.getDefault().register(this);
        main = cloud.startApp();
        // with no account the app connects and stops again at once
        StandInCloud.waitFor("the first connection to stop", 20,
                () -> events.contains(2) && !CloudUtil.getInstance().getSTCPConn().isConnected());
        // Opens the login only after the first connection has stopped, so a later connection can
        // only come from the login.
        main.findViewById(R.id.ibtn_camera_add_device).performClick();
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(LoginEmailActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the intent MainActivity produced, so the screen gets the same extras it would
        // get in the app.
        login = Robolectric.buildActivity(LoginEmailActivity.class, intent).setup();
    }

    @After
    public void closeTheLoginScreen() {
        // Destroys the screen before unregistering, so its own subscribers are gone too.
        login.pause().stop().destroy();
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void rightPasswordLogsInAndTheMainWindowListsTheDevices() throws Exception {
        submit("anna@home.example", "anna-secret");
        StandInCloud.waitFor("the login screen to close", 20, () -> login.get().isFinishing());
        final ListView list = (ListView) main.findViewById(R.id.lv_camera_device_list);
        StandInCloud.waitFor("the device list", 20,
                () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // The logged-in user's id is the e-mail prefixed with "EM:".
        assertEquals("EM:anna@home.example", CloudConfig.curUser().unionid);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        submit("anna@home.example", "not-her-secret");
        // Event type 30 is what the wrong password produces; the unknown e-mail below produces 29.
        StandInCloud.waitFor("the refusal", 20, () -> events.contains(30));
        assertEquals(main.getString(R.string.password_is_wrong), toastText());
        assertLoggedOut();
    }

    @Test
    public void unknownEmailIsRefused() throws Exception {
        submit("nobody@home.example", "anna-secret");
        StandInCloud.waitFor("the refusal", 20, () -> events.contains(29));
        assertEquals(main.getString(R.string.email_not_exist), toastText());
        assertLoggedOut();
    }

    @Test
    public void emptyPasswordIsRefusedOnTheScreen() {
        submit("anna@home.example", "");
        // No event is awaited, because the empty password is refused before anything is sent. The
        // toast helper's 2-second idle is enough.
        assertEquals(main.getString(R.string.password_is_null), toastText());
        assertLoggedOut();
    }

    private void submit(String email, String password) {
        ((EditText) login.get().findViewById(R.id.login_email_address)).setText(email);
        ((EditText) login.get().findViewById(R.id.login_email_password)).setText(password);
        login.get().findViewById(R.id.login_email_submit).performClick();
    }

    private void assertLoggedOut() {
        // All three hold after a refusal: the screen stays open for another try, no user is set,
        // and the connection stays down.
        assertFalse(login.get().isFinishing());
        assertEquals("", CloudConfig.curUser().unionid);
        assertFalse(CloudUtil.getInstance().getSTCPConn().isConnected());
    }

    /** The app's toasts show their text in their own view, up to 1.2 s late. */
    private static String toastText() {
        // 2 seconds covers the 1.2-second delay, so the latest toast is the one the action caused.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The text is read from the toast's custom view by its toast_text id, not from
        // ShadowToast's text.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }
}
