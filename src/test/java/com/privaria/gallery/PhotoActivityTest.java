package com.privaria.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.widget.GridView;

import com.pelvevan.veyes.MainActivity;
import com.pelvevan.veyes.R;
import com.privaria.AppPrefs;
import com.privaria.testing.StandInCloud;
import com.privaria.widget.TabControlView;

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
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        MainActivity main = cloud.startApp();
        ((TabControlView) main.findViewById(R.id.main_navigation_bar)).getTabButton(1).performClick();
        ShadowLooper.idleMainLooper();
        GridView grid = (GridView) main.findViewById(R.id.album_grid);
        for (int i = 0; i < grid.getCount(); i++) {
            Object item = grid.getItemAtPosition(i);
            if (item instanceof FileInfo && ((FileInfo) item).name.equals("porch.jpg")) {
                grid.performItemClick(null, i, i);
            }
        }
        ActivityController<PhotoActivity> controller =
                Robolectric.buildActivity(PhotoActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup();
        PhotoActivity activity = controller.get();

        activity.findViewById(R.id.id_share).performClick();
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(FileProvider.getUriForFile(activity, "com.pelvevan.veyes.fileprovider", photo),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        activity.findViewById(R.id.id_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(photo.exists());
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }
}
