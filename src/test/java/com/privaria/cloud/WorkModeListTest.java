/*
 * Checks that CloudDeviceInfo.isSupportWokeMode answers from the serial-prefix list the app
 * fetches after its process starts, so a listed prefix is accepted and an unlisted one refused.
 */
package com.privaria.cloud;

import static org.junit.Assert.assertFalse;

import com.privaria.testing.StandInCloud;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The serial prefixes of the devices with a work-mode switch (SettingActivity), which the app
 * asks for when its process starts (HTTPS switchsuspendsns); the stand-in lists "BC2024"
 * (http.json), the garden camera's series.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkModeListTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON) // the app's process starts once the stand-in runs
    public void listedSeriesGetsTheWorkModeSwitch() throws Exception {
        // The list arrives asynchronously, so the test polls up to the limit of 10 before checking
        // the refusal; this serial begins with the listed BC2024.
        StandInCloud.waitFor("the work-mode list", 10, () -> CloudDeviceInfo.isSupportWokeMode(0, "BC2024000001"));
        assertFalse(CloudDeviceInfo.isSupportWokeMode(0, "DB2024000002"));
    }
}
