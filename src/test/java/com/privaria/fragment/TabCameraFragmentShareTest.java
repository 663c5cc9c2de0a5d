/*
 * Runs a device share end to end. The owner peer asks the cloud for a share, and the returned t
 * and dstoken go into a link encoded as a QR PNG. The guest account, logged into the app, scans
 * that image through the capture screen's album picker. The guest's bond request then reaches the
 * owner peer, whose answer should add the shared device to the guest's camera list.
 */
package com.privaria.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.pelvevan.veyes.MainActivity;
import com.pelvevan.veyes.R;
import com.pelvevan.zxing.scan.activity.CaptureActivity;
import com.pelvevan.zxing.scan.encode.QrCodeEncoder;
import com.privaria.cloud.CloudDeviceInfo;
import com.privaria.testing.StandInCloud;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class TabCameraFragmentShareTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void guestScansAShareCodeAndGetsTheDeviceOnceTheOwnerAccepts() throws Exception {
        StandInCloud.Peer owner = cloud.peer("anna@home.example", "anna-secret");
        // The owner's request names the device; the answer carries the t and dstoken values that
        // the link needs.
        owner.send("deviceshare", new JSONObject().put("deviceid", "BC20240000000001"));
        JSONObject share = owner.next("deviceshare");
        // Fields in the link are joined with question marks, and t and dstoken are the values the
        // cloud just returned.
        String link = "https://share.example/sharedevice/?t=" + share.getLong("t") + "?deviceid=NANANANANANANANA"
                + "?time=0000000000?dstoken=" + share.getString("dstoken") + "?appname=VPaiHome";
        File image = folder.newFile("share.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            new QrCodeEncoder().encodeAsBitmap(link, 200, 200, null).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        cloud.saveAccount("ben@home.example", "ben-secret");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = cloud.startApp();
        // A non-empty userid preference is taken as the sign that the guest's login has completed.
        StandInCloud.waitFor("the login", 20, () -> PreferenceManager.getDefaultSharedPreferences(main)
                .getString("userid", "").length() > 0);
        main.findViewById(R.id.ibtn_camera_scan).performClick();
        // The scan button starts the scanner for a result; that same intent later carries its
        // answer back.
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        CaptureActivity capture = cloud.start(CaptureActivity.class, scan);
        capture.findViewById(com.pelvevan.zxing.scan.R.id.capture_toolbar_album).performClick();
        ShadowActivity captureShadow = shadowOf(capture);
        // The album button asks for a picture; answering with the PNG's file Uri makes the capture
        // screen read the code from that image.
        captureShadow.receiveResult(captureShadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(image)));
        // Forwards the capture screen's own result code and intent to the main activity, as the
        // system would when the screen returns.
        shadowOf(main).receiveResult(scan, captureShadow.getResultCode(), captureShadow.getResultIntent());

        JSONObject request = owner.next("bond");
        // The bond request must name the guest by its EM: id.
        assertEquals("EM:ben@home.example", request.getString("frienduuid"));
        // The reply echoes the request's deviceid, frienduuid and msgidx, together with the
        // bondtype and bondstatus values used here.
        owner.send("bond", new JSONObject().put("deviceid", request.getString("deviceid")).put("bondtype", 3)
                .put("frienduuid", request.getString("frienduuid")).put("bondstatus", 3)
                .put("msgidx", request.getLong("msgidx")));
        final ListView list = (ListView) main.findViewById(R.id.lv_camera_device_list);
        // Waits until the list has a single row whose usertype is 0, then checks that it is the
        // device the owner shared.
        StandInCloud.waitFor("the shared device", 20, () -> list.getAdapter().getCount() == 1
                && ((CloudDeviceInfo) list.getAdapter().getItem(0)).getUsertype() == 0);
        assertEquals("BC20240000000001", ((CloudDeviceInfo) list.getAdapter().getItem(0)).getDeviceid());
    }
}
