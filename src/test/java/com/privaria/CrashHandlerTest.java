/*
 * Checks the app's uncaught-exception handler. A recorder is set as the default handler before the
 * app starts and is restored in finally, so other tests keep their handler. An exception on a
 * worker thread must show the crash toast and never reach the recorder. One on the main thread
 * must reach the recorder exactly once, even after two starts.
 */
package com.privaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.pelvevan.veyes.R;
import com.privaria.testing.StandInCloud;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    @Test
    public void anUncaughtExceptionShowsTheCrashToastInsteadOfEndingTheApp() throws Exception {
        final List<Throwable> passedOn = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Set before startApp, so the app's own handler, installed during start, sees this
        // recorder as the one it replaced.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn.add(ex));
        try {
            cloud.startApp();
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("broken");
            });
            worker.start();
            // Joining makes sure the handler has run before the looper is idled.
            worker.join();
            // The toast is shown through the main looper, so it is idled before the check.
            ShadowLooper.idleMainLooper();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.crash_tip), ShadowToast.getTextOfLatestToast());
        // An empty list shows the worker's exception stayed with the app's handler.
        assertTrue(passedOn.isEmpty());
    }

    /** The main thread's looper ends with its exception, so no toast could show: the app ends as without the handler. */
    @Test
    public void anUncaughtExceptionOnTheMainThreadGoesToThePreviousHandler() throws Exception {
        final List<Throwable> passedOn = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn.add(ex));
        IllegalStateException broken = new IllegalStateException("broken");
        try {
            cloud.startApp();
            // A second start must not wrap the handler again, or the recorder would receive the
            // exception twice.
            cloud.startApp();
            // Calls whatever default handler is now installed, as if the main looper's thread had
            // thrown.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), broken);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }

        // Exactly the same exception object, and exactly once.
        assertEquals(Arrays.asList(broken), passedOn);
    }
}
