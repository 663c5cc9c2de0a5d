/*
 * Checks the owner's share screen end to end. After login, the first device row's share button
 * opens ShareDeviceActivity, which shows a QR code and hands a text to a chooser through its right
 * control. The QR image is decoded with ZXing. Its text must fit the expected link shape and must
 * also be the tail of the shared text.
 */
package com.privaria.camera.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pelvevan.veyes.MainActivity;
import com.pelvevan.veyes.R;
import com.privaria.testing.StandInCloud;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareDeviceActivityTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    @Test
    public void ownerSharesADeviceAndItsQrCodeDecodesToTheSharedLink() throws Exception {
        cloud.saveAccount("anna@home.example", "anna-secret");
        MainActivity main = cloud.startApp();
        final ListView list = (ListView) main.findViewById(R.id.lv_camera_device_list);
        // A child view must exist as well as three items, since row 0 is clicked next.
        StandInCloud.waitFor("the device list", 20,
                () -> list.getAdapter() != null && list.getAdapter().getCount() == 3 && list.getChildCount() > 0);

        list.getChildAt(0).findViewById(R.id.camera_share_btn).performClick();
        ShareDeviceActivity share = cloud.start(ShareDeviceActivity.class, shadowOf(main).getNextStartedActivity());
        final ImageView qr = (ImageView) share.findViewById(R.id.dialog_share_qr_iv);
        StandInCloud.waitFor("the QR code", 20, () -> qr.getVisibility() == View.VISIBLE);
        share.findViewById(R.id.make_code_right_ctrl).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        // The share goes out as a chooser. The actual send intent is its EXTRA_INTENT extra, whose
        // EXTRA_TEXT holds the message.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);

        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // Holds one ARGB int per pixel, row-major with the stride equal to the width, as
        // RGBLuminanceSource takes them.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        // The pattern requires t to be digits and dstoken to be lowercase hex. Passing link as the
        // message prints it when the match fails.
        assertTrue(link, link.matches("https://share\\.example/sharedevice/\\?t=\\d+\\?deviceid=NANANANANANANANA"
                + "\\?time=0000000000\\?dstoken=[0-9a-f]+\\?appname=VPaiHome"));
        // The shared text may carry words before the link but must end with exactly the decoded
        // link.
        assertEquals(link, text.substring(text.length() - link.length()));
    }
}
