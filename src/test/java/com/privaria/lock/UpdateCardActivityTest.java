/*
 * Walks the door-card screens. The name screen opened from the hub refuses a bad name and hands a
 * good one to the enrolment screen, and from the card list the card is renamed and deleted. After
 * each change the test goes back and waits for the su-cardlist reply the list asks for. It then
 * compares the rows with what was just done, ending on the empty-list view.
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

/** Door cards from the lock hub: a name with a space refused, enrolled, renamed, deleted. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCardActivityTest {
    @Rule(order = 0)
    public StandInCloud cloud = new StandInCloud();
    @Rule(order = 1)
    public LockScreens screens = new LockScreens(cloud);

    @Test
    public void cardIsEnrolledRenamedAndDeletedAndANameWithASpaceIsRefused() throws Exception {
        screens.openHub();
        UpdateCardActivity add = screens.click(R.id.add_door_card, UpdateCardActivity.class);
        EditText name = (EditText) add.findViewById(R.id.new_name);
        name.setText("Front door");
        // A name with a space stops here with wrong_name_format, and no screen is started.
        add.findViewById(R.id.ok).performClick();
        assertEquals(add.getString(R.string.wrong_name_format), LockScreens.toastText());
        assertNull(screens.started());
        name.setText("Nanny");
        final AddCardActivity enrolment = screens.click(R.id.ok, AddCardActivity.class);
        final TextView status = (TextView) enrolment.findViewById(R.id.card_status);
        StandInCloud.waitFor("the enrolment", 10, () -> status.getText().toString().equals(enrolment.getString(R.string.ok)));
        status.performClick();
        screens.back();

        int mark = screens.replies.size();
        // The count is taken before opening the list, since the list asks for su-cardlist as it
        // opens.
        screens.click(R.id.door_card_exist, DoorCardExistActivity.class);
        screens.awaitReply("su-cardlist", mark);
        assertEquals(Arrays.asList("Nanny"), screens.rows(R.id.card_list));

        UpdateCardActivity rename = screens.clickItem(R.id.card_list, 0, UpdateCardActivity.class);
        ((EditText) rename.findViewById(R.id.new_name)).setText("Gardener");
        rename.findViewById(R.id.ok).performClick();
        assertEquals(rename.getString(R.string.fretcode_ok), screens.alert());
        screens.confirm();
        mark = screens.replies.size();
        screens.back();
        screens.awaitReply("su-cardlist", mark);
        assertEquals(Arrays.asList("Gardener"), screens.rows(R.id.card_list));

        UpdateCardActivity delete = screens.clickItem(R.id.card_list, 0, UpdateCardActivity.class);
        delete.findViewById(R.id.delete_card).performClick();
        assertEquals(delete.getString(R.string.fretcode_ok), screens.alert());
        screens.confirm();
        mark = screens.replies.size();
        screens.back();
        screens.awaitReply("su-cardlist", mark);
        assertEquals(Collections.emptyList(), screens.rows(R.id.card_list));
        // With no cards left, the list screen shows its no_card view.
        assertEquals(View.VISIBLE, screens.top().findViewById(R.id.no_card).getVisibility());
    }
}
