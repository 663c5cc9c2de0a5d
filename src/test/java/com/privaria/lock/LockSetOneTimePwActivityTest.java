/*
 * Creates, shares and deletes the lock's one-time password through the hub. After each return it
 * checks the record the hub keeps in FingerprintActivity.oneShotPassword, waiting for the
 * su-oneshotpwd reply first.
 */
package com.privaria.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvevan.veyes.R;
import com.privaria.testing.StandInCloud;
import com.privaria.widget.PasswordView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;

/** The one-time password from the lock hub. */
@RunWith(RobolectricTestRunner.class)
public class LockSetOneTimePwActivityTest {
    @Rule(order = 0)
    public StandInCloud cloud = new StandInCloud();
    @Rule(order = 1)
    public LockScreens screens = new LockScreens(cloud);

    @Test
    public void oneTimePasswordIsCreatedSharedAndDeleted() throws Exception {
        screens.openHub();
        LockSetOneTimePwActivity create = screens.click(R.id.one_time_psd, LockSetOneTimePwActivity.class);
        // Pressing OK before any password is made only shows the lock_one_pw_notice toast.
        create.findViewById(R.id.ok).performClick();
        assertEquals(create.getString(R.string.lock_one_pw_notice), LockScreens.toastText());
        // The tap on the password field fills it; the value read next is what the kept record must
        // hold at index 6.
        create.findViewById(R.id.lock_one_pd).performClick();
        String password = ((PasswordView) create.findViewById(R.id.lock_one_pd)).getPassword();
        create.findViewById(R.id.ok).performClick();
        assertEquals(create.getString(R.string.lock_set_normal_pw_notice_4), screens.alert());
        screens.confirm();
        // Count taken before back, so the wait is for the hub's reload after the save.
        int mark = screens.replies.size();
        screens.back();
        screens.awaitReply("su-oneshotpwd", mark);

        // start date _ end date _ start time _ end time _ weekdays _ uses _ password _ name
        String[] record = FingerprintActivity.oneShotPassword.split("_");
        assertEquals(password, record[6]);
        SimpleDateFormat minute = new SimpleDateFormat("yyyyMMddHHmm");
        // End date and time minus start date and time, in milliseconds. A start of 1200 and an end
        // of 1205 on the same day gives 300000, the five minutes asserted.
        long window = minute.parse(record[1] + record[3]).getTime() - minute.parse(record[0] + record[2]).getTime();
        assertEquals(5 * 60 * 1000, window);
        LockSetOneTimePwActivity shown = screens.click(R.id.one_time_psd, LockSetOneTimePwActivity.class);
        String text = screens.share(R.id.share_iv);
        assertTrue(text, text.contains("password=" + password + "&start=" + record[0] + record[2]
                + "&end=" + record[1] + record[3]));

        shown.findViewById(R.id.lock_one_bt_del).performClick();
        assertEquals(shown.getString(R.string.lock_set_normal_pw_notice_9), screens.alert());
        screens.confirm();
        mark = screens.replies.size();
        screens.back();
        screens.awaitReply("su-oneshotpwd", mark);
        // Once the password is deleted, the hub's copy is the empty string rather than null.
        assertEquals("", FingerprintActivity.oneShotPassword);
    }
}
