/*
 * Encodes a share-style link as a QR code, saves it as a PNG in a temporary folder, and feeds that
 * file to CaptureActivity as the album pick result. The test expects the decoded text back as the
 * activity's result. The plain Application keeps the app's own application class out of this test.
 */
package com.pelvevan.zxing.scan.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.pelvevan.zxing.scan.R;
import com.pelvevan.zxing.scan.encode.QrCodeEncoder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CaptureActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void albumImageOfAnEncodedQrCodeIsReturnedAsResult() throws Exception {
        String text = "https://share.example/sharedevice/?t=1?deviceid=D1?time=0000000000?appname=VPaiHome";
        // 200×200 pixels with no extra hints, which is large enough for this short text to decode
        // again.
        Bitmap bitmap = new QrCodeEncoder().encodeAsBitmap(text, 200, 200, null);
        File file = folder.newFile("qr.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // For PNG the quality argument has no effect, so the image stays lossless and
            // decodable.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        activity.findViewById(R.id.capture_toolbar_album).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // The album button starts a pick for result, and that same intent is used to deliver the
        // answer.
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        // The file URI stands in for the picked image, and the activity has to read and decode it.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The decoded text comes back in the "result" extra, unchanged.
        assertEquals(text, shadow.getResultIntent().getStringExtra("result"));
    }
}
