package com.privaria.lock;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvevan.veyes.R;
import com.privaria.testing.StandInCloud;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The lock's administrator password: set after binding, then changed from the hub. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {
    @Rule(order = 0)
    public StandInCloud cloud = new StandInCloud();
    @Rule(order = 1)
    public LockScreens screens = new LockScreens(cloud);

    @Test
    public void firstPasswordIsSetThenChangedOnlyWithTheRightOldOne() throws Exception {
        // as QrCodeActivity opens it once a lock is bound
        ChangePasswordActivity first = screens.open(ChangePasswordActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChangePasswordActivity.class)
                        .putExtra("deviceid", LockScreens.LOCK).putExtra("first", true));
        assertEquals(View.GONE, first.findViewById(R.id.old_psd_layout).getVisibility());
        assertEquals(first.getString(R.string.ignore_set_administrator_password),
                ((TextView) first.findViewById(R.id.tips_ignore)).getText().toString());
        submit(first, "", "135790");
        assertEquals(first.getString(R.string.change_pd_success), screens.alert());
        screens.confirm();
        screens.back();

        screens.openHub();
        ChangePasswordActivity change = screens.click(R.id.change_password, ChangePasswordActivity.class);
        submit(change, "000000", "246802");
        assertEquals(change.getString(R.string.open_lock_ret1), screens.alert());
        screens.confirm();
        assertEquals("", ((EditText) change.findViewById(R.id.new_psd)).getText().toString());
        submit(change, "135790", "246802");
        assertEquals(change.getString(R.string.change_pd_success), screens.alert());
        screens.confirm();
        assertEquals(true, change.isFinishing());
    }

    private static void submit(ChangePasswordActivity screen, String old, String password) {
        ((EditText) screen.findViewById(R.id.old_psd)).setText(old);
        ((EditText) screen.findViewById(R.id.new_psd)).setText(password);
        ((EditText) screen.findViewById(R.id.confirm_new_psd)).setText(password);
        screen.findViewById(R.id.ok).performClick();
    }
}
