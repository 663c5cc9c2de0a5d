/*
 * Opens photos from the album tab and exercises the photo screen's share, delete and panorama
 * display controls. Each test first writes a small JPEG into AppPrefs.cameraDir. openFromAlbum
 * then starts the app, taps that file and builds PhotoActivity from the intent the tap produced.
 * The second test names its file with the Pano_ prefix and cycles the mode panel, reading the
 * renderer's mode through StandInCloud.rendererMode.
 */
package com.privaria.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import com.pelvevan.veyes.R;
import com.privaria.AppPrefs;
import com.privaria.testing.StandInCloud;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PhotoActivityTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    @Test
    public void anAlbumPhotoOpensIsSharedThroughTheShareSheetAndDeleted() throws Exception {
        File folder = new File(AppPrefs.cameraDir);
        folder.mkdirs();
        File photo = new File(folder, "porch.jpg");
        // A real 8×8 JPEG written with ImageIO, so the file decodes as an image.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ActivityController<PhotoActivity> controller = openFromAlbum("porch.jpg");
        PhotoActivity activity = controller.get();

        activity.findViewById(R.id.id_share).performClick();
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT; its stream must be the
        // FileProvider content URI for the file under that authority.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(FileProvider.getUriForFile(activity, "com.pelvevan.veyes.fileprovider", photo),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        activity.findViewById(R.id.id_delete).performClick();
        // Delete asks for confirmation first. The positive button and a looper idle run the
        // removal, after which the file is gone and the screen is finishing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(photo.exists());
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void aPanoramaPhotoShowsItsModePanelAndCyclesItsDisplayModes() throws Exception {
        File folder = new File(AppPrefs.cameraDir);
        folder.mkdirs();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(folder, "Pano_2025_01_01_12_00_00_000.jpg"));
        ActivityController<PhotoActivity> controller = openFromAlbum("Pano_2025_01_01_12_00_00_000.jpg");
        PhotoActivity activity = controller.get();
        View panel = activity.findViewById(R.id.player_mode_view);
        View mode = activity.findViewById(R.id.displaymode_panorama);
        TextView label = (TextView) mode.findViewById(R.id.imagetext_text);
        // The mode panel starts hidden, and the id_player_setting button toggles it.
        assertEquals(View.GONE, panel.getVisibility());

        activity.findViewById(R.id.id_player_setting).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(activity.getString(R.string.str_asteroid), label.getText().toString());
        // Each click on the panorama mode entry advances one step: from the asteroid label to
        // crystal ball (renderer mode 2), then to panorama (mode 0).
        mode.performClick();
        assertEquals(activity.getString(R.string.str_crystalball), label.getText().toString());
        assertEquals(2, StandInCloud.rendererMode(activity.findViewById(R.id.gl_media_player)));
        mode.performClick();
        assertEquals(activity.getString(R.string.str_panorama), label.getText().toString());
        assertEquals(0, StandInCloud.rendererMode(activity.findViewById(R.id.gl_media_player)));

        // The looper is advanced a second before and after the second toggle, so delayed
        // main-thread work finishes before the hidden panel is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        activity.findViewById(R.id.id_player_setting).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, panel.getVisibility());
        controller.pause().stop().destroy();
    }

    /** Starts the app, taps the named file in the album tab and opens the photo screen it starts. */
    private ActivityController<PhotoActivity> openFromAlbum(String name) {
        // The intent comes from a real tap in the album, so the screen gets the same extras the
        // app passes.
        return Robolectric.buildActivity(PhotoActivity.class, StandInCloud.tapInAlbum(cloud.startApp(), name)).setup();
    }
}
