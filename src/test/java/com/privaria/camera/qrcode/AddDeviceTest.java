/*
 * Runs add-device flows end to end under Robolectric. Each test sets the phone's Wi-Fi state
 * through shadows with wifi(), logs in where needed, and clicks through the set-up screens. next()
 * picks up each activity the app starts and builds it as the system would. A SetupDevice acts as
 * the device, reading the QR code the app draws or answering on HTTP or TCP. Every built screen is
 * kept in screens for closeScreens, and changed system properties are put back in finally blocks.
 */
package com.privaria.camera.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pelvevan.veyes.MainActivity;
import com.pelvevan.veyes.R;
import com.privaria.camera.PreviewActivity;
import com.privaria.camera.SetNickActivity;
import com.privaria.camera.SettingActivity;
import com.privaria.cloud.CloudDeviceInfo;
import com.privaria.stand.server.LiveDevices;
import com.privaria.stand.server.SetupDevice;
import com.privaria.testing.ShadowGLSurfaceViewWithSurface;
import com.privaria.testing.StandInCloud;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();
    /**
     * Holds controllers for every activity built by build() or added by hand, in creation order;
     * closeScreens walks this list.
     */
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
    /**
     * Set only by logIn; row() and listed() read it, so tests that skip logIn must not call them.
     */
    private MainActivity main;

    @After
    public void closeScreens() {
        // Goes newest first, so a screen is torn down before the one that opened it.
        for (int i = screens.size() - 1; i >= 0; i--) {
            try {
                // A controller whose activity has already finished throws here. The exception is
                // caught so the remaining screens are still closed.
                screens.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
    }

    @Test
    public void cameraReadingTheQrCodeIsBoundNamedAndListed() throws Exception {
        logIn();
        wifi("HomeNet");
        main.findViewById(R.id.ibtn_camera_add_device).performClick();
        GridView types = (GridView) next(ChooseDeviceActivity.class).findViewById(R.id.device_type);
        // Clicks position 1 of the type grid. Position 0 leads to the sync-module set-up instead,
        // as eachTypeLeadsThroughItsTipsToItsSetUp shows.
        types.performItemClick(null, 1, 1);
        next(BondDeviceActivity.class).findViewById(R.id.start_config).performClick();
        MakeQrCodeActivity make = next(MakeQrCodeActivity.class);
        // The network name is filled in from the connected Wi-Fi set by wifi(); only the password
        // is typed.
        assertEquals("HomeNet", ((EditText) make.findViewById(R.id.et_ap_name)).getText().toString());
        ((EditText) make.findViewById(R.id.et_ap_code)).setText("home-secret");
        make.findViewById(R.id.next_step).performClick();
        QrCodeActivity qr = next(QrCodeActivity.class);

        SetupDevice camera = new SetupDevice(cloud.server, new JSONObject().put("deviceid", "BC20240000000009")
                .put("sn", "BC2024000009").put("cat", "batcam").put("fw", 167), "IPCAM_0009", "");
        // scanQrCode must return true for the flow to go on to the name screen.
        assertTrue(camera.scanQrCode(qrText(qr)));
        SetNickActivity nick = next(SetNickActivity.class);
        // The QR screen may still be closing when the name screen appears, so this waits instead
        // of asserting.
        waitFor("the QR screen to close", 10, qr::isFinishing);
        ((EditText) nick.findViewById(R.id.camera_nickname_edittext_nick)).setText("Porch camera");
        nick.findViewById(R.id.update_camera_nickname_btn_nick).performClick();

        // Success means the row for the new id shows the typed nickname.
        waitFor("the named camera in the list", 10, () -> "Porch camera".equals(listed("BC20240000000009")));
        waitFor("the name screen to close", 10, nick::isFinishing);
    }

    @Test
    public void wpaPasswordShorterThanEightIsRefused() throws Exception {
        wifi("HomeNet");
        // There is no login here. BondDeviceActivity is built straight from an intent with
        // device_type 2, and wifi() alone supplies the network name.
        build(BondDeviceActivity.class, new Intent().putExtra("device_type", 2)).findViewById(R.id.start_config).performClick();
        MakeQrCodeActivity make = next(MakeQrCodeActivity.class);
        ((EditText) make.findViewById(R.id.et_ap_code)).setText("1234567");
        make.findViewById(R.id.next_step).performClick();

        // Idling the main looper lets the toast post. Its text is read from the toast's own
        // toast_text view.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
        assertEquals(make.getString(R.string.password_too_short), toast.getText().toString());
        // No screen may have been started after the refusal.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * IPC AP config: the camera reads the hotspot code and opens its hotspot; the phone joins it (the
     * cloud drops away, the AP address answers) and the camera tab lists the camera under the
     * hotspot's name with its AP mark; live view starts on it and its settings hide what needs the cloud.
     */
    @Test
    @Config(shadows = ShadowGLSurfaceViewWithSurface.class)
    public void cameraInApModeIsReachedOnItsHotspot() throws Exception {
        // The previous value is kept so restore can put it back, or clear it if it was unset.
        String apPort = System.getProperty("veyes.apserver.port");
        // Binding port 0 lets the OS pick a free port. The socket is closed at once, so the number
        // can go into the property before the SetupDevice below is constructed.
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("veyes.apserver.port", String.valueOf(free.getLocalPort()));
        }
        SetupDevice camera = new SetupDevice(cloud.server, new JSONObject().put("deviceid", "BC20240000000009")
                .put("sn", "BC2024000009").put("cat", "batcam").put("fw", 167), "IPCAM_0009", "");
        try {
            logIn();
            wifi("HomeNet");
            main.findViewById(R.id.ibtn_camera_add_device).performClick();
            ((GridView) next(ChooseDeviceActivity.class).findViewById(R.id.device_type)).performItemClick(null, 1, 1);
            next(BondDeviceActivity.class).findViewById(R.id.ipc_ap_config).performClick();
            // Appending to the prefilled name must give IPCAM_EEFF. That is the hotspot the phone
            // joins below and the name the camera tab must then show.
            MakeQrCodeActivity make = next(MakeQrCodeActivity.class);
            ((EditText) make.findViewById(R.id.et_ap_name)).append("EEFF");
            ((EditText) make.findViewById(R.id.et_ap_code)).setText("cam-key-1");
            make.findViewById(R.id.next_step).performClick();
            QrCodeActivity qr = next(QrCodeActivity.class);
            assertTrue(camera.scanQrCode(qrText(qr)));
            qr.findViewById(R.id.go_to_connect_ap).performClick();
            // The connect button sends the user to the system Wi-Fi settings; the test then
            // switches the phone's connection itself.
            assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
            wifi("IPCAM_EEFF");
            // Cutting the cloud clients means the app has to reach the camera through its hotspot.
            cloud.server.dropClients();

            waitFor("the camera with its AP mark", 20, () -> "IPCAM_EEFF".equals(listed("BC20240000000009"))
                    && row("BC20240000000009").findViewById(R.id.device_cat_apmode).getVisibility() == View.VISIBLE);
            // row() returns a freshly built view, so the click goes through the adapter's listener
            // rather than an on-screen child.
            row("BC20240000000009").findViewById(R.id.imageview_veyes_snapshot).performClick();
            // PreviewActivity is added to screens by hand because it is built from nextIntent, not
            // next.
            screens.add(Robolectric.buildActivity(PreviewActivity.class, nextIntent(PreviewActivity.class)).setup());
            // Streaming is watched on camera.hotspot rather than on cloud.server.
            LiveDevices.State live = LiveDevices.of(camera.hotspot).state("BC20240000000009");
            waitFor("live view", 10, () -> live.streaming);

            row("BC20240000000009").findViewById(R.id.camera_setting_btn).performClick();
            SettingActivity settings = next(SettingActivity.class);
            // The checks below only hold once the settings screen's progress view is gone.
            waitFor("the camera's settings", 20, () -> settings.findViewById(R.id.setting_progress).getVisibility() != View.VISIBLE);
            for (int id : new int[] {R.id.btn_remove_camera, R.id.net_wifi_switch, R.id.btn_firmware_check}) {
                assertEquals(View.GONE, settings.findViewById(id).getVisibility());
            }
        } finally {
            // Runs in finally, so a failed wait still leaves the port property as it was before
            // the camera is stopped.
            restore("veyes.apserver.port", apPort);
            camera.stop();
        }
    }

    @Test
    public void syncModuleIsSetUpOverHttp() throws Exception {
        syncModuleSetUp(true);
    }

    @Test
    public void syncModuleIsSetUpOverTheFramedChannelWhenHttpIsDown() throws Exception {
        // Runs the same flow with false, so only the box's TCP channel is started.
        syncModuleSetUp(false);
    }

    @Test
    public void syncModuleIsSetUpForAHiddenNetworkOverHttp() throws Exception {
        // The hidden network's name and key are typed on the other-network screen instead of being
        // picked from the list.
        syncModuleSetUp(true, "Hidden-Attic", "attic-pass-1");
    }

    @Test
    public void eachTypeLeadsThroughItsTipsToItsSetUp() throws Exception {
        ChooseDeviceActivity choose = build(ChooseDeviceActivity.class, new Intent());
        GridView types = (GridView) choose.findViewById(R.id.device_type);
        // Position 0 opens a tips screen without the AP-config button, and its start button leads
        // to ConfigAPActivity0.
        types.performItemClick(null, 0, 0);
        BondDeviceActivity syncModule = next(BondDeviceActivity.class);
        assertEquals(View.GONE, syncModule.findViewById(R.id.ipc_ap_config).getVisibility());
        syncModule.findViewById(R.id.start_config).performClick();
        // Only checks that an intent for ConfigAPActivity0 was started; the screen itself is not
        // built.
        nextIntent(ConfigAPActivity0.class);

        // The same chooser grid is clicked again. Position 7's tips screen offers both ways to a
        // QR screen.
        types.performItemClick(null, 7, 7);
        BondDeviceActivity lock = next(BondDeviceActivity.class);
        lock.findViewById(R.id.start_config).performClick();
        Intent wifiQr = nextIntent(MakeQrCodeActivity.class);
        // The chosen type travels to the QR screen as the device_type extra.
        assertEquals(7, wifiQr.getIntExtra("device_type", -1));
        lock.findViewById(R.id.ipc_ap_config).performClick();
        // The AP-config button starts the same screen, marked by the isipcapconfig extra.
        assertTrue(nextIntent(MakeQrCodeActivity.class).getBooleanExtra("isipcapconfig", false));
    }

    /**
     * The phone joins the box's hotspot, the box's settings are read, the home network is picked
     * and sent; the box joins the cloud for the user and shows in the camera tab. Over HTTP, or
     * with HTTP down over the framed channel on the Wi-Fi gateway; a hidden network is typed in on
     * "other network".
     */
    private void syncModuleSetUp(boolean http) throws Exception {
        // A null name and key mean the home network is picked from the scan list.
        syncModuleSetUp(http, null, null);
    }

    private void syncModuleSetUp(boolean http, String hiddenNetwork, String hiddenKey) throws Exception {
        logIn();
        // The phone starts on the box's hotspot with the home network also in range.
        wifi("SYNC_0A0B", "HomeNet");
        SetupDevice box = new SetupDevice(cloud.server, new JSONObject().put("deviceid", "AP20240000000010")
                .put("sn", "AP2024000010").put("cat", "apbox").put("fw", 150), "SYNC_0A0B", "box-key-1");
        // Both properties are saved for the finally block, which restores them even when a wait
        // times out.
        String sysconfig = System.getProperty("veyes.sysconfig");
        String socketPort = System.getProperty("veyes.devicesocket.port");
        try {
            // One channel points at the box's server: with http, sysconfig gets the box's HTTP
            // port and the socket port is 9. Without http the roles swap, and the other channel is
            // aimed at port 9 rather than at anything the box started.
            System.setProperty("veyes.sysconfig", "http://127.0.0.1:" + (http ? box.startHttp() : 9));
            System.setProperty("veyes.devicesocket.port", String.valueOf(http ? 9 : box.startTcp()));
            main.findViewById(R.id.ibtn_camera_add_device).performClick();
            ((GridView) next(ChooseDeviceActivity.class).findViewById(R.id.device_type)).performItemClick(null, 0, 0);
            next(BondDeviceActivity.class).findViewById(R.id.start_config).performClick();
            final ConfigAPActivity0 found = next(ConfigAPActivity0.class);
            // Sends the connectivity-change broadcast. The wait below then expects the screen to
            // show the joined hotspot's name.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            final TextView hotspot = (TextView) found.findViewById(R.id.exist_wifi_txt);
            waitFor("the box's hotspot", 15, () -> hotspot.getText().toString().contains("SYNC_0A0B"));
            found.findViewById(R.id.config_exist_wifi).performClick();
            next(ConfigAPActivity1.class).findViewById(R.id.next_step).performClick();
            MakeQrCodeActivity make = next(MakeQrCodeActivity.class);
            make.findViewById(R.id.more_btn).performClick();
            // more_btn opens a dialog listing networks. Of the two in range set by wifi(), one
            // entry is expected, and picking it fills in HomeNet.
            ListView networks = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.wifi_list);
            assertEquals(1, networks.getAdapter().getCount());
            // The hidden path leaves the list dialog for OtherNetworkActivity and sends the name
            // and key from there.
            if (hiddenNetwork != null) {
                ShadowDialog.getLatestDialog().findViewById(R.id.other_network).performClick();
                OtherNetworkActivity other = next(OtherNetworkActivity.class);
                ((EditText) other.findViewById(R.id.et_ap_name)).setText(hiddenNetwork);
                ((EditText) other.findViewById(R.id.et_ap_code)).setText(hiddenKey);
                other.findViewById(R.id.next_step).performClick();
            } else {
                networks.performItemClick(null, 0, 0);
                assertEquals("HomeNet", ((EditText) make.findViewById(R.id.et_ap_name)).getText().toString());
                ((EditText) make.findViewById(R.id.et_ap_code)).setText("home-secret");
                make.findViewById(R.id.next_step).performClick();
            }

            // Either path must end on the tips screen, after which the box has to appear in the
            // camera tab under its id.
            next(ConfigAPTipsActivity.class);
            waitFor("the box in the camera tab", 15, () -> listed("AP20240000000010") != null);
        } finally {
            restore("veyes.sysconfig", sysconfig);
            restore("veyes.devicesocket.port", socketPort);
            box.stop();
        }
    }

    private static void restore(String property, String value) {
        // A null value means the property was unset before. System.setProperty throws
        // NullPointerException on null, so the property is cleared instead.
        if (value == null) {
            System.clearProperty(property);
        } else {
            System.setProperty(property, value);
        }
    }

    private void logIn() throws Exception {
        // Every test that calls this needs the saved account's three devices in the camera tab
        // before going on.
        cloud.saveAccount("anna@home.example", "anna-secret");
        main = cloud.startApp();
        final ListView list = (ListView) main.findViewById(R.id.lv_camera_device_list);
        waitFor("the device list", 20, () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
    }

    /**
     * The phone on the 2.4 GHz WPA2 network ssid, the others in range too, with location
     * permission granted; the network's gateway is this machine.
     */
    private static void wifi(String ssid, String... otherNetworks) {
        Application app = RuntimeEnvironment.getApplication();
        // Granted so the app is allowed to read the scan results set below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setFrequency(2437);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        // The connected network is listed last, after any others. Every entry shares one BSSID,
        // security string, strength and frequency.
        List<String> networks = new ArrayList<String>(Arrays.asList(otherNetworks));
        networks.add(ssid);
        List<android.net.wifi.ScanResult> results = new ArrayList<android.net.wifi.ScanResult>();
        for (String network : networks) {
            results.add(ShadowScanResult.newInstance(network, "02:00:00:00:00:10", "[WPA2-PSK-CCMP][ESS]", -40, 2437));
        }
        shadowOf(wifi).setScanResults(results);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f; // 127.0.0.1, little-endian as Android gives it
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    /** Waits for the app to start an activity of this class and starts it as the system would. */
    private <T extends Activity> T next(Class<T> screen) throws Exception {
        return build(screen, nextIntent(screen));
    }

    private <T extends Activity> T build(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start and resume, and the controller is kept
        // for closeScreens.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    private static Intent nextIntent(final Class<?> screen) throws Exception {
        // A one-element array lets the lambda store the match, since the locals it captures must
        // be effectively final.
        final Intent[] found = new Intent[1];
        waitFor(screen.getSimpleName(), 10, () -> {
            Intent intent;
            // Each started intent is taken off the queue, and ones for other classes are
            // discarded. Draining stops at the first match, leaving later intents for the next
            // call.
            while (found[0] == null && (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * As StandInCloud.waitFor, with the clock moving on as it waits, so that delayed work on the
     * app's own threads (TCPSocket's) runs too.
     */
    private static void waitFor(String what, int seconds, Callable<Boolean> condition) throws Exception {
        // With seconds 10, the deadline is now plus 10000 ms. The condition is tried first, so one
        // that is already true returns without idling.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Each round moves the main looper's clock 50 ms and also sleeps 50 ms of real time,
            // so other threads get to run.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    /** What the lens of a device reads from the QR code on the screen. */
    private static String qrText(QrCodeActivity screen) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.scan_tips_img)).getDrawable()).getBitmap();
        // getPixels fills one ARGB int per pixel, row by row, with the stride equal to the width,
        // which is the layout RGBLuminanceSource takes.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // QRCodeReader.decode throws when no code is found, which fails the test instead of
        // returning null.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    /** The name the camera tab shows for the device, or null when it isn't listed. */
    private String listed(String deviceid) {
        View row = row(deviceid);
        return row == null ? null : ((TextView) row.findViewById(R.id.textview_veyes_name)).getText().toString();
    }

    /** The device's row in the camera tab, or null. */
    private View row(String deviceid) {
        ListView list = (ListView) main.findViewById(R.id.lv_camera_device_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every adapter item is cast to CloudDeviceInfo; an item of another type would throw
            // ClassCastException.
            if (((CloudDeviceInfo) list.getAdapter().getItem(i)).getDeviceid().equals(deviceid)) {
                // getView with no convertView builds a new row on each call, so the result is not
                // the on-screen child, and repeated calls give separate views.
                return list.getAdapter().getView(i, null, list);
            }
        }
        return null;
    }
}
