/*
 * Inflates every XML file under the layout resource folder inside a Robolectric activity. Any
 * layout whose views (custom ones included) cannot be built fails the test, and the failure names
 * that layout.
 */
package com.pelvevan.veyes;

import static org.junit.Assert.assertNotNull;

import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    /** Every layout the app names inflates with the views its classes are (custom ones included). */
    @Test
    public void everyLayoutInflates() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        // The path is relative to the test's working directory, so the test only finds the layouts
        // when run from the module root.
        for (String file : new File("src/main/res/layout").list()) {
            String name = file.replace(".xml", "");
            try {
                // The R.layout field is found by the file name without ".xml". A missing field
                // throws a checked exception that leaves the test directly.
                int id = R.layout.class.getField(name).getInt(null);
                // A parent is passed but not attached, so root layout params are resolved the same
                // way as in real use.
                assertNotNull(inflater.inflate(id, new FrameLayout(activity), false));
            } catch (RuntimeException e) {
                // Wraps the runtime failure so the report says which layout failed.
                throw new AssertionError("layout " + name, e);
            }
        }
    }
}
