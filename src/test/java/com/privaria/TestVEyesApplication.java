package com.privaria;

import com.privaria.cloud.CloudConfig;
import com.privaria.cloud.CloudUtil;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;

/**
 * Robolectric runs this in place of VEyesApplication (its "Test" name) and makes a new one for
 * every test in the same JVM; the app's process-wide CloudConfig, event bus and cloud connection
 * of the test before are cleared first, as a new process would have them, and then the real
 * start-up runs. (An event bus whose main-thread delivery was cut off by the looper reset at the
 * end of a test delivers nothing more.)
 */
public class TestVEyesApplication extends VEyesApplication {
    @Override
    public void onCreate() {
        if (CloudUtil.getInstance() != null) {
            CloudUtil.getInstance().destroy();
        }
        try {
            Field instance = CloudConfig.class.getDeclaredField("sInst");
            instance.setAccessible(true);
            instance.set(null, null);
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
