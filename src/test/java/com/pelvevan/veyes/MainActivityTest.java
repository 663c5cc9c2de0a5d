/*
 * Exercises MainActivity's own screen. The tests cover switching the four bottom tabs, which hide
 * or show one fragment each; leaving on the second back press; and the policy dialog. The dialog
 * appears when the "agree_policy" preference is absent, agreeing is remembered across starts, and
 * declining logs the user out. The helper clears that preference and saves an account before a
 * start.
 */
package com.pelvevan.veyes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Fragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.privaria.cloud.CloudConfig;
import com.privaria.fragment.TabAlbumFragment;
import com.privaria.fragment.TabCameraFragment;
import com.privaria.fragment.TabMessageFragment;
import com.privaria.fragment.TabMineFragment;
import com.privaria.testing.StandInCloud;
import com.privaria.widget.TabControlView;
import com.privaria.widget.dialogs.PolicyDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    @Test
    public void startsWithFourTabsAndEachTabShowsItsPage() {
        MainActivity activity = cloud.startApp();
        TabControlView tabs = (TabControlView) activity.findViewById(R.id.main_navigation_bar);
        String[] pages = {TabCameraFragment.class.getSimpleName(), TabAlbumFragment.class.getSimpleName(),
                TabMessageFragment.class.getSimpleName(), TabMineFragment.class.getSimpleName()};

        assertEquals(4, tabs.getChildCount());
        // Visits every tab, including a jump from 0 to 2 and a return to 0, so switching works in
        // any direction and not only in order.
        for (int tab : new int[] {0, 2, 1, 3, 0}) {
            tabs.getTabButton(tab).performClick();
            // Fragment show and hide run as posted transactions, so the looper is run before the
            // fragments are checked.
            ShadowLooper.idleMainLooper();
            for (int page = 0; page < pages.length; page++) {
                Fragment fragment = activity.getFragmentManager().findFragmentByTag(pages[page]);
                // Exactly one page is visible after each click: the fragment at the clicked index.
                // The page name is used as the assertion message.
                assertEquals(pages[page], page != tab, fragment.isHidden());
            }
            assertEquals(tab, activity.getCurrentTab());
        }
    }

    @Test
    public void backTwiceLeaves() {
        MainActivity activity = cloud.startApp();

        // The first press only arms leaving. The second finishes the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void policyDialogShowsOnFirstStartAndAgreeingIsRemembered() {
        firstStartWithSavedAccount();
        cloud.startApp();
        Dialog policy = ShadowDialog.getLatestDialog();
        assertTrue(policy instanceof PolicyDialog && policy.isShowing());

        policy.findViewById(R.id.tv_policy_agree).performClick();
        assertFalse(policy.isShowing());
        // A second start after agreeing shows no new dialog, so the latest dialog is still the one
        // that was dismissed.
        cloud.startApp();
        assertSame(policy, ShadowDialog.getLatestDialog());
    }

    @Test
    public void decliningThePolicyLogsOut() throws Exception {
        firstStartWithSavedAccount();
        MainActivity activity = cloud.startApp();
        final ListView list = (ListView) activity.findViewById(R.id.lv_camera_device_list);
        // Waits until the devices are listed, so declining happens while a logged-in session
        // exists.
        StandInCloud.waitFor("the device list", 20,
                () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

        Dialog policy = ShadowDialog.getLatestDialog();
        policy.findViewById(R.id.tv_policy_deny).performClick();

        // The logout is seen through the current user no longer reporting a social login.
        StandInCloud.waitFor("the logout", 20, () -> !CloudConfig.curUser().isSocialLogin());
        assertFalse(policy.isShowing());
        // Declining leaves the preference unset or false, so the dialog would appear again on the
        // next start.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("agree_policy", false));
    }

    private void firstStartWithSavedAccount() {
        // Uses commit rather than apply, so the removal is written before the app reads
        // preferences.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .remove("agree_policy").commit();
        cloud.saveAccount("anna@home.example", "anna-secret");
    }
}
