/*
 * Puts real files into AppPrefs.cameraDir, opens the album tab, and checks what its grid lists and
 * which viewer a tap starts with which extras. The first test counts only FileInfo items, records
 * their positions by name, and taps each one. The second relies on StandInCloud.tapInAlbum
 * returning the started intent, and reads its pano flag for files named like panorama captures.
 */
package com.privaria.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;

import com.pelvevan.veyes.MainActivity;
import com.pelvevan.veyes.R;
import com.privaria.AppPrefs;
import com.privaria.gallery.FileInfo;
import com.privaria.gallery.PhotoActivity;
import com.privaria.gallery.VideoActivity;
import com.privaria.testing.StandInCloud;
import com.privaria.widget.TabControlView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class TabAlbumFragmentTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    @Test
    public void listsThePhotosAndVideosInTheAppsFolderAndOpensThem() throws Exception {
        File folder = new File(AppPrefs.cameraDir);
        folder.mkdirs();
        File photo = new File(folder, "garden.jpg");
        // A real 8 by 8 JPEG is written so the photo can be decoded; the video only has to exist,
        // so it is left empty.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        File video = new File(folder, "door.mp4");
        new FileOutputStream(video).close();
        // A text file in the same folder must be left out, which is why exactly two items are
        // expected.
        new FileOutputStream(new File(folder, "notes.txt")).close();

        MainActivity activity = cloud.startApp();
        ((TabControlView) activity.findViewById(R.id.main_navigation_bar)).getTabButton(1).performClick();
        // Tab 1 is the album; idling the main looper runs the posted work that fills the grid.
        ShadowLooper.idleMainLooper();
        GridView grid = (GridView) activity.findViewById(R.id.album_grid);
        int listed = 0;
        int photoPosition = -1;
        int videoPosition = -1;
        // Entries that aren't FileInfo are not counted, and a position stays -1 if its file isn't
        // listed.
        for (int i = 0; i < grid.getCount(); i++) {
            if (grid.getItemAtPosition(i) instanceof FileInfo) {
                String name = ((FileInfo) grid.getItemAtPosition(i)).name;
                listed++;
                photoPosition = name.equals("garden.jpg") ? i : photoPosition;
                videoPosition = name.equals("door.mp4") ? i : videoPosition;
            }
        }
        assertEquals(2, listed);

        // The view argument is null and the id equals the position; the click is expected to pick
        // the viewer from the file's type and pass its path as media_url.
        grid.performItemClick(null, videoPosition, videoPosition);
        Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(video.getPath(), opened.getStringExtra("media_url"));
        grid.performItemClick(null, photoPosition, photoPosition);
        opened = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(photo.getPath(), opened.getStringExtra("media_url"));
    }

    @Test
    public void opensTheLiveViewsPanoramaPhotosAndClipsAsPanoramas() throws Exception {
        File folder = new File(AppPrefs.cameraDir);
        folder.mkdirs();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(folder, "Pano_2025_01_01_12_00_00_000.jpg"));
        new FileOutputStream(new File(folder, "Panolivestream-20250101120000.mp4")).close();

        MainActivity activity = cloud.startApp();
        // Both the Pano_ photo and the Panolivestream- clip are expected to open with
        // media_is_pano set to true.
        assertTrue(StandInCloud.tapInAlbum(activity, "Pano_2025_01_01_12_00_00_000.jpg").getBooleanExtra("media_is_pano", false));
        assertTrue(StandInCloud.tapInAlbum(activity, "Panolivestream-20250101120000.mp4").getBooleanExtra("media_is_pano", false));
    }
}
