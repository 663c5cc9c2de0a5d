/*
 * Logs into the app, opens the message tab, and checks its list against messages the cloud rule
 * pushes. The tests cover which messages show for the device and day, the downloaded picture's
 * bytes, and picking a day in the calendar popup. They also cover deleting a selected message both
 * locally and on the server. messageTab must run first, since it sets the main field the later
 * steps use.
 */
package com.privaria.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelvevan.veyes.MainActivity;
import com.pelvevan.veyes.R;
import com.privaria.calendarview.weiget.CalendarView;
import com.privaria.cloud.CloudConfig;
import com.privaria.cloud.CloudMsgInfo;
import com.privaria.testing.StandInCloud;
import com.privaria.widget.TabControlView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TabMessageFragmentTest {
    private static final String GARDEN = "BC20240000000001";
    /**
     * This path lies under the server's storage folder; the picture test compares the downloaded
     * file with stubs/server/storage plus this path.
     */
    private static final String GARDEN_PICTURE = "/" + GARDEN + "/1735690000.jpg";

    @Rule
    public StandInCloud cloud = new StandInCloud();
    private MainActivity main;

    @Test
    public void messagesPushedAfterLoginShowUnderTheirDeviceAndDayWithTheirPicture() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // The times are set minutes before now so both messages fall on today's date.
        cloud.addMessage(GARDEN, 10, now - 120, "event_pir", GARDEN_PICTURE, "");
        cloud.addMessage("DB20240000000002", 11, now - 300, "event_doorbell", "", "");
        ListView list = messageTab();

        // The doorbell message is pushed too, yet only the garden device's message is expected in
        // the list.
        StandInCloud.waitFor("today's garden message", 20, () -> list.getAdapter().getCount() == 1);
        CloudMsgInfo.MsgContent message = (CloudMsgInfo.MsgContent) list.getAdapter().getItem(0);
        assertEquals(10, message.msgidx);
        assertEquals(GARDEN, message.deviceid);
        File picture = new File(message.getLocalImgPath());
        // The file may exist before its download completes, so the test waits for a non-zero
        // length before comparing bytes.
        StandInCloud.waitFor("the picture", 20, () -> picture.length() > 0);
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/storage" + GARDEN_PICTURE).toPath()),
                Files.readAllBytes(picture.toPath()));
        ImageView snapshot = (ImageView) list.getChildAt(0).findViewById(R.id.msg_imageview_veyes);
        // the image loader hands its results over in batches after a short delay
        StandInCloud.waitWhileTimePasses("the picture shown", 20,
                () -> snapshot.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
    }

    @Test
    public void aDayPickedInTheCalendarShowsItsMessages() throws Exception {
        ListView list = messageTab();
        // A count of four stored messages shows the pushes after login have been saved, so the
        // calendar has days to show.
        StandInCloud.waitFor("the pushed messages", 20,
                () -> CloudConfig.getMsgStorage().getTotalCount() == 4);

        main.findViewById(R.id.msg_date_select).performClick();
        ShadowLooper.idleMainLooper();
        CalendarView calendar = (CalendarView) popupView().findViewById(R.id.calendar);
        Calendar day = new GregorianCalendar(2025, Calendar.JANUARY, 1);
        Calendar today = Calendar.getInstance();
        // This counts the presses of the left arrow needed to step back from today's month to
        // January of the target year; Calendar months count from 0, so a date fourteen months
        // later gives 12 + 2 = 14.
        int months = (today.get(Calendar.YEAR) - 2025) * 12 + today.get(Calendar.MONTH);
        for (int i = 0; i < months; i++) {
            popupView().findViewById(R.id.calendarLeft).performClick();
        }
        // The first of the month sits in the top week at its weekday column, counted from Sunday.
        // The touch aims at a cell's middle in a grid of seven columns and seven rows, with one
        // row above the first week. A Wednesday, cell 3, is hit at 3.5 sevenths across and 1.5
        // sevenths down.
        int cell = day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        float x = calendar.getWidth() / 7f * (cell % 7 + 0.5f);
        float y = calendar.getHeight() / 7f * (cell / 7 + 1.5f);
        // A down and an up at the same point make a tap that the CalendarView reads as a day
        // selection.
        calendar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        calendar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();

        // The picked day holds two messages, newest first: msgidx 2, then 1.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, ((CloudMsgInfo.MsgContent) list.getAdapter().getItem(0)).msgidx);
        assertEquals(1, ((CloudMsgInfo.MsgContent) list.getAdapter().getItem(1)).msgidx);
    }

    @Test
    public void selectedMessagesAreDeletedHereAndOnTheServer() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        cloud.addMessage(GARDEN, 10, now - 120, "event_pir", GARDEN_PICTURE, "");
        cloud.addMessage(GARDEN, 11, now - 60, "event_pir", GARDEN_PICTURE, "");
        ListView list = messageTab();
        StandInCloud.waitFor("today's garden messages", 20, () -> list.getAdapter().getCount() == 2);
        // The list is newest first, so position 1 is msgidx 10, the older message; its local
        // picture must exist before the delete so that its removal can be checked.
        CloudMsgInfo.MsgContent older = (CloudMsgInfo.MsgContent) list.getAdapter().getItem(1);
        File picture = new File(older.getLocalImgPath());
        StandInCloud.waitFor("the pictures", 20, () -> picture.exists());

        main.findViewById(R.id.btn_message_select).performClick();
        // In selection mode, a row click marks that message instead of opening it.
        list.performItemClick(list.getChildAt(1), 1, 1);
        main.findViewById(R.id.id_delete_msg).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        StandInCloud.waitFor("the message to go", 20, () -> list.getAdapter().getCount() == 1);
        assertEquals(11, ((CloudMsgInfo.MsgContent) list.getAdapter().getItem(0)).msgidx);
        assertFalse(picture.exists());
        StandInCloud.waitFor("the server to drop it", 20, () -> !serverMessageIds(GARDEN).contains(10L));
        // The server already holds msgidx 1 and 2 for this device besides the two added, so
        // deleting 10 leaves 1, 2 and 11 in that order.
        assertEquals(Arrays.asList(1L, 2L, 11L), serverMessageIds(GARDEN));
    }

    private ListView messageTab() {
        cloud.saveAccount("anna@home.example", "anna-secret");
        main = cloud.startApp();
        ((TabControlView) main.findViewById(R.id.main_navigation_bar)).getTabButton(2).performClick();
        // Tab 2 is the messages tab; idling the main looper runs the posted work that builds it.
        ShadowLooper.idleMainLooper();
        return (ListView) main.findViewById(R.id.listView_veyes_msg);
    }

    private static View popupView() {
        // The date picker opens as a popup window, so its views are reached through the latest
        // popup rather than through the activity.
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private List<Long> serverMessageIds(String deviceid) throws Exception {
        List<Long> ids = new ArrayList<>();
        // The ids are copied while holding cloud.server's lock, so the read doesn't interleave
        // with server code that synchronizes on the same object.
        synchronized (cloud.server) {
            for (JSONObject message : cloud.server.device(deviceid).messages) {
                ids.add(message.getLong("msgidx"));
            }
        }
        return ids;
    }
}
