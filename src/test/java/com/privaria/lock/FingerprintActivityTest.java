/*
 * Checks that the lock hub loads the fingerprints, cards and passwords the lock holds. The test
 * enrols them through CloudUtil directly and waits until the lock's replies confirm the additions.
 * It then opens the hub and reads the static lists FingerprintActivity fills.
 */
package com.privaria.lock;

import static org.junit.Assert.assertEquals;

import com.privaria.cloud.CloudUtil;
import com.privaria.testing.StandInCloud;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The lock hub fetches what the lock keeps, for the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintActivityTest {
    @Rule(order = 0)
    public StandInCloud cloud = new StandInCloud();
    @Rule(order = 1)
    public LockScreens screens = new LockScreens(cloud);

    @Test
    public void hubKeepsTheLocksFingerprintsCardsAndPasswords() throws Exception {
        // Both password strings are passed to the lock unchanged and must come back verbatim.
        String scheduled = "20250101_20251231_0800_1800_62_-2_271828_Cleaner";
        String oneTime = "20250601_20250601_1200_1205_127_1_161803_OneShotPassword";
        CloudUtil.getInstance().fingerupdate(LockScreens.LOCK, "Kids", -1);
        CloudUtil.getInstance().cardUpdate(LockScreens.LOCK, "Nanny");
        CloudUtil.getInstance().handleLockNormalPw(LockScreens.LOCK, null, scheduled);
        CloudUtil.getInstance().handleLockOneShotPw(LockScreens.LOCK, oneTime, 1);
        // Waits for a fingerprint-add reply with an added field and a card-add reply with a name
        // field.
        StandInCloud.waitFor("the enrolments", 10, () -> enrolled("su-fingeradd", "added") && enrolled("su-cardadd", "name"));

        screens.openHub();
        // The fingerprint comes back with a number in front of its name.
        assertEquals(Arrays.asList("1-Kids"), FingerprintActivity.fingerprintList);
        assertEquals(Arrays.asList("Nanny"), FingerprintActivity.cardList);
        assertEquals(Arrays.asList(scheduled), FingerprintActivity.normalPasswords);
        assertEquals(oneTime, FingerprintActivity.oneShotPassword);
    }

    /**
     * Scans every reply the rule has recorded, not only those after a mark.
     */
    private boolean enrolled(String msg, String field) {
        for (JSONObject reply : screens.replies) {
            if (reply.optString("msg").equals(msg) && reply.has(field)) {
                return true;
            }
        }
        return false;
    }
}
