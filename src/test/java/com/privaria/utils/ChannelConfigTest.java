/*
 * Checks ChannelConfig's static flags under a plain Application: debug_flag 2 is stored in the
 * default shared preferences, ChannelConfig is constructed, and the test reads the channel name
 * and the flags back.
 */
package com.privaria.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A plain Application replaces the app's own, so none of the app's startup code runs before the
 * test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChannelConfigTest {

    @Test
    public void channelComesFromTheManifestAndSwitchesFromTheDebugFlag() {
        Context context = RuntimeEnvironment.getApplication();
        // With debug_flag at 2, the assertions below expect debugOn false and voiceStreamOn true.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("debug_flag", 2).commit();

        // The new instance is thrown away; only the static fields it leaves behind are checked.
        new ChannelConfig(context);

        assertEquals("general", ChannelConfig.getChannelName(context));
        assertTrue(ChannelConfig.generalChannel);
        assertFalse(ChannelConfig.vpaihomeChannel);
        assertFalse(ChannelConfig.debugOn);
        assertTrue(ChannelConfig.voiceStreamOn);
    }
}
