/*
 * Walks the fingerprint screens the same way as door cards. A name screen from the hub starts
 * enrolment, the fingerprint list shows the new name, and an item tap opens the same name screen
 * to rename or delete it. The test also opens the name screen from the list's make_code_right_ctrl
 * view and checks that a name already kept is refused before anything starts. Each change is
 * confirmed by going back and waiting for the su-fingerlist reply before reading the rows.
 */
package com.privaria.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvevan.veyes.R;
import com.privaria.testing.StandInCloud;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** Fingerprints from the lock hub: enrolled, renamed, a kept name refused, deleted. */
@RunWith(RobolectricTestRunner.class)
public class UpdateFingerActivityTest {
    @Rule(order = 0)
    public StandInCloud cloud = new StandInCloud();
    @Rule(order = 1)
    public LockScreens screens = new LockScreens(cloud);

    @Test
    public void fingerprintIsEnrolledRenamedAndDeletedAndAKeptNameIsRefused() throws Exception {
        screens.openHub();
        UpdateFingerActivity add = screens.click(R.id.add_fingerprint, UpdateFingerActivity.class);
        ((EditText) add.findViewById(R.id.new_name)).setText("Kids");
        final AddFingerActivity enrolment = screens.click(R.id.ok, AddFingerActivity.class);
        final TextView status = (TextView) enrolment.findViewById(R.id.finger_status);
        // Waits up to 10 seconds, running the main looper, for the status label to show the ok
        // string.
        StandInCloud.waitFor("the enrolment", 10, () -> status.getText().toString().equals(enrolment.getString(R.string.ok)));
        status.performClick();
        screens.back();

        int mark = screens.replies.size();
        screens.click(R.id.fingerprint_exist, FingerprintExistActivity.class);
        screens.awaitReply("su-fingerlist", mark);
        assertEquals(Arrays.asList("Kids"), screens.rows(R.id.finger_list));

        UpdateFingerActivity rename = screens.clickItem(R.id.finger_list, 0, UpdateFingerActivity.class);
        ((EditText) rename.findViewById(R.id.new_name)).setText("Grandpa");
        rename.findViewById(R.id.ok).performClick();
        assertEquals(rename.getString(R.string.fretcode_ok), screens.alert());
        screens.confirm();
        // Counted just before back, so the wait is for the list's reload after the rename.
        mark = screens.replies.size();
        screens.back();
        screens.awaitReply("su-fingerlist", mark);
        assertEquals(Arrays.asList("Grandpa"), screens.rows(R.id.finger_list));

        UpdateFingerActivity again = screens.click(R.id.make_code_right_ctrl, UpdateFingerActivity.class);
        ((EditText) again.findViewById(R.id.new_name)).setText("Grandpa");
        again.findViewById(R.id.ok).performClick();
        assertEquals(again.getString(R.string.name_is_repeat), LockScreens.toastText());
        assertNull(screens.started());
        // Leaves the refused screen so the list is back on top for the delete step.
        again.findViewById(R.id.back_image).performClick();
        screens.back();

        UpdateFingerActivity delete = screens.clickItem(R.id.finger_list, 0, UpdateFingerActivity.class);
        delete.findViewById(R.id.delete_finger).performClick();
        assertEquals(delete.getString(R.string.fretcode_ok), screens.alert());
        screens.confirm();
        mark = screens.replies.size();
        screens.back();
        screens.awaitReply("su-fingerlist", mark);
        assertEquals(Collections.emptyList(), screens.rows(R.id.finger_list));
        // An empty list shows the no_fingerprint view.
        assertEquals(View.VISIBLE, screens.top().findViewById(R.id.no_fingerprint).getVisibility());
    }
}
