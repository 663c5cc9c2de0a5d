package com.privaria.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.pelvevan.veyes.R;
import com.privaria.cloud.CloudUtil;
import com.privaria.testing.StandInCloud;
import com.privaria.widget.PasswordView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

/** Scheduled passwords from the lock hub. */
@RunWith(RobolectricTestRunner.class)
public class LockSetNormalPwActivityTest {
    /**
     * Order 0 puts the cloud rule outside the screens rule. The server is up before LockScreens is
     * set up with it, and it stops only after the screens are torn down.
     */
    @Rule(order = 0)
    public StandInCloud cloud = new StandInCloud();
    @Rule(order = 1)
    public LockScreens screens = new LockScreens(cloud);

    @Test
    public void scheduledPasswordIsAddedSharedEditedAndDeleted() throws Exception {
        screens.openHub();
        screens.click(R.id.temporary_psd, NormalpwdExistActivity.class);
        LockSetNormalPwActivity add = screens.click(R.id.add_tmp_pwd, LockSetNormalPwActivity.class);
        ((EditText) add.findViewById(R.id.lock_set_et_name)).setText("Nanny");
        PasswordView password = (PasswordView) add.findViewById(R.id.lock_set_pd);
        // Appends the six digits one by one rather than setting the whole text at once.
        for (char digit : "314159".toCharArray()) {
            password.append(String.valueOf(digit));
        }
        add.findViewById(R.id.ok).performClick();
        assertEquals(add.getString(R.string.lock_set_normal_pw_notice_4), screens.alert());
        screens.confirm();
        assertEquals(Arrays.asList("Nanny"), rowsOnReturn());

        LockSetNormalPwActivity edit = screens.clickItem(R.id.tmppwd_list, 0, LockSetNormalPwActivity.class);
        // today, all day, every weekday, any number of times
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        String text = screens.share(R.id.share_iv);
        // The share text carries the record as query fields. repeat=127 has all seven low bits set
        // (1111111 in binary), matching every weekday in the comment above. The full text is the
        // assertion message, so a mismatch shows it.
        assertTrue(text, text.contains("password=314159&start=" + today + "0000&end=" + today + "2359&num=-2&repeat=127"));
        ((EditText) edit.findViewById(R.id.lock_set_et_name)).setText("Cook");
        edit.findViewById(R.id.ok).performClick();
        assertEquals(edit.getString(R.string.lock_set_normal_pw_notice_4), screens.alert());
        screens.confirm();
        assertEquals(Arrays.asList("Cook"), rowsOnReturn());

        LockSetNormalPwActivity delete = screens.clickItem(R.id.tmppwd_list, 0, LockSetNormalPwActivity.class);
        delete.findViewById(R.id.lock_set_bt_del).performClick();
        assertEquals(delete.getString(R.string.lock_set_normal_pw_notice_9), screens.alert());
        screens.confirm();
        assertEquals(Collections.emptyList(), rowsOnReturn());

        // the hub's list, which the other lock screens check new passwords against
        screens.top().findViewById(R.id.back_image).performClick();
        // Counted before going back, because back returns to the hub, and the hub's reload answers
        // with su-normalpwds, which also refills FingerprintActivity.normalPasswords.
        int mark = screens.replies.size();
        screens.back();
        screens.awaitReply("su-normalpwds", mark);
        assertEquals(Collections.emptyList(), FingerprintActivity.normalPasswords);
    }

    @Test
    public void anEleventhScheduledPasswordIsRefused() throws Exception {
        for (int i = 0; i < 10; i++) {
            // Loads ten records straight into the client, as if the lock had sent them. With i = 0
            // the fields give password 100000 and name Guest0, in the order start date, end date,
            // start time, end time, weekdays, uses, password, name.
            CloudUtil.getInstance().handleLockNormalPw(LockScreens.LOCK, null,
                    "20250101_20251231_0800_1800_62_-2_10000" + i + "_Guest" + i);
        }
        screens.openHub();
        int mark = screens.replies.size();
        NormalpwdExistActivity list = screens.click(R.id.temporary_psd, NormalpwdExistActivity.class);
        screens.awaitReply("su-normalpwds", mark);
        assertEquals(10, screens.rows(R.id.tmppwd_list).size());
        // With ten already kept, the add tap only shows notice_8 and starts no screen.
        list.findViewById(R.id.add_tmp_pwd).performClick();
        assertEquals(list.getString(R.string.lock_set_normal_pw_notice_8), LockScreens.toastText());
        assertNull(screens.started());
    }

    /** A list answer that comes while a new password is being written (none kept yet) is not its answer. */
    @Test
    public void anEmptyListIsNotTakenForTheNewPasswordsAnswer() throws Exception {
        screens.openHub();
        screens.click(R.id.temporary_psd, NormalpwdExistActivity.class);
        screens.click(R.id.add_tmp_pwd, LockSetNormalPwActivity.class);
        int mark = screens.replies.size();
        // A null list arrives while the add screen is still open; the test passes only if no alert
        // dialog comes from it.
        CloudUtil.getInstance().handleLockNormalPw(LockScreens.LOCK, null, null);
        screens.awaitReply("su-normalpwds", mark);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The list's rows once the finished screen above it has gone. */
    private java.util.List<String> rowsOnReturn() throws Exception {
        // Counted before back, so the wait is for the reload the list screen does on returning,
        // not for an earlier reply.
        int mark = screens.replies.size();
        screens.back();
        screens.awaitReply("su-normalpwds", mark);
        return screens.rows(R.id.tmppwd_list);
    }
}
