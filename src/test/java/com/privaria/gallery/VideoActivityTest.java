package com.privaria.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevan.veyes.MainActivity;
import com.pelvevan.veyes.R;
import com.privaria.AppPrefs;
import com.privaria.cloud.CloudMsgInfo;
import com.privaria.testing.StandInCloud;
import com.privaria.widget.TabControlView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    /**
     * Server path of the clip; the same path under stubs/server/storage is the file the local copy
     * must match byte for byte.
     */
    private static final String CLIP = "/BC20240000000001/1735690000.mp4";

    @Rule
    public StandInCloud cloud = new StandInCloud();

    @Test
    public void anEventClipPlaysFromTheStorageAndIsKeptAsItsLocalCopy() throws Exception {
        // The message is dated two minutes ago, in seconds since the epoch, and points at both a
        // picture and the clip.
        cloud.addMessage("BC20240000000001", 10, System.currentTimeMillis() / 1000 - 120, "event_pir",
                "/BC20240000000001/1735690000.jpg", CLIP);
        cloud.saveAccount("anna@home.example", "anna-secret");
        MainActivity main = cloud.startApp();
        ((TabControlView) main.findViewById(R.id.main_navigation_bar)).getTabButton(2).performClick();
        ListView list = (ListView) main.findViewById(R.id.listView_veyes_msg);
        StandInCloud.waitFor("the clip's message", 20, () -> list.getAdapter().getCount() == 1);
        CloudMsgInfo.MsgContent message = (CloudMsgInfo.MsgContent) list.getAdapter().getItem(0);
        // The row is tapped only after the picture has been downloaded, checked here by its file
        // length.
        StandInCloud.waitFor("the picture", 20, () -> new File(message.getLocalImgPath()).length() > 0);

        // Tapping the row records a start of VideoActivity; the intent is replayed into a built
        // controller.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        TextView duration = (TextView) controller.get().findViewById(R.id.video_duration);
        // The duration label reads 00:03 only once the player has prepared the clip.
        StandInCloud.waitFor("the clip prepared", 20, () -> duration.getText().toString().equals("00:03"));

        File local = new File(message.getLocalVideoPath());
        // The local copy is written on its own schedule, so it is awaited separately before the
        // bytes are compared.
        StandInCloud.waitFor("the clip's local copy", 20, () -> local.length() > 0);
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/storage" + CLIP).toPath()),
                Files.readAllBytes(local.toPath()));
        controller.pause().stop().destroy();
        // Runs what the teardown posted to the main looper before the rule cleans up.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aPanoramaClipShowsItsModePanelAndCyclesItsDisplayModes() throws Exception {
        File folder = new File(AppPrefs.cameraDir);
        folder.mkdirs();
        // The file is left empty; the test only drives the mode controls and never plays it.
        new FileOutputStream(new File(folder, "Panolivestream-20250101120000.mp4")).close();
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class,
                StandInCloud.tapInAlbum(cloud.startApp(), "Panolivestream-20250101120000.mp4")).setup();
        View panel = controller.get().findViewById(R.id.player_mode_view);
        View mode = controller.get().findViewById(R.id.displaymode_panorama);
        TextView label = (TextView) mode.findViewById(R.id.imagetext_text);
        assertEquals(View.GONE, panel.getVisibility());

        controller.get().findViewById(R.id.id_player_setting).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Here the first click already lands on asteroid (renderer mode 1), and the second on
        // crystal ball (mode 2).
        mode.performClick();
        assertEquals(controller.get().getString(R.string.str_asteroid), label.getText().toString());
        assertEquals(1, StandInCloud.rendererMode(controller.get().findViewById(R.id.gl_media_player)));
        mode.performClick();
        assertEquals(controller.get().getString(R.string.str_crystalball), label.getText().toString());
        assertEquals(2, StandInCloud.rendererMode(controller.get().findViewById(R.id.gl_media_player)));

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        controller.get().findViewById(R.id.id_player_setting).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, panel.getVisibility());
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
    }
}
