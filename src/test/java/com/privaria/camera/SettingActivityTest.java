package com.privaria.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvevan.veyes.MainActivity;
import com.pelvevan.veyes.R;
import com.privaria.cloud.CloudDeviceInfo;
import com.privaria.fragment.ListPicker;
import com.privaria.fragment.TimeZonePicker;
import com.privaria.stand.server.SettingRequests;
import com.privaria.testing.StandInCloud;
import com.privaria.widget.SwitchButton;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private static final String CAMERA = "BC20240000000001";

    @Rule
    public StandInCloud cloud = new StandInCloud();

    private MainActivity main;
    private ListView deviceList;
    /**
     * Every controller built through start, kept so that closeScreens can destroy each one after
     * the test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : opened) {
            try {
                // Screens a test has already finished or destroyed may throw when taken down
                // again; that is expected and ignored.
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // finished by the test
            }
        }
    }

    @Test
    public void theDevicesSettingsAreShown() throws Exception {
        Activity settings = openSettings().get();

        assertEquals("HomeNet", text(settings, R.id.txt_veyes_net_wifi_value));
        assertEquals("GMT+0:00", text(settings, R.id.config_timezone_manual_value));
        assertEquals("8s", text(settings, R.id.config_set_alarm_pir_value));
        assertEquals("Auto", text(settings, R.id.config_set_line_value));
        assertEquals("12.00GB", text(settings, R.id.device_sdcard_remain_capacity));
        assertEquals("02:00:00:00:00:01", text(settings, R.id.txt_veyes_net_macaddr_value));
        assertTrue(((SwitchButton) settings.findViewById(R.id.switch_audio)).isToggleOn());
        assertFalse(((SwitchButton) settings.findViewById(R.id.switch_led_red)).isToggleOn());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.camera_timezone_view).getVisibility());
    }

    @Test
    public void switchesAreKeptByTheDevice() throws Exception {
        Activity settings = openSettings().get();

        // Each click is followed by a wait because a switch counts as kept only once the device
        // has answered.
        settings.findViewById(R.id.switch_led_red).performClick();
        waitForTheDevice(settings);
        settings.findViewById(R.id.switch_audio).performClick();
        waitForTheDevice(settings);

        assertTrue(((SwitchButton) settings.findViewById(R.id.switch_led_red)).isToggleOn());
        assertFalse(((SwitchButton) settings.findViewById(R.id.switch_audio)).isToggleOn());
    }

    @Test
    public void listChoicesAreKeptByTheDevice() throws Exception {
        Activity settings = openSettings().get();

        // The positions are list indexes in the picker, so 2 is the third line and 1 is the second
        // language.
        pick(settings, R.id.config_set_line, 2);
        pick(settings, R.id.config_set_language, 1);

        assertEquals("Line 2", text(settings, R.id.config_set_line_value));
        assertEquals("Chinese", text(settings, R.id.config_set_language_value));
    }

    @Test
    public void theAlarmScreensSettingsAreKeptByTheDevice() throws Exception {
        ActivityController<SettingActivity> settings = openSettings();

        settings.get().findViewById(R.id.config_set_alarm_pir).performClick();
        // The sensitivity screen is built from the intent the settings just started, and the
        // settings are paused behind it.
        ActivityController<?> sensitivity = startChild(settings);
        ((SeekBar) sensitivity.get().findViewById(R.id.pir_value_seekbar)).setProgress(13);
        // Leaving with the back button, not only the OK button, must still send the new value.
        sensitivity.get().onBackPressed();
        // The settings are resumed by hand as the child closes, and only then is the device's
        // answer awaited.
        settings.resume();
        waitForTheDevice(settings.get());
        assertEquals("3s", text(settings.get(), R.id.config_set_alarm_pir_value));

        settings.get().findViewById(R.id.config_set_alarm_duration).performClick();
        ActivityController<?> clip = startChild(settings);
        ListView clips = (ListView) clip.get().findViewById(android.R.id.list);
        // Picks the fifth clip length, which should read back as 30 s.
        clips.performItemClick(null, 4, 4);
        clip.get().findViewById(R.id.switch_cloud_storage).performClick();
        clip.get().onBackPressed();
        settings.resume();
        waitForTheDevice(settings.get());
        assertEquals("30 s", text(settings.get(), R.id.config_set_alarm_duration_value));
        settings.get().findViewById(R.id.config_set_alarm_duration).performClick();
        // Reopening the duration screen must pass the cloud switch's state, now on, back in the
        // enablecloud extra.
        assertTrue(shadowOf(settings.get()).getNextStartedActivity().getBooleanExtra("enablecloud", false));
    }

    @Test
    public void theSensitivitysOkButtonSendsIt() throws Exception {
        ActivityController<SettingActivity> settings = openSettings();

        settings.get().findViewById(R.id.config_set_alarm_pir).performClick();
        ActivityController<?> sensitivity = startChild(settings);
        ((SeekBar) sensitivity.get().findViewById(R.id.pir_value_seekbar)).setProgress(13);
        sensitivity.get().findViewById(R.id.pir_value_ok).performClick();
        // OK must close the sensitivity screen itself, not only send the value.
        assertTrue(sensitivity.get().isFinishing());
        settings.resume();
        waitForTheDevice(settings.get());
        assertEquals("3s", text(settings.get(), R.id.config_set_alarm_pir_value));
    }

    @Test
    public void theWeeklyAlarmScheduleIsKeptByTheDevice() throws Exception {
        ActivityController<SettingActivity> settings = openSettings();

        settings.get().findViewById(R.id.config_set_alarm_period).performClick();
        Intent request = shadowOf(settings.get()).getNextStartedActivity();
        // Paused by hand, because start does not pause the screen that launched the new one.
        settings.pause();
        ActivityController<SetPirPeriodActivity> schedule = start(SetPirPeriodActivity.class, request);
        View grid = schedule.get().findViewById(R.id.view_set_pir_period_grid);
        // The first click enters edit mode and the second, after the tap, leaves it.
        schedule.get().findViewById(R.id.set_pir_period_edit).performClick();
        // the first day's (first column) hour 0:00 (first row) off
        float x = grid.getWidth() / 14f;
        float y = grid.getHeight() / 48f;
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        schedule.get().findViewById(R.id.set_pir_period_edit).performClick();
        // The result is handed to the settings by hand, because the two activities were built
        // separately and are not linked.
        shadowOf(settings.get()).receiveResult(request, Activity.RESULT_OK,
                shadowOf(schedule.get()).getResultIntent());
        settings.resume();
        waitForTheDevice(settings.get());

        assertEquals("Custom", text(settings.get(), R.id.config_set_alarm_period_value));
        settings.get().findViewById(R.id.config_set_alarm_period).performClick();
        // Seven comma-separated day values; only the first differs, from ffffff to fffffe, after
        // its first hour was turned off.
        assertEquals("fffffe,ffffff,ffffff,ffffff,ffffff,ffffff,ffffff",
                shadowOf(settings.get()).getNextStartedActivity().getStringExtra("pir_period"));
    }

    @Test
    public void theTimeZoneIsKeptByTheDevice() throws Exception {
        TimeZone phoneZone = TimeZone.getDefault();
        // The JVM default zone acts as the phone's zone; it is global, so the finally block puts
        // it back.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            ActivityController<SettingActivity> settings = openSettings();
            // Turning automatic time zone off is what lets the manual zone be picked.
            settings.get().findViewById(R.id.switch_timezone_auto).performClick();
            waitForTheDevice(settings.get());
            settings.get().findViewById(R.id.config_timezone_manual).performClick();
            TimeZonePicker picker = (TimeZonePicker) settings.get().getFragmentManager()
                    .findFragmentById(R.id.timezone_fragment);
            ListView zones = picker.getListView();
            for (int i = 0; i < zones.getCount(); i++) {
                if (((TimeZone) zones.getItemAtPosition(i)).getID().equals("Asia/Kolkata")) {
                    zones.performItemClick(null, i, i);
                }
            }
            // The first back closes the zone picker and the back button then closes the settings.
            settings.get().onBackPressed();
            settings.get().findViewById(R.id.back).performClick();
            settings.pause().stop().destroy();

            settings = openSettings();
            // A fresh screen proves the picked zone was stored by the device and not only shown.
            assertEquals("GMT+5:30", text(settings.get(), R.id.config_timezone_manual_value));

            settings.get().findViewById(R.id.switch_timezone_auto).performClick();
            waitForTheDevice(settings.get());
            // Turning automatic back on makes the device take the phone's zone, New York.
            assertEquals("GMT-5:00", text(settings.get(), R.id.config_timezone_manual_value));
        } finally {
            TimeZone.setDefault(phoneZone);
        }
    }

    @Test
    public void formattingTheCardEmptiesIt() throws Exception {
        Activity settings = openSettings().get();

        settings.findViewById(R.id.camera_sdcard_reset).performClick();
        confirm();

        // A formatted card reports its full 32.00GB as remaining space.
        StandInCloud.waitWhileTimePasses("the formatted card", 20,
                () -> "32.00GB".equals(text(settings, R.id.device_sdcard_remain_capacity)));
    }

    @Test
    public void anApBoxsCardIsUnmounted() throws Exception {
        cloud.server.addDevice("EM:anna@home.example", new JSONObject().put("deviceid", "AP20240000000005")
                .put("sn", "AP2024000005").put("dname", "Sync module").put("fw", 167)
                .put("status", 1).put("usertype", 1).put("cat", "apbox"));
        Activity settings = openSettings("AP20240000000005").get();

        // Only this apbox device is expected to show the unmount button.
        assertTrue(settings.findViewById(R.id.camera_sdcard_umount).isShown());
        settings.findViewById(R.id.camera_sdcard_umount).performClick();
        confirm();

        StandInCloud.waitWhileTimePasses("the unmounted card", 20,
                () -> "0MB".equals(text(settings, R.id.device_sdcard_total_capacity)));
        assertTrue(settings.findViewById(R.id.device_sdcard_total_capacity).isShown());
    }

    @Test
    public void aFactoryResetTakesTheDeviceOffline() throws Exception {
        Activity settings = openSettings().get();

        settings.findViewById(R.id.camera_reset_view).performClick();
        confirm();

        StandInCloud.waitWhileTimePasses("the settings to close", 30, settings::isFinishing);
        // The settings close, and the main list then reports the camera as offline.
        assertEquals(CloudDeviceInfo.DEVICE_STATUS_OFFLINE, listed(CAMERA).getStatus());
    }

    @Test
    public void theScreenClosesWhenTheDeviceGoesOffline() throws Exception {
        Activity settings = openSettings().get();

        SettingRequests.goOffline(cloud.server, CAMERA);

        StandInCloud.waitWhileTimePasses("the settings to close", 30, settings::isFinishing);
    }

    @Test
    public void aRemovedDeviceLeavesTheList() throws Exception {
        Activity settings = openSettings().get();

        settings.findViewById(R.id.btn_remove_camera).performClick();
        confirm();

        // The list drops to two devices and no longer has the camera, and the settings are
        // finishing by then.
        StandInCloud.waitWhileTimePasses("the list without the camera", 20,
                () -> deviceList.getAdapter().getCount() == 2 && listed(CAMERA) == null);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aNewFirmwareIsInstalledAndListed() throws Exception {
        ActivityController<SettingActivity> settings = openSettings();

        // where UpdateManager's check (HTTPS) reports a newer firmware for the device
        settings.get().onCheckResult(true, new JSONObject().put("canupgrade", true).put("deviceid", CAMERA)
                .put("version", 168).put("url", "https://fw.example/168.bin").put("url2", "").put("changelog", ""));
        // The settings finish as they start the upgrade screen, whose intent is read back below.
        StandInCloud.waitWhileTimePasses("the upgrade screen", 10, settings.get()::isFinishing);
        ActivityController<FWUpgradeActivity> upgrade = start(FWUpgradeActivity.class,
                shadowOf(settings.get()).getNextStartedActivity());
        upgrade.get().findViewById(R.id.btn_fw_upgrade_start).performClick();

        StandInCloud.waitWhileTimePasses("the new firmware in the list", 20,
                () -> listed(CAMERA) != null && listed(CAMERA).getFirmware() == 168);
        assertTrue(upgrade.get().isFinishing());
    }

    /** Opens the device's settings as the device list's settings button does. */
    private ActivityController<SettingActivity> openSettings() throws Exception {
        return openSettings(CAMERA);
    }

    private ActivityController<SettingActivity> openSettings(String deviceid) throws Exception {
        // The first call in a test logs in and starts the app; later calls reuse the same main
        // activity and list.
        if (main == null) {
            cloud.saveAccount("anna@home.example", "anna-secret");
            main = cloud.startApp();
            deviceList = (ListView) main.findViewById(R.id.lv_camera_device_list);
        }
        // Waiting for the device to show online also guarantees it is listed, which the unbounded
        // search below relies on.
        StandInCloud.waitFor("the device online", 20,
                () -> listed(deviceid) != null && listed(deviceid).getStatus() == CloudDeviceInfo.DEVICE_STATUS_ONLINE);
        int position = 0;
        while (!((CloudDeviceInfo) deviceList.getAdapter().getItem(position)).getDeviceid().equals(deviceid)) {
            position++;
        }
        deviceList.getAdapter().getView(position, null, deviceList).findViewById(R.id.camera_setting_btn).performClick();
        ActivityController<SettingActivity> settings = start(SettingActivity.class,
                shadowOf(main).getNextStartedActivity());
        // The screen is returned only once the device has answered the first request for its
        // settings.
        waitForTheDevice(settings.get());
        return settings;
    }

    private <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller;
    }

    /** The screen the settings just started, in front of them. */
    @SuppressWarnings("unchecked")
    private ActivityController<?> startChild(ActivityController<SettingActivity> settings) throws Exception {
        Intent intent = shadowOf(settings.get()).getNextStartedActivity();
        settings.pause();
        // The started class is read from the intent's component, so the child screen's type does
        // not have to be known here.
        return start((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    /** Waits until the device has answered the settings' last request for its settings. */
    private static void waitForTheDevice(final Activity settings) throws Exception {
        // The settings show setting_progress while a request is out, so its going from visible
        // means the device has answered.
        StandInCloud.waitWhileTimePasses("the device's settings", 30,
                () -> settings.findViewById(R.id.setting_progress).getVisibility() != View.VISIBLE);
    }

    private static void pick(Activity settings, int row, int position) throws Exception {
        settings.findViewById(row).performClick();
        // Clicking a list row shows a ListPicker fragment in the config_list_fragment slot.
        ListPicker picker = (ListPicker) settings.getFragmentManager().findFragmentById(R.id.config_list_fragment);
        picker.getListView().performItemClick(null, position, position);
        waitForTheDevice(settings);
    }

    /**
     * Confirms the latest dialog, which must be an AlertDialog with a positive button.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private CloudDeviceInfo listed(String deviceid) {
        // The adapter can be null before the list first loads, and then no device is found.
        for (int i = 0; deviceList.getAdapter() != null && i < deviceList.getAdapter().getCount(); i++) {
            CloudDeviceInfo device = (CloudDeviceInfo) deviceList.getAdapter().getItem(i);
            if (device.getDeviceid().equals(deviceid)) {
                return device;
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
