package com.privaria;

import com.privaria.cloud.CloudConfig;
import com.privaria.cloud.CloudUtil;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;

/**
 * Robolectric runs this in place of VEyesApplication (its "Test" name) and makes a new one for
 * every test in the same JVM; the app's process-wide CloudConfig, cloud connection and default
 * EventBus of the test before are cleared first, as a new process would have them, and then the
 * real start-up runs. (An EventBus left with a main-thread delivery pending when the test's looper
 * was reset would deliver nothing more.)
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
            Field eventBus = EventBus.class.getDeclaredField("defaultInstance");
            eventBus.setAccessible(true);
            eventBus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
