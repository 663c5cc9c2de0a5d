/*
 * Walks the lock's administrator password through three steps: it is set first, then changed from
 * the hub, then used from the live view to open the lock. Screens open through the LockScreens
 * rule, which keeps them on a stack. Every submit is followed by one alert, read with
 * screens.alert() and dismissed with screens.confirm() before the next action.
 */
package com.privaria.lock;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvevan.veyes.R;
import com.privaria.camera.PreviewActivity;
import com.privaria.stand.server.LiveDevices;
import com.privaria.testing.ShadowGLSurfaceViewWithSurface;
import com.privaria.testing.StandInCloud;
import com.privaria.widget.dialogs.PasswordDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The lock's administrator password: set after binding, then changed from the hub; it opens the lock. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {
    /**
     * Order 0 makes the cloud the outer rule: it is up before LockScreens logs in, and it is torn
     * down after the screens are destroyed.
     */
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
        // With the first flag set, the old-password field is hidden and the skip tip shows, so an
        // empty old password is submitted.
        assertEquals(View.GONE, first.findViewById(R.id.old_psd_layout).getVisibility());
        assertEquals(first.getString(R.string.ignore_set_administrator_password),
                ((TextView) first.findViewById(R.id.tips_ignore)).getText().toString());
        submit(first, "", "135790");
        assertEquals(first.getString(R.string.change_pd_success), screens.alert());
        screens.confirm();
        screens.back();

        screens.openHub();
        ChangePasswordActivity change = screens.click(R.id.change_password, ChangePasswordActivity.class);
        // A wrong old password draws the open_lock_ret1 answer and clears the new password field,
        // and the screen stays open for a retry.
        submit(change, "000000", "246802");
        assertEquals(change.getString(R.string.open_lock_ret1), screens.alert());
        screens.confirm();
        assertEquals("", ((EditText) change.findViewById(R.id.new_psd)).getText().toString());
        submit(change, "135790", "246802");
        assertEquals(change.getString(R.string.change_pd_success), screens.alert());
        screens.confirm();
        // Only the correct old password finishes the screen.
        assertEquals(true, change.isFinishing());
    }

    @Test
    @Config(shadows = ShadowGLSurfaceViewWithSurface.class)
    public void theLiveViewOpensTheLockWithThePasswordSetHere() throws Exception {
        // Sets the password directly in the server's lock state, skipping the first-set screen.
        LiveDevices.of(cloud.server).state(LockScreens.LOCK).lockPassword = "135790";
        screens.openHub();
        ChangePasswordActivity change = screens.click(R.id.change_password, ChangePasswordActivity.class);
        submit(change, "135790", "246802");
        assertEquals(change.getString(R.string.change_pd_success), screens.alert());
        screens.confirm();
        screens.back();

        PreviewActivity live = screens.openLiveView();
        // The new password opens the lock and the old one is refused.
        assertEquals(live.getString(R.string.open_lock_ret0), openLock(live, "246802"));
        assertEquals(live.getString(R.string.open_lock_ret1), openLock(live, "135790"));
    }

    /** Types the password into the dialog of the live view's open button; returns the lock's answer. */
    private String openLock(PreviewActivity live, String password) throws Exception {
        live.findViewById(R.id.preview_lock_open).performClick();
        PasswordDialog dialog = (PasswordDialog) ShadowDialog.getLatestDialog();
        for (char digit : password.toCharArray()) {
            // Key codes for 0 to 9 are consecutive, so '7' maps to KEYCODE_0 + 7, which is
            // KEYCODE_7.
            dialog.passwordView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + digit - '0'));
        }
        // The lock's answer to the typed password arrives as the next alert.
        String answer = screens.alert();
        screens.confirm();
        return answer;
    }

    private static void submit(ChangePasswordActivity screen, String old, String password) {
        ((EditText) screen.findViewById(R.id.old_psd)).setText(old);
        ((EditText) screen.findViewById(R.id.new_psd)).setText(password);
        ((EditText) screen.findViewById(R.id.confirm_new_psd)).setText(password);
        screen.findViewById(R.id.ok).performClick();
    }
}
