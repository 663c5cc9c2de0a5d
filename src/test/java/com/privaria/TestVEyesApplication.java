/*
 * Replaces the application in tests. It resets static singletons by reflection, sets the default
 * push type and the external storage root, and only then runs the real start-up. The resets come
 * before super.onCreate(); otherwise start-up would find the previous test's instances.
 */
package com.privaria;

import com.privaria.cloud.CloudConfig;
import com.privaria.cloud.CloudDeviceInfo;
import com.privaria.cloud.CloudUtil;
import com.privaria.utils.HttpRequestManager;
import com.privaria.widget.CustomToast;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Robolectric runs this in place of VEyesApplication (its "Test" name) and makes a new one for
 * every test in the same JVM; the app's process-wide state of the test before (CloudConfig, the
 * cloud connection, the HTTP worker, the EventBus, the work-mode list, the toast pacing, the push
 * type, AppPrefs' display and touch modes) is cleared first, as a new process would have it (the
 * old bus may hold the previous test's screens, and a delivery to the main thread that the looper's
 * reset dropped, after which it delivers nothing there), and then the real start-up runs. AppPrefs' folders are fixed once per
 * process, under the first test's external storage, so every test's external storage is that one
 * (the file provider's roots have to hold those folders).
 */
public class TestVEyesApplication extends VEyesApplication {
    @Override
    public void onCreate() {
        // Closes the connection left by the previous test before start-up makes a new one.
        if (CloudUtil.getInstance() != null) {
            CloudUtil.getInstance().destroy();
        }
        try {
            // Private field names of the app and of EventBus; if one is renamed, getDeclaredField
            // throws and the error comes back as IllegalStateException.
            clear(CloudConfig.class, "sInst", null);
            // the HTTP worker the previous test's MainActivity released, its event bus with that
            // test's screens still subscribed, and the work-mode serial list it fetched
            clear(HttpRequestManager.class, "instance", null);
            clear(EventBus.class, "defaultInstance", null);
            // Reset to an empty array, not null.
            clear(CloudDeviceInfo.class, "supportWorkModeSerialNums", new String[0]);
            // Zero, as a new process starts with.
            clear(CustomToast.class, "lastShowTime", 0L);
            clear(AppPrefs.class, "instance", null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The static push type is reset to the default so the manufacturer check in start-up
        // starts from the same value in every test.
        pushType = PushType.WX_PUSH;
        // vpaiDir is read after AppPrefs' instance is cleared; its parent folder becomes the
        // external storage root.
        ShadowEnvironment.setExternalStorageDirectory(new File(AppPrefs.vpaiDir).getParentFile().toPath());
        super.onCreate();
    }

    /**
     * Sets a static field whatever its access; value must fit the field's type or set() throws.
     */
    private static void clear(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
