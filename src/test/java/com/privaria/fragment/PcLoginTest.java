/*
 * Drives a PC login through the app. A token issued by the cloud rule's HTTP services is wrapped
 * in the JSON that a scanned code yields. That JSON is handed back as the scanner's result, and
 * the test waits until the cloud records the token as paired with the saved account's EM: id.
 */
package com.privaria.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.pelvevan.veyes.MainActivity;
import com.pelvevan.veyes.R;
import com.pelvevan.zxing.scan.activity.CaptureActivity;
import com.privaria.testing.StandInCloud;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** A PC-login QR code scanned from the camera tab pairs the PC with the account (HTTPS scan_token). */
@RunWith(RobolectricTestRunner.class)
public class PcLoginTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    @Test
    public void scannedPcLoginCodePairsThePcWithTheAccount() throws Exception {
        String token = cloud.server.httpServices.issuePcLoginToken();
        // Camera permission is granted first so the scan button starts the scanner screen instead
        // of asking for permission.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        cloud.saveAccount("anna@home.example", "anna-secret");
        MainActivity activity = cloud.startApp();
        ListView list = (ListView) activity.findViewById(R.id.lv_camera_device_list);
        // Three rows in the camera list signal that the saved account's login and device fetch
        // have finished.
        StandInCloud.waitFor("the login", 20, () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

        activity.findViewById(R.id.ibtn_camera_scan).performClick();
        Intent scan = Shadows.shadowOf(activity).getNextStartedActivity();
        // Other screens may be started before the scanner, so started intents are drained until
        // CaptureActivity's appears.
        while (scan.getComponent() == null || !scan.getComponent().getClassName().equals(CaptureActivity.class.getName())) {
            scan = Shadows.shadowOf(activity).getNextStartedActivity();
        }
        Intent result = new Intent().putExtra("result",
                "{\"platform\":\"VPaiHome\",\"func\":\"pclogin\",\"token\":\"" + token + "\"}");
        // The answer is returned against the scanner's own intent, so the app's result handler
        // treats it as a finished scan.
        Shadows.shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, result);

        StandInCloud.waitFor("the pairing", 10,
                () -> "EM:anna@home.example".equals(cloud.server.httpServices.pcLoginUser(token)));
    }
}
