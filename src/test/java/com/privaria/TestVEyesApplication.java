package com.privaria;

import com.privaria.cloud.CloudConfig;
import com.privaria.cloud.CloudDeviceInfo;
import com.privaria.cloud.CloudUtil;
import com.privaria.utils.HttpRequestManager;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;

/**
 * Robolectric runs this in place of VEyesApplication (its "Test" name) and makes a new one for
 * every test in the same JVM; the app's process-wide CloudConfig and cloud connection of the
 * test before are cleared first, as a new process would have them, and then the real start-up
 * runs.
 */
public class TestVEyesApplication extends VEyesApplication {
    @Override
    public void onCreate() {
        if (CloudUtil.getInstance() != null) {
            CloudUtil.getInstance().destroy();
        }
        try {
            clear(CloudConfig.class, "sInst", null);
            // the HTTP worker the previous test's MainActivity released, its event bus with that
            // test's screens still subscribed, and the work-mode serial list it fetched
            clear(HttpRequestManager.class, "instance", null);
            clear(EventBus.class, "defaultInstance", null);
            clear(CloudDeviceInfo.class, "supportWorkModeSerialNums", new String[0]);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    private static void clear(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
