/*
 * Checks which push channel start-up picks for each phone maker. For each maker it builds a fresh
 * test application, runs its start-up and reads the static push type it leaves behind.
 */
package com.privaria;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.privaria.VEyesApplication.PushType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class VEyesApplicationTest {

    @Test
    public void picksThePushChannelByManufacturer() {
        // A maker not matched, here samsung, keeps the default WX_PUSH; vivo is given in lowercase
        // as here.
        assertEquals(PushType.MI_PUSH, pushTypeOn("Xiaomi"));
        assertEquals(PushType.HMS_PUSH, pushTypeOn("HUAWEI"));
        assertEquals(PushType.OPPO_PUSH, pushTypeOn("OPPO"));
        assertEquals(PushType.VIVO_PUSH, pushTypeOn("vivo"));
        assertEquals(PushType.WX_PUSH, pushTypeOn("samsung"));
    }

    /** The application started on a phone of this maker, as in a new process (no Play services here). */
    private static PushType pushTypeOn(String manufacturer) {
        ShadowBuild.setManufacturer(manufacturer);
        // Reset before each start so the previous maker's result does not carry over.
        VEyesApplication.pushType = PushType.WX_PUSH;
        Application app = new TestVEyesApplication();
        // attach gives the new application its base context before onCreate; it is hidden, so it
        // is called by reflection.
        ReflectionHelpers.callInstanceMethod(Application.class, app, "attach",
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        app.onCreate();
        return VEyesApplication.pushType;
    }
}
