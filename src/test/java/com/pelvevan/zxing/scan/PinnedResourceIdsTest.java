/*
 * Checks that the hand-written R classes of two packages use the same numbers as the app's
 * generated R. For each nested type (id, layout and so on), every field is compared with the field
 * of the same name in com.pelvevan.veyes.R$<type>. A type or field missing from the generated R
 * makes the reflective lookup throw, so that also fails the test.
 */
package com.pelvevan.zxing.scan;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class PinnedResourceIdsTest {

    @Test
    public void handWrittenIdsMatchTheGeneratedOnes() throws Exception {
        assertSameIds(com.pelvevan.zxing.scan.R.class);
        assertSameIds(com.media.tool.R.class);
    }

    private static void assertSameIds(Class<?> handWritten) throws Exception {
        for (Class<?> type : handWritten.getDeclaredClasses()) {
            Class<?> generated = Class.forName("com.pelvevan.veyes.R$" + type.getSimpleName());
            for (Field field : type.getDeclaredFields()) {
                String name = handWritten.getName() + "." + type.getSimpleName() + "." + field.getName();
                // The message is the full hand-written field name, for example
                // com.pelvevan.zxing.scan.R.id.x, so a mismatch names the field.
                assertEquals(name, field.getInt(null), generated.getField(field.getName()).getInt(null));
            }
        }
    }
}
