package com.privaria.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevan.veyes.MainActivity;
import com.pelvevan.veyes.R;
import com.privaria.AppPrefs;
import com.privaria.camera.library.Ruler;
import com.privaria.cloud.CloudDeviceInfo;
import com.privaria.cloud.CloudEvent;
import com.privaria.stand.server.LiveDevices;
import com.privaria.testing.ShadowGLSurfaceViewWithSurface;
import com.privaria.testing.StandInCloud;
import com.privaria.voice.AudioRecorderButton;
import com.privaria.widget.dialogs.PasswordDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;

/**
 * The GLSurfaceView shadow from the testing package applies to every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLSurfaceViewWithSurface.class)
public class PreviewActivityTest {
    /**
     * JUnit builds a new instance of the class for each test, so each test gets a fresh
     * StandInCloud from this field.
     */
    @Rule
    public StandInCloud cloud = new StandInCloud();

    private static final String CAMERA = "BC20240000000001";
    private static final String LOCK = "LK20240000000003";

    /**
     * Set only by openPreview; it stays null in a test that never opens the preview, which is why
     * leavePreview checks it.
     */
    private ActivityController<PreviewActivity> preview;

    @After
    public void leavePreview() {
        if (preview != null) {
            // Runs pause, stop and destroy in lifecycle order, so the activity's leaving code runs
            // as it would on a device.
            preview.pause().stop().destroy();
        }
        // Resets the audio source that realTimeTalkStartsAndStops installs, so its synthetic
        // samples do not carry into the next test.
        ShadowAudioRecord.clearSource();
    }

    /** Logs in, taps the device's picture in the camera tab and opens the preview it starts. */
    private PreviewActivity openPreview(String deviceid) throws Exception {
        // The account is saved before the app starts so that startup can log in with it.
        cloud.saveAccount("anna@home.example", "anna-secret");
        MainActivity main = cloud.startApp();
        final ListView list = (ListView) main.findViewById(R.id.lv_camera_device_list);
        StandInCloud.waitFor("the device list", 20, () -> list.getVisibility() == View.VISIBLE);
        // getView with a null convertView inflates a fresh row, and clicking its snapshot image
        // fires the listener that starts the preview; if no row has the id, nothing is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((CloudDeviceInfo) list.getAdapter().getItem(i)).getDeviceid().equals(deviceid)) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.imageview_veyes_snapshot).performClick();
            }
        }
        // The started intent is only recorded by the shadow, so the preview is built from it by
        // hand; setup() runs create, start, postCreate, resume and makes the activity visible.
        Intent intent = shadowOf(main).getNextStartedActivity();
        preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup();
        // Releases the device's woken latch only once the preview exists, so the wake-up the
        // preview waits for happens after it has started.
        device(deviceid).woken.countDown();
        final TextView streamType = (TextView) preview.get().findViewById(R.id.text_stream_type);
        // The stream-type label reads "R" once the stream runs, so callers get a preview that is
        // already streaming.
        StandInCloud.waitFor("the stream", 10, () -> streamType.getText().toString().equals("R"));
        return preview.get();
    }

    private LiveDevices.State device(String deviceid) {
        return LiveDevices.of(cloud.server).state(deviceid);
    }

    private static void idle(Duration duration) {
        // Advances the main looper's clock and runs every task due within the duration, which
        // delayed posts such as toast pauses, auto-hide timers and playback steps need.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static int drawable(View view) {
        // Compares icons by the resource id their drawable was loaded from, not by pixels.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /** Waits for the app's toast (CustomToast, shown after a pause when another is still up). */
    private static void waitForToast(int message) throws Exception {
        // Resolves the string through the application so that it matches the text the app puts in
        // the toast.
        String expected = RuntimeEnvironment.getApplication().getString(message);
        StandInCloud.waitFor("the toast " + expected, 10, () -> {
            // Each poll moves the clock on by 300 ms so a toast that is held back behind another
            // can appear; its text sits in the custom view's toast_text field.
            idle(Duration.ofMillis(300));
            Toast toast = ShadowToast.getLatestToast();
            return toast != null && expected.equals(text(toast.getView().findViewById(R.id.toast_text)));
        });
    }

    private static void grant(String... permissions) {
        // Grants the permissions on the application's shadow, so the app's runtime permission
        // checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void liveViewStartsOnTheDeviceAndStopsOnLeaving() throws Exception {
        PreviewActivity activity = openPreview(CAMERA);
        LiveDevices.State camera = device(CAMERA);
        assertEquals(activity.getString(R.string.livestream), text(activity.findViewById(R.id.text_live_or_playback)));
        assertTrue(camera.streaming);

        // Pausing is what makes the screen stop the live view; the 500 ms idle lets any delayed
        // stop run before the device is checked.
        preview.pause();
        idle(Duration.ofMillis(500));
        StandInCloud.waitFor("livestop", 10, () -> !camera.streaming);
    }

    @Test
    public void aSuspendedCameraShowsItsStreamOnceItHasWoken() throws Exception {
        // Marks the camera as suspended with a wakeMillis of 60000. openPreview releases the woken
        // latch after the preview starts, and the test then expects the camera to stream.
        cloud.server.device(CAMERA).info.put("status", CloudDeviceInfo.DEVICE_STATUS_SUSPEND);
        device(CAMERA).wakeMillis = 60000;
        openPreview(CAMERA);
        assertTrue(device(CAMERA).streaming);
    }

    @Test
    public void aDayWithRecordingsShowsOnTheTimelineAndADragStartsPlaybackUntilItsEnd() throws Exception {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        // today is local midnight, so ten is the epoch second of 10:00 today, midnight plus 36000
        // s.
        long ten = today.getTimeInMillis() / 1000 + 10 * 3600;
        // One recording entry that starts at 10:00; the drag below aims at 10:05, inside it.
        device(CAMERA).recordings.add(new long[] {ten, 600});
        PreviewActivity activity = openPreview(CAMERA);
        LiveDevices.State camera = device(CAMERA);
        idle(Duration.ofSeconds(1));

        // drag the day from now to 10:05, inside the recording, and hold it there until the
        // day's recordings have come from the device and are drawn under the line
        Ruler ruler = (Ruler) activity.findViewById(R.id.ruler_preview);
        Calendar now = Calendar.getInstance();
        // This assumes the ruler shows 2 dp per minute. It takes the minutes from 10:05 (minute
        // 605) to now. At 14:30 that gives (870 − 605) × 2 = 530 dp, or 530 px at density 1,
        // dragged to the right toward earlier times. Before 10:05 the value is negative and the
        // drag goes left.
        float pixels = (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) - 605)
                * 2 * activity.getResources().getDisplayMetrics().density;
        long time = SystemClock.uptimeMillis();
        ruler.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 100 + pixels, 10, 0));
        StandInCloud.waitFor("the recording under the line", 10, () -> recordedUnderTheLine(ruler));
        // Releasing at the same spot ends the drag, and the time under the line at that moment
        // becomes the one chosen.
        ruler.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100 + pixels, 10, 0));

        idle(Duration.ofSeconds(2));
        StandInCloud.waitFor("playback", 10, () -> camera.time > 0);
        // Accepts 10:03 to 10:07, that is 10:05 within two minutes either way, so snapping of the
        // chosen time does not fail the test.
        assertTrue(camera.time >= ten + 3 * 60 && camera.time <= ten + 7 * 60);
        StandInCloud.waitFor("the playback screen", 10,
                () -> text(activity.findViewById(R.id.text_live_or_playback)).equals(activity.getString(R.string.playback)));

        // Each poll advances 2 s, so the simulated playback runs on until the recording ends and
        // the screen falls back to live with camera.time reset to 0.
        StandInCloud.waitFor("back to live at the recording's end", 10, () -> {
            idle(Duration.ofSeconds(2));
            return camera.time == 0 && text(activity.findViewById(R.id.text_live_or_playback))
                    .equals(activity.getString(R.string.livestream));
        });
    }

    /** Whether the ruler, drawn now, shows a recorded band under its centre line. */
    private static boolean recordedUnderTheLine(Ruler ruler) {
        // Draws into an offscreen bitmap-backed canvas, so ShadowCanvas records every drawRect
        // call the ruler makes.
        Canvas canvas = new Canvas(Bitmap.createBitmap(ruler.getWidth(), ruler.getHeight(), Bitmap.Config.ARGB_8888));
        ruler.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        boolean recordedUnderTheLine = false;
        for (int i = 0; i < drawn.getRectPaintHistoryCount(); i++) {
            ShadowCanvas.RectPaintHistoryEvent rect = drawn.getDrawnRect(i);
            // Any drawn rect that spans the horizontal centre counts, whatever its paint. With
            // width 1080 the centre is 540, so a rect from 500 to 600 counts and one from 600 to
            // 700 does not.
            recordedUnderTheLine |= rect.left < ruler.getWidth() / 2f && rect.right > ruler.getWidth() / 2f;
        }
        return recordedUnderTheLine;
    }

    @Test
    public void theResolutionSwitchSendsTheChosenSize() throws Exception {
        PreviewActivity activity = openPreview(CAMERA);
        activity.findViewById(R.id.preview_resolution_nice_spinner).performClick();
        // The spinner shows its choices in a PopupWindow, whose content view is the list of sizes.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView sizes = (ListView) popup.getContentView();
        // Picks the first entry; the device is then expected to receive 1920 by 1080.
        sizes.performItemClick(sizes.getAdapter().getView(0, null, sizes), 0, 0);

        LiveDevices.State camera = device(CAMERA);
        StandInCloud.waitFor("setres", 10, () -> camera.width == 1920);
        assertEquals(1080, camera.height);
    }

    @Test
    public void aSnapshotAndAClipLandInTheAppsFolder() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Registers 1000000 blocks with 500000 free and 500000 available for the data directory,
        // so a free-space check before saving finds room.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 500000, 500000);
        PreviewActivity activity = openPreview(CAMERA);

        activity.findViewById(R.id.preview_take_photo_general).performClick();
        waitForToast(R.string.msg_snap_storaged);
        View record = activity.findViewById(R.id.preview_start_stop_record_general);
        // The first click starts a clip and the second stops it; the saved-clip toast only comes
        // after the stop.
        record.performClick();
        record.performClick();
        waitForToast(R.string.msg_live_storaged);

        // Exactly one file of each kind must exist, the photo must decode as a bitmap, and the
        // clip must not be empty.
        File[] photos = new File(AppPrefs.cameraDir).listFiles((dir, name) -> name.matches("P_.*\\.jpg"));
        File[] clips = new File(AppPrefs.cameraDir).listFiles((dir, name) -> name.matches("livestream-\\d{14}\\.mp4"));
        assertEquals(1, photos.length);
        assertNotNull(BitmapFactory.decodeFile(photos[0].getPath()));
        assertEquals(1, clips.length);
        assertTrue(clips[0].length() > 0);
    }

    @Test
    public void aRecordingGoesOnWhenTheCameraIsReportedOnline() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 500000, 500000);
        PreviewActivity activity = openPreview(CAMERA);
        View recording = activity.findViewById(R.id.preview_recording_wrapper);
        // The recording is left running; its indicator must stay visible through the status update
        // that follows.
        activity.findViewById(R.id.preview_start_stop_record_general).performClick();
        assertEquals(View.VISIBLE, recording.getVisibility());

        StatusWatch watch = new StatusWatch();
        EventBus.getDefault().register(watch);
        // Sending the bond list makes the cloud report the account's device status; the watch is
        // registered before this so it sees the event.
        cloud.server.sendBondList(cloud.server.getAccount("EM:anna@home.example"));
        StandInCloud.waitFor("the device status", 10, () -> watch.seen);
        EventBus.getDefault().unregister(watch);
        assertEquals(View.VISIBLE, recording.getVisibility());
        // The clip was never stopped, so the test deletes any .mp4 it left in the camera folder.
        for (File clip : new File(AppPrefs.cameraDir).listFiles((dir, name) -> name.endsWith(".mp4"))) {
            clip.delete();
        }
    }

    public static class StatusWatch {
        /**
         * volatile so that a read from a thread other than main sees the write made on main.
         */
        private volatile boolean seen;

        /** After the screen's own subscriber, so it has had the status when it is seen here. */
        @Subscribe(threadMode = ThreadMode.MAIN, priority = -1)
        public void onCloudEvent(CloudEvent event) {
            // With |= the flag stays true once any event of type 20 has arrived, even if other
            // events follow.
            seen |= event.getType() == 20;
        }
    }

    @Test
    public void thePanoramaModePanelComesWithTheTopBarAndCyclesThroughItsThreeViews() throws Exception {
        // Adds a device with cat "panocam" to the account before login, so the preview opens in
        // its panorama layout.
        cloud.server.addDevice("EM:anna@home.example", new JSONObject().put("deviceid", "PC20240000000004")
                .put("sn", "PC2024000004").put("mod", "VH870 M01").put("dname", "Hall").put("fw", 40)
                .put("status", 1).put("usertype", 1).put("cat", "panocam"));
        PreviewActivity activity = openPreview("PC20240000000004");
        View panel = activity.findViewById(R.id.player_mode_view);
        View topBar = activity.findViewById(R.id.preview_top_bar);
        View mode = activity.findViewById(R.id.displaymode_panorama);
        TextView label = (TextView) mode.findViewById(R.id.imagetext_text);
        assertEquals(activity.getString(R.string.str_panorama), text(label));

        // The first tap hides the top bar and the mode panel together, and the second tap brings
        // both back.
        tapPlayer(activity);
        assertEquals(View.INVISIBLE, topBar.getVisibility());
        assertEquals(View.GONE, panel.getVisibility());
        tapPlayer(activity);
        assertEquals(View.VISIBLE, topBar.getVisibility());
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Each click moves the label one step through panorama, asteroid and crystal ball, then
        // back to panorama; after the first click the renderer reports mode 1.
        mode.performClick();
        assertEquals(activity.getString(R.string.str_asteroid), text(label));
        assertEquals(1, StandInCloud.rendererMode(activity.findViewById(R.id.gl_video_view)));
        mode.performClick();
        assertEquals(activity.getString(R.string.str_crystalball), text(label));
        mode.performClick();
        assertEquals(activity.getString(R.string.str_panorama), text(label));

        // After 6 s with no touch, the panel has hidden itself.
        idle(Duration.ofSeconds(6));
        assertEquals(View.GONE, panel.getVisibility());
    }

    /** A single tap on the picture, confirmed once the double-tap time has passed. */
    private static void tapPlayer(PreviewActivity activity) {
        View player = activity.findViewById(R.id.gl_video_view);
        long time = SystemClock.uptimeMillis();
        player.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // The UP comes 50 ms after the DOWN, so the gesture counts as a tap and not a long press.
        player.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        idle(Duration.ofSeconds(1));
    }

    @Test
    public void pushToTalkSendsAClipToTheDevice() throws Exception {
        grant(Manifest.permission.RECORD_AUDIO);
        PreviewActivity activity = openPreview(CAMERA);
        AudioRecorderButton talk = (AudioRecorderButton) activity.findViewById(R.id.recordButton_general);

        // A long click starts a voice clip. Two seconds of idle give it length, and the UP then
        // ends the clip and sends it.
        talk.performLongClick();
        idle(Duration.ofSeconds(2));
        long time = SystemClock.uptimeMillis();
        talk.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 10, 10, 0));

        waitForToast(R.string.voice_sent);
        assertEquals(1, device(CAMERA).voiceClips.size());
        // Only one clip reaches the device, and its upload path must match this pattern.
        assertTrue(device(CAMERA).voiceClips.get(0).matches("veyes/d1/\\w+/voice/\\d+_[1-8]{6}\\.amr"));
    }

    @Test
    public void realTimeTalkStartsAndStops() throws Exception {
        grant(Manifest.permission.RECORD_AUDIO);
        // Each read sleeps 40 ms to pace capture and fills the buffer with the byte pair 0x00,
        // 0x40, a steady non-zero signal, so the level bar can rise above 0.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                SystemClock.sleep(40);
                for (int i = offsetInBytes; i < offsetInBytes + sizeInBytes; i++) {
                    audioData[i] = (byte) (i % 2 == 0 ? 0 : 0x40);
                }
                return sizeInBytes;
            }
        });
        PreviewActivity activity = openPreview(CAMERA);
        View talk = activity.findViewById(R.id.recordButton_general);
        View bar = activity.findViewById(R.id.db_upgrade_bar_wrap);
        ProgressBar level = (ProgressBar) activity.findViewById(R.id.db_upgrade_bar_left);

        // A plain click, unlike the long click above, toggles real-time talk; the level bar shows
        // while it is on.
        talk.performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        StandInCloud.waitFor("the voice level", 10, () -> level.getProgress() > 0);

        idle(Duration.ofSeconds(1));
        talk.performClick();
        // Idle with zero duration runs only the tasks already due, so the stop has taken effect
        // before the bar is checked.
        idle(Duration.ZERO);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        assertEquals(0, level.getProgress());
    }

    @Test
    public void nightVisionTurnsOnAndOff() throws Exception {
        PreviewActivity activity = openPreview(CAMERA);
        View infrared = activity.findViewById(R.id.infrared_icon);
        LiveDevices.State camera = device(CAMERA);

        // Each click flips irKeepOn between 1 and 0 on the device, and the icon follows the
        // device's answer.
        infrared.performClick();
        StandInCloud.waitFor("night vision on", 10, () -> camera.irKeepOn == 1);
        assertEquals(R.drawable.infrared_night, drawable(infrared));
        infrared.performClick();
        StandInCloud.waitFor("night vision off", 10, () -> camera.irKeepOn == 0);
        assertEquals(R.drawable.infrared_day, drawable(infrared));
    }

    @Test
    public void theBatteryLevelIsShown() throws Exception {
        // A level of 35 percent, set before the preview opens, is expected to map to the battery1
        // icon.
        device(CAMERA).percent = 35;
        PreviewActivity activity = openPreview(CAMERA);
        View battery = activity.findViewById(R.id.battery_icon);

        StandInCloud.waitFor("the battery", 10, () -> battery.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.battery1, drawable(battery));
    }

    /** Types the password into the dialog the lock's open button shows; returns the answer's text. */
    private String openLock(PreviewActivity activity, String password) throws Exception {
        activity.findViewById(R.id.preview_lock_open).performClick();
        // The open button's dialog is the latest one shown, and the password is typed into its
        // passwordView.
        PasswordDialog dialog = (PasswordDialog) ShadowDialog.getLatestDialog();
        for (char digit : password.toCharArray()) {
            // Maps each character to its keycode, so '7' becomes KEYCODE_0 + 7, which is
            // KEYCODE_7; only digits map correctly.
            dialog.passwordView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + digit - '0'));
        }
        StandInCloud.waitFor("the lock's answer", 10, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
        // Dismissing the answer means a later wait on isShowing only succeeds for a new dialog,
        // not for this one.
        answer.dismiss();
        return shadowOf(answer).getMessage().toString();
    }

    @Test
    public void theLockOpensWithItsPasswordOnlyAndLocksAgain() throws Exception {
        device(LOCK).lockPassword = "246810";
        PreviewActivity activity = openPreview(LOCK);
        LiveDevices.State lock = device(LOCK);

        // A wrong password must leave the lock locked; the right one opens it and records the
        // logged-in account as the one that opened it.
        assertEquals(activity.getString(R.string.open_lock_ret1), openLock(activity, "135791"));
        assertTrue(lock.locked);
        assertEquals(activity.getString(R.string.open_lock_ret0), openLock(activity, "246810"));
        assertFalse(lock.locked);
        assertEquals("anna@home.example", lock.openedBy);

        activity.findViewById(R.id.preview_lock_door).performClick();
        // This wait only works because openLock dismissed the previous answer, so isShowing turns
        // true only for the lock-door reply.
        StandInCloud.waitFor("the lock's answer", 10, () -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(activity.getString(R.string.lock_door_ok),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(lock.locked);
    }
}
