/*
 * Covers device sharing from both sides. In the first test the app is the owner: it builds a share
 * link whose t and dstoken values a guest peer sends back as a bond request, and the owner answers
 * each request in a dialog. In the second test the app is the guest: opening a share link makes it
 * log in and send a bond request to the owner peer. The private answer helper is the only place
 * the owner's dialog is handled.
 */
package com.pelvevan.veyes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.privaria.camera.qrcode.ShareDeviceActivity;
import com.privaria.cloud.CloudDeviceInfo;
import com.privaria.testing.StandInCloud;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityShareTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    @Test
    public void ownerRefusesAndThenAcceptsAGuestsRequest() throws Exception {
        cloud.saveAccount("anna@home.example", "anna-secret");
        MainActivity main = cloud.startApp();
        final ListView list = (ListView) main.findViewById(R.id.lv_camera_device_list);
        // Three devices means the login is done and the list is filled, so item 0 is a real device
        // to share.
        StandInCloud.waitFor("the device list", 20, () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        ShareDeviceActivity share = cloud.start(ShareDeviceActivity.class, new Intent(main, ShareDeviceActivity.class)
                .putExtra("CloudDeviceInfo", (CloudDeviceInfo) list.getAdapter().getItem(0)));
        final ImageView qr = (ImageView) share.findViewById(R.id.dialog_share_qr_iv);
        // The QR image becomes visible once the share link exists, so clicking the share control
        // before that would have nothing to send.
        StandInCloud.waitFor("the share link", 20, () -> qr.getVisibility() == View.VISIBLE);
        share.findViewById(R.id.make_code_right_ctrl).performClick();
        // The started intent is a chooser, and the link text is in the intent it wraps under
        // EXTRA_INTENT.
        String text = ((Intent) shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT))
                .getStringExtra(Intent.EXTRA_TEXT);
        // Parameters in the link are separated by "?", so each regex keeps what lies between
        // "?name=" and the next "?". For example "…?t=123?deviceid…" gives 123. Only t and dstoken
        // come from the link; the other fields are fixed test values.
        JSONObject request = new JSONObject().put("bondtype", 1).put("time", "0000000000").put("deviceid", "NANANANANANANANA")
                .put("t", Long.parseLong(text.replaceAll(".*\\?t=(\\d+)\\?.*", "$1")))
                .put("dstoken", text.replaceAll(".*\\?dstoken=([0-9a-f]+)\\?.*", "$1"));

        StandInCloud.Peer guest = cloud.peer("ben@home.example", "ben-secret");
        // Each pair is the dialog button to press and the bondstatus the guest must then receive:
        // neutral gives 1, positive gives 3. The same request is sent twice, so an answered
        // request can be asked again.
        for (int[] answer : new int[][] {{DialogInterface.BUTTON_NEUTRAL, 1}, {DialogInterface.BUTTON_POSITIVE, 3}}) {
            guest.send("bond", request);
            // Before the owner answers, every request first comes back with bondstatus 2.
            assertEquals(2, guest.next("bond").getInt("bondstatus"));
            answer(answer[0]);
            assertEquals(answer[1], guest.next("bond").getInt("bondstatus"));
        }
        // After the accepted request the guest gets a bond list whose first entry is the shared
        // device, with usertype 0.
        JSONObject shared = guest.next("bondlist").getJSONArray("list").getJSONObject(0);
        assertEquals("BC20240000000001", shared.getString("deviceid"));
        assertEquals(0, shared.getInt("usertype"));
    }

    @Test
    public void aShareLinkOpensTheAppAndSendsTheRequestToTheOwner() throws Exception {
        StandInCloud.Peer owner = cloud.peer("anna@home.example", "anna-secret");
        // The owner peer asks the server for share values, and the guest's link is built from the
        // t and dstoken in the reply.
        owner.send("deviceshare", new JSONObject().put("deviceid", "DB20240000000002"));
        JSONObject share = owner.next("deviceshare");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://share.example/sharedevice/?t=" + share.getLong("t")
                + "?deviceid=NANANANANANANANA?time=0000000000?dstoken=" + share.getString("dstoken") + "?appname=VPaiHome"));
        // Shows that MainActivity's intent filter catches this kind of link, so the system would
        // open the app with it.
        assertEquals(MainActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);

        cloud.saveAccount("ben@home.example", "ben-secret");
        final MainActivity main = cloud.start(MainActivity.class, link);
        StandInCloud.waitFor("the login", 20, () -> PreferenceManager.getDefaultSharedPreferences(main)
                .getString("userid", "").length() > 0);
        // The bond request goes out some time after the login, so the main looper is run for 3
        // seconds before reading what the owner received.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        JSONObject request = owner.next("bond");
        // A request from a link carries bondtype 3, unlike the 1 the guest sent in the first test.
        assertEquals(3, request.getInt("bondtype"));
        assertEquals("EM:ben@home.example", request.getString("frienduuid"));
        assertEquals("DB20240000000002", request.getString("deviceid"));
    }

    /** Waits for the owner's share request dialog (it names the guest) and presses the button. */
    private static void answer(final int button) throws Exception {
        // Polls because the request dialog only appears once the owner's side has received the
        // bond request from the server.
        StandInCloud.waitFor("the share request", 20, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails if the dialog shows any account other than the guest that sent the request.
        assertEquals("ben@home.example", ((TextView) dialog.findViewById(R.id.share_user)).getText().toString());
        dialog.getButton(button).performClick();
        // Runs whatever the click posted to the main thread before the guest reads its next reply.
        ShadowLooper.idleMainLooper();
    }
}
