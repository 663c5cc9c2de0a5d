package com.privaria.utils;

import static org.junit.Assert.assertArrayEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.pelvevan.veyes.R;
import com.privaria.testing.StandInCloud;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The app update check MainActivity starts (HTTPS appcheck) and the APK download (HTTP). */
@RunWith(RobolectricTestRunner.class)
public class OnlineUpgradeTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    @Test
    public void newerVersionIsOfferedAndItsDownloadWritesTheApk() throws Exception {
        // Any bytes serve as the package; only byte-for-byte equality with the saved file is
        // asserted.
        byte[] apk = "stand-in package 1.0.1".getBytes(StandardCharsets.UTF_8);
        cloud.server.httpServices.offerApp("1.0.1", 2, "Faster live view", apk);
        // 1,000,000 free blocks at ShadowStatFs's 4096-byte block size come to about 4 GB.
        ShadowStatFs.registerStats("/", 1000000, 1000000, 1000000); // 4 GB free

        cloud.startApp();
        waitForDialog("the new-version dialog", "1.0.1");
        // The positive button accepts the offer and starts the download.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        File file = new File(OnlineUpgradeManager.getDownloadDir(), "VPaiHome.apk");
        // The install dialog is awaited first, so the download is complete before the file is
        // read.
        waitForDialog("the install dialog", RuntimeEnvironment.getApplication().getString(R.string.install_message));
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
    }

    /**
     * Matches on alert_content_text rather than the dialog message; a showing dialog without that
     * view makes the cast give null, and getText then throws a NullPointerException.
     */
    private static void waitForDialog(String what, String text) throws Exception {
        StandInCloud.waitFor(what, 20, () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing()
                    && ((TextView) dialog.findViewById(R.id.alert_content_text)).getText().toString().contains(text);
        });
    }
}
