package com.privaria.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevan.veyes.MainActivity;
import com.pelvevan.veyes.R;
import com.privaria.camera.SettingActivity;
import com.privaria.cloud.CloudDeviceInfo;
import com.privaria.stand.server.FaceServer;
import com.privaria.testing.StandInCloud;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FaceMembersTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();
    /**
     * Holds the photo files the fake gallery hands back; deleted after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Device id looked for in the main screen's device list.
     */
    private static final String CAMERA = "BC20240000000001";

    /**
     * Newest first, so closeScreens destroys each screen before the one that started it.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
    /**
     * Kept apart from opened as well, so tests can pause and resume the list around the member
     * screen.
     */
    private ActivityController<AIListActivity> list;

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    private FaceServer faces() {
        return FaceServer.of(cloud.server);
    }

    /**
     * A square bitmap of side size in one colour, compressed at quality 90; jpeg(24) decodes back
     * to width 24.
     */
    private static byte[] jpeg(int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        return bytes.toByteArray();
    }

    /**
     * The width tells photos apart, since the tests use the distinct sizes 16, 24 and 32.
     */
    private static int width(byte[] photo) {
        return BitmapFactory.decodeByteArray(photo, 0, photo.length).getWidth();
    }

    private <T extends Activity> T open(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        // Put first, keeping opened newest first.
        opened.add(0, controller);
        return controller.get();
    }

    /** Logs in, taps the camera's settings button, then the AI row, and waits for these members. */
    private AIListActivity openList(String... members) throws Exception {
        cloud.saveAccount("anna@home.example", "anna-secret");
        MainActivity main = cloud.startApp();
        ListView devices = (ListView) main.findViewById(R.id.lv_camera_device_list);
        StandInCloud.waitFor("the device list", 20, () -> devices.getVisibility() == View.VISIBLE);
        // Clicks the settings button on a row view that the adapter builds for the matching
        // camera.
        for (int i = 0; i < devices.getAdapter().getCount(); i++) {
            if (((CloudDeviceInfo) devices.getAdapter().getItem(i)).getDeviceid().equals(CAMERA)) {
                devices.getAdapter().getView(i, null, devices).findViewById(R.id.camera_setting_btn).performClick();
            }
        }
        // The intent the main screen recorded opens the settings screen.
        SettingActivity setting = open(SettingActivity.class, shadowOf(main).getNextStartedActivity());
        setting.findViewById(R.id.ai_layout).performClick();
        // Put into opened by hand, because the controller itself is kept in list.
        list = Robolectric.buildActivity(AIListActivity.class, shadowOf(setting).getNextStartedActivity()).setup();
        opened.add(0, list);
        waitForMembers(members);
        return list.get();
    }

    private void waitForMembers(String... members) throws Exception {
        ListView view = (ListView) list.get().findViewById(R.id.ai_list_members);
        TextView state = (TextView) list.get().findViewById(R.id.ai_list_state);
        // The shown names must equal the given ones in order, and the state text must read
        // R.string.ai_no_member at the same moment.
        StandInCloud.waitFor("the members " + Arrays.toString(members), 10, () -> {
            List<String> shown = new ArrayList<String>();
            for (int i = 0; i < view.getAdapter().getCount(); i++) {
                shown.add((String) view.getAdapter().getItem(i));
            }
            return shown.equals(Arrays.asList(members))
                    && state.getText().toString().equals(list.get().getString(R.string.ai_no_member));
        });
    }

    /** Taps a member, or the add button for null, and opens the screen it starts. */
    private AddMemberActivity openMember(String name) {
        AIListActivity activity = list.get();
        if (name == null) {
            activity.findViewById(R.id.ai_list_add).performClick();
        } else {
            ListView view = (ListView) activity.findViewById(R.id.ai_list_members);
            for (int i = 0; i < view.getAdapter().getCount(); i++) {
                if (view.getAdapter().getItem(i).equals(name)) {
                    // Clicks the matching row with a null view, passing i as both position and id.
                    view.performItemClick(null, i, i);
                }
            }
        }
        // Paused as it would be under another screen; tests resume it later to see the result.
        list.pause();
        return open(AddMemberActivity.class, shadowOf(activity).getNextStartedActivity());
    }

    /** Taps "album" and plays the gallery: it hands back a JPEG file's Uri. */
    private void pickPhoto(AddMemberActivity add, int size) throws Exception {
        // Granted ahead of the tap so the album button reaches the gallery intent checked next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        add.findViewById(R.id.select_from_album).performClick();
        Intent pick = shadowOf(add).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Named by size so two picks in one test get distinct files; newFile fails on a name
        // already taken.
        File photo = folder.newFile("photo" + size + ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(jpeg(size));
        }
        // Hands the file's Uri back as the gallery's result to the screen.
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    @Test
    public void theListShowsTheFaceServersMembers() throws Exception {
        // Added on the server before login; the list must show them in this order.
        faces().add("DefaultGroup", "Tom", jpeg(16));
        faces().add("DefaultGroup", "Ann", jpeg(16));
        openList("Tom", "Ann");
    }

    @Test
    public void aMemberAddedWithAPhotoAppearsInTheList() throws Exception {
        openList();
        AddMemberActivity add = openMember(null);
        pickPhoto(add, 24);
        ((EditText) add.findViewById(R.id.name_edit)).setText("Mia");
        add.findViewById(R.id.finish).performClick();
        StandInCloud.waitFor("the member to be added", 10, add::isFinishing);
        // The photo is also saved on the phone as the member's name plus .jpg, in the folder the
        // list passed as facedirpath.
        assertTrue(new File(add.getIntent().getStringExtra("facedirpath"), "Mia.jpg").exists());
        // Resumed as on return from the member screen; the list must then show the new member.
        list.resume();
        waitForMembers("Mia");
        // Width 24 is the picked photo, so the server got that file.
        assertEquals(24, width(faces().members().get(0).photo));
    }

    @Test
    public void aMembersPhotoIsReplaced() throws Exception {
        faces().add("DefaultGroup", "Tom", jpeg(16));
        openList("Tom");
        AddMemberActivity edit = openMember("Tom");
        edit.findViewById(R.id.change_img).performClick();
        pickPhoto(edit, 32);
        edit.findViewById(R.id.finish).performClick();
        StandInCloud.waitFor("the photo to be replaced", 10, edit::isFinishing);
        // Width 32 rather than the seeded 16 shows the new photo replaced the old one.
        assertEquals(32, width(faces().members().get(0).photo));
    }

    @Test
    public void aDeletedMemberLeavesTheList() throws Exception {
        faces().add("DefaultGroup", "Tom", jpeg(16));
        faces().add("DefaultGroup", "Ann", jpeg(16));
        openList("Tom", "Ann");
        AddMemberActivity edit = openMember("Tom");
        edit.findViewById(R.id.delete_face).performClick();
        StandInCloud.waitFor("the member to be deleted", 10, edit::isFinishing);
        list.resume();
        waitForMembers("Ann");
        // The deletion reached the server too, leaving only Ann.
        assertEquals("Ann", faces().members().get(0).name);
    }

    @Test
    public void anEmptyNameIsRefused() throws Exception {
        openList();
        AddMemberActivity add = openMember(null);
        pickPhoto(add, 24);
        add.findViewById(R.id.finish).performClick();
        StandInCloud.waitFor("the refusal", 10, () -> {
            // Moves the main looper on 300 ms per poll, so a toast held back by pacing can appear.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Toast toast = ShadowToast.getLatestToast();
            // Compares the toast's text with the message for an empty name.
            return toast != null && "名字不能为空".equals(
                    ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString());
        });
        // Refused: the screen stays open and the server gets no member.
        assertFalse(add.isFinishing());
        assertTrue(faces().members().isEmpty());
    }
}
