package com.privaria;

import com.privaria.cloud.CloudConfig;
import com.privaria.cloud.CloudUtil;
import com.privaria.widget.CustomToast;

import java.lang.reflect.Field;

/**
 * Robolectric runs this in place of VEyesApplication (its "Test" name) and makes a new one for
 * every test in the same JVM; the app's process-wide CloudConfig, toast pacing and cloud
 * connection of the test before are cleared first, as a new process would have them, and then the real start-up
 * runs.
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
            Field lastShowTime = CustomToast.class.getDeclaredField("lastShowTime");
            lastShowTime.setAccessible(true);
            lastShowTime.set(null, 0L);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
