/*
 * A JUnit rule that logs anna in and then drives her lock's screens as the system would stack
 * them. before() registers on the EventBus, starts the app and waits for the login. onCloudEvent
 * records the lock's replies so that awaitReply can wait for a given message after a mark. Screens
 * are built from the intents the app starts: open pushes a controller, follow pauses or destroys
 * the top one first, and back destroys the top and resumes the one below. after() destroys
 * whatever is left, top first.
 */
package com.privaria.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevan.veyes.MainActivity;
import com.pelvevan.veyes.R;
import com.privaria.camera.PreviewActivity;
import com.privaria.cloud.CloudDeviceInfo;
import com.privaria.cloud.CloudEvent;
import com.privaria.stand.server.CloudServer;
import com.privaria.testing.StandInCloud;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Anna logged in, and her lock's screens run as the system runs them: a screen that opens
 * another pauses, and comes back when the one above it has finished.
 */
public class LockScreens extends ExternalResource {
    /**
     * Device id the screens receive as their deviceid extra.
     */
    static final String LOCK = "LK20240000000003";

    private final StandInCloud cloud;

    /** The lock's relay replies as the screens got them. */
    final List<JSONObject> replies = new CopyOnWriteArrayList<JSONObject>();
    /**
     * Controllers of the open screens, with the top screen at the head.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<ActivityController<? extends Activity>>();
    /**
     * The alert that alert() last returned, so the next call waits for a newer one.
     */
    private AlertDialog lastAlert;
    private boolean loggedIn;
    private MainActivity main;

    /** After the screens' own subscribers (priority), so a reply seen here is one they have had. */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = -1)
    public void onCloudEvent(CloudEvent event) {
        // Latches true on the first event of type 1 and then stays true.
        loggedIn |= event.getType() == 1;
        if (event.getType() == 6) {
            // Events of type 6 carry the lock's JSON replies; they are kept in arrival order so
            // marks index into them.
            replies.add(event.getJso());
        }
    }

    LockScreens(StandInCloud cloud) {
        this.cloud = cloud;
    }

    @Override
    protected void before() throws Exception {
        // Registered before the app starts, so no event from its login is missed.
        EventBus.getDefault().register(this);
        // Fetched before the login so the wait below can read its client field; the account must
        // already exist on the server.
        final CloudServer.Account anna = cloud.server.getAccount("EM:anna@home.example");
        cloud.saveAccount("anna@home.example", "anna-secret");
        main = cloud.startApp();
        StandInCloud.waitFor("the login", 20, () -> anna.client != null && loggedIn);
    }

    @Override
    protected void after() {
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> controller = stack.pop();
            try {
                // A controller that is already paused or stopped can throw on these calls; in that
                // case destroy alone is the fallback.
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                controller.destroy();
            }
        }
        EventBus.getDefault().unregister(this);
    }

    /** The hub as SettingActivity's lock row opens it, once the lock answered its four queries. */
    FingerprintActivity openHub() throws Exception {
        // Replies already recorded are skipped, so an earlier su-cardlist cannot satisfy this
        // wait.
        int mark = replies.size();
        FingerprintActivity hub = open(FingerprintActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FingerprintActivity.class).putExtra("deviceid", LOCK));
        awaitReply("su-cardlist", mark);
        return hub;
    }

    /**
     * The lock's live view, as a tap on its picture in the camera tab opens it, over the top screen,
     * once streaming (the test needs ShadowGLSurfaceViewWithSurface).
     */
    PreviewActivity openLiveView() throws Exception {
        final ListView list = (ListView) main.findViewById(R.id.lv_camera_device_list);
        // A one-element array so the lambda can set the row; it stays -1 until the lock is listed.
        final int[] row = {-1};
        StandInCloud.waitFor("the lock in the camera tab", 20, () -> {
            // The adapter may still be null at first; the scan repeats on each poll, and the last
            // matching row wins.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (((CloudDeviceInfo) list.getAdapter().getItem(i)).getDeviceid().equals(LOCK)) {
                    row[0] = i;
                }
            }
            return row[0] >= 0;
        });
        // getView builds a fresh row view for the lock, and that view's snapshot is clicked.
        PreviewActivity live = follow(() -> list.getAdapter().getView(row[0], null, list)
                .findViewById(R.id.imageview_veyes_snapshot).performClick(), PreviewActivity.class);
        final TextView streamType = (TextView) live.findViewById(R.id.text_stream_type);
        StandInCloud.waitFor("the stream", 10, () -> streamType.getText().toString().equals("R"));
        return live;
    }

    /** A first screen, opened with the extras its caller passes. */
    <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        stack.push(controller);
        return controller.get();
    }

    /** Clicks the top screen's view and opens the screen that starts; a top screen that finished goes. */
    <T extends Activity> T click(final int id, Class<T> type) throws Exception {
        final Activity top = top();
        return follow(() -> top.findViewById(id).performClick(), type);
    }

    /** The same for a row of the top screen's list. */
    <T extends Activity> T clickItem(int listId, final int position, Class<T> type) throws Exception {
        final ListView list = (ListView) top().findViewById(listId);
        return follow(() -> list.performItemClick(null, position, position), type);
    }

    private <T extends Activity> T follow(Runnable action, Class<T> type) throws Exception {
        final Activity top = top();
        action.run();
        final Intent[] started = new Intent[1];
        // started() consumes the intent it returns, so the assignment inside the lambda keeps it
        // for use after the wait.
        StandInCloud.waitFor(type.getSimpleName(), 10, () -> (started[0] = started()) != null);
        Intent intent = started[0];
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // A screen that finished while starting the next one is destroyed and dropped from the
        // stack; one still open is only paused and stays below.
        if (top.isFinishing()) {
            stack.pop().pause().stop().destroy();
        } else {
            stack.peek().pause();
        }
        return open(type, intent);
    }

    /** The rows the top screen's list shows. */
    List<String> rows(int listId) {
        ListView list = (ListView) top().findViewById(listId);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are cast to String, so this fits only lists whose adapters hold strings.
            rows.add((String) list.getAdapter().getItem(i));
        }
        return rows;
    }

    /** The next screen started, past the system's permission requests; null when none. */
    Intent started() {
        Intent intent;
        do {
            intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    /** The text the top screen's view hands to the share chooser. */
    String share(int id) {
        top().findViewById(id).performClick();
        Intent intent;
        do {
            intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!Intent.ACTION_CHOOSER.equals(intent.getAction()));
        return ((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The top screen finished: it goes and the one below, if any, comes back. */
    void back() {
        ActivityController<? extends Activity> controller = stack.pop();
        // Fails unless the screen finished itself, so the app must have closed it.
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        if (!stack.isEmpty()) {
            stack.peek().resume();
        }
    }

    Activity top() {
        return stack.peek().get();
    }

    /** Waits for a reply of msg after the first mark replies. */
    JSONObject awaitReply(final String msg, final int mark) throws Exception {
        // The reply is looked up again after the wait because the predicate does not keep it.
        StandInCloud.waitFor(msg, 20, () -> reply(msg, mark) != null);
        return reply(msg, mark);
    }

    private JSONObject reply(String msg, int mark) {
        // Returns the first match at or after the mark, in arrival order.
        for (int i = mark; i < replies.size(); i++) {
            if (replies.get(i).optString("msg").equals(msg)) {
                return replies.get(i);
            }
        }
        return null;
    }

    /** The message of the next alert shown. */
    String alert() throws Exception {
        // Waits for a different dialog object that is showing, so an alert already read does not
        // count again.
        StandInCloud.waitFor("an alert", 20, () -> ShadowAlertDialog.getLatestAlertDialog() != lastAlert
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        lastAlert = ShadowAlertDialog.getLatestAlertDialog();
        return Shadows.shadowOf(lastAlert).getMessage().toString();
    }

    /** Presses the last alert's OK. */
    void confirm() {
        lastAlert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the OK click posted before the test continues.
        ShadowLooper.idleMainLooper();
    }

    /** The app's toasts show their text in their own view, up to 1.2 s late. */
    static String toastText() {
        // Two seconds of looper time covers the toast's delay.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }
}
