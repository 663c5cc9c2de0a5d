/*
 * Sets up and tears down, per test, a local CloudServer the app is pointed at, and offers helpers
 * that start screens and poll the main looper until a condition holds. Activities started through
 * it are recorded and ended in after, before the app's cloud client is destroyed and the server
 * stopped. Peer adds a second logged-in account that speaks the server's framed protocol directly.
 * addMessage leaves event messages on the server for a device. All waits run the main looper in
 * short slices and fail the test on timeout.
 */
package com.privaria.testing;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;

import com.pelvevan.veyes.MainActivity;
import com.pelvevan.veyes.R;
import com.privaria.cloud.CloudConfig;
import com.privaria.cloud.CloudEvent;
import com.privaria.cloud.CloudUtil;
import com.privaria.gallery.FileInfo;
import com.privaria.stand.server.CloudServer;
import com.privaria.widget.TabControlView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The stand-in cloud server on a loopback port with the app pointed at it (pref stcp_url), as a
 * JUnit rule; it also starts the app's launcher screen and waits while running the main looper.
 */
public class StandInCloud extends ExternalResource {
    public CloudServer server;
    /**
     * Every controller built here, so after can end each activity the test left open.
     */
    private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    @Override
    protected void before() throws Throwable {
        server = new CloudServer();
        server.start(0);
        // commit writes at once, so the address and the agree_policy flag are in place before any
        // test starts a screen.
        prefs().putString("stcp_url", "127.0.0.1:" + server.getPort()).putBoolean("agree_policy", true).commit();
    }

    @Override
    protected void after() {
        for (ActivityController<?> controller : started) {
            try {
                // One controller failing must not stop the others from closing or the server from
                // stopping.
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished by the test
            }
        }
        // The client is destroyed before the server stops, and only if the app made one.
        if (CloudUtil.getInstance() != null) {
            CloudUtil.getInstance().destroy();
        }
        try {
            server.stop();
        } catch (InterruptedException e) {
            // Keeps the interrupt for the runner to see instead of dropping it.
            Thread.currentThread().interrupt();
        }
    }

    /** Saves an e-mail account the way LoginEmailActivity does, so the app logs in by itself. */
    public void saveAccount(String email, String password) {
        CloudConfig.LoginUser user = CloudConfig.curUser();
        user.unionid = "EM:" + email;
        user.nickname = email;
        user.password = CloudServer.md5(password);
        user.save();
        // load after save reads the stored values back into the same object.
        user.load();
    }

    public MainActivity startApp() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        return controller.get();
    }

    /** Opens the started app's album tab and taps the file of that name; returns the intent the tap starts. */
    public static Intent tapInAlbum(MainActivity main, String name) {
        ((TabControlView) main.findViewById(R.id.main_navigation_bar)).getTabButton(1).performClick();
        ShadowLooper.idleMainLooper();
        GridView grid = (GridView) main.findViewById(R.id.album_grid);
        // Every item with that name is clicked. The returned intent is the next one queued as
        // started, or null if the tap started nothing.
        for (int i = 0; i < grid.getCount(); i++) {
            Object item = grid.getItemAtPosition(i);
            if (item instanceof FileInfo && ((FileInfo) item).name.equals(name)) {
                grid.performItemClick(null, i, i);
            }
        }
        return Shadows.shadowOf(main).getNextStartedActivity();
    }

    /** A panorama player's projection (its renderer's): 0 panorama, 1 asteroid, 2 crystal ball. */
    public static int rendererMode(View player) {
        // Reads private fields by reflection: the player's mRenderer, then its projectionMode. It
        // throws if either field is missing.
        return ReflectionHelpers.<Integer>getField(ReflectionHelpers.getField(player, "mRenderer"), "projectionMode");
    }

    /** Runs the main looper until the condition holds, failing after the given seconds. */
    public static void waitFor(String what, int seconds, Callable<Boolean> condition) throws Exception {
        // Long arithmetic keeps a large seconds value from overflowing. With 10 seconds the loop
        // polls about every 50 ms, plus the looper's work, up to the deadline.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            // The condition is checked after each run of the looper, so work it queued is done
            // first.
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Returns an editor; nothing is stored until the caller commits.
     */
    private static android.content.SharedPreferences.Editor prefs() {
        Context context = RuntimeEnvironment.getApplication();
        return PreferenceManager.getDefaultSharedPreferences(context).edit();
    }

    /** Starts MainActivity with the intent a notification tap hands it. */
    public MainActivity startApp(Intent intent) {
        return start(MainActivity.class, intent);
    }

    /** Starts another screen as its caller would, with the intent given; it is ended after the test. */
    public <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume; recording the controller lets
        // after end it.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /**
     * Starts MainActivity and runs the main looper until its screens have had the cloud
     * connection's opening (CloudEvent 2), as a user's first tap comes after it.
     */
    public MainActivity startAppAndWaitForConnection() throws Exception {
        ConnectionWatch watch = new ConnectionWatch();
        // Registered before the app starts, so a connection event sent during setup is not missed.
        // It is unregistered in finally even when the wait times out.
        EventBus.getDefault().register(watch);
        try {
            MainActivity activity = startApp();
            waitFor("the cloud connection", 20, () -> watch.opened);
            return activity;
        } finally {
            EventBus.getDefault().unregister(watch);
        }
    }

    public static class ConnectionWatch {
        /**
         * Volatile, since it is set by the EventBus delivery and read by the polling condition.
         */
        private volatile boolean opened;

        /** After the screens' own subscribers (priority), so they have had the opening when it is seen here. */
        @Subscribe(threadMode = ThreadMode.MAIN, priority = -1)
        public void onCloudEvent(CloudEvent event) {
            if (event.getType() == 2) {
                opened = true;
            }
        }
    }

    /** Runs the main looper until the app starts the activity, and returns the intent it used. */
    public static Intent waitForStarted(Class<? extends Activity> activity, int seconds) throws Exception {
        // A one-slot array lets the lambda hand the intent out. Each poll takes the next started
        // intent off the queue, so intents for other activities are used up and dropped while
        // waiting.
        Intent[] started = new Intent[1];
        waitFor(activity.getSimpleName(), seconds, () -> {
            Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Matched on the full class name; intents with no component are skipped.
            if (intent != null && intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(activity.getName())) {
                started[0] = intent;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /**
     * Like waitFor, but the app's clock (the main looper's) moves on with the wait, five times as
     * fast as the real one, so the app's delayed messages (retries, refreshes) run.
     */
    public static void waitWhileTimePasses(String what, int seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            // Each pass moves the looper's clock on by 100 ms, so a retry posted 2 s ahead runs
            // after about 20 passes.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** A second account logged in on its own connection, for the other side of a two-account job. */
    public Peer peer(String email, String password) throws Exception {
        // A new socket to the same server, separate from the app's own connection.
        Peer peer = new Peer(new Socket("127.0.0.1", server.getPort()));
        peer.send("login", new JSONObject().put("maxmsg", 0).put("app", "VPaiHome").put("user",
                new JSONObject().put("uuid", "EM:" + email).put("passwd", CloudServer.md5(password)).put("pushtoken", "")));
        // The login answer must carry ret 0; anything else fails the test.
        if (peer.next("login").getInt("ret") != 0) {
            fail("peer login refused");
        }
        return peer;
    }

    /** Speaks the cloud's frames (4-byte big-endian length, UTF-8 text); closed when the server stops. */
    public static class Peer {
        private final DataOutputStream out;
        private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<JSONObject>();

        Peer(final Socket socket) throws IOException {
            out = new DataOutputStream(socket.getOutputStream());
            final DataInputStream in = new DataInputStream(socket.getInputStream());
            // A reader thread takes each frame: a big-endian int length, then that many bytes
            // parsed as one JSON object onto the queue. It ends quietly on any error, such as the
            // socket closing or a frame that is not JSON.
            new Thread(() -> {
                try {
                    while (true) {
                        byte[] bytes = new byte[in.readInt()];
                        in.readFully(bytes);
                        received.add(new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
                    }
                } catch (Exception e) {
                    // closed
                }
            }).start();
        }

        public void send(String key, JSONObject body) throws IOException {
            // The frame text is the key, then :1, then the JSON body, for example login:1{...}.
            // The length written is that of the UTF-8 bytes, not of the characters.
            byte[] bytes = (key + ":1" + body).getBytes(StandardCharsets.UTF_8);
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
        }

        /** The next message with this "f" (others are skipped), while running the main looper; fails after 20 s. */
        public JSONObject next(String f) throws Exception {
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                JSONObject message = received.poll(50, TimeUnit.MILLISECONDS);
                // Messages with another f are taken off the queue and dropped, so a later call
                // cannot read them.
                if (message != null && f.equals(message.optString("f"))) {
                    return message;
                }
            }
            fail("timed out waiting for " + f);
            return null;
        }
    }

    /**
     * Leaves an event message on the server for the device; img and video are paths of
     * stubs/server/storage ("" for none), with a key when there is either.
     */
    public void addMessage(String deviceid, long msgidx, long time, String type, String img, String video)
            throws JSONException {
        // A key is set only when there is an image or a video; with both empty, aeskey is empty
        // too. The other fields are fixed: flag 0, downflag 0, empty category and username.
        JSONObject content = new JSONObject().put("time", time).put("type", type).put("img", img).put("video", video)
                .put("aeskey", img.isEmpty() && video.isEmpty() ? "" : "0000000000000001").put("flag", 0)
                .put("category", "").put("downflag", 0).put("username", "");
        // Holds the server object's lock while adding to that device's message list.
        synchronized (server) {
            server.device(deviceid).messages.add(new JSONObject().put("msgidx", msgidx).put("content", content));
        }
    }
}
