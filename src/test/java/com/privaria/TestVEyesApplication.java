package com.privaria;

import com.privaria.cloud.CloudConfig;
import com.privaria.cloud.CloudUtil;
import com.privaria.widget.CustomToast;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;

/**
 * Robolectric runs this in place of VEyesApplication (its "Test" name) and makes a new one for
 * every test in the same JVM; the app's process-wide CloudConfig, cloud connection, push type,
 * toast pacing and EventBus of the test before are cleared first, as a new process would have
 * them (the old bus may hold the previous test's screens, and a delivery to the main thread that
 * the looper's reset dropped, after which it delivers nothing there), and then the real start-up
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
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
            Field toastPacing = CustomToast.class.getDeclaredField("lastShowTime");
            toastPacing.setAccessible(true);
            toastPacing.set(null, 0L);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        pushType = PushType.WX_PUSH;
        super.onCreate();
    }
}
