/*
 * Pins EmailUtil's two checks with examples: isValidEmail accepts a local part, @ and domain, and
 * it rejects a missing @, a missing domain, the empty string and null; isNumeric accepts digit
 * strings and also the empty string.
 */
package com.privaria.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EmailUtilTest {

    @Test
    public void registrationTakesOnlyWellFormedEmailAddresses() {
        assertTrue(EmailUtil.isValidEmail("someone@example.com"));
        assertFalse(EmailUtil.isValidEmail("someone.example.com"));
        assertFalse(EmailUtil.isValidEmail("someone@"));
        assertFalse(EmailUtil.isValidEmail(""));
        // A null address must give false rather than throw.
        assertFalse(EmailUtil.isValidEmail(null));
    }

    @Test
    public void lockPasswordsMustBeDigitsOnly() {
        assertTrue(EmailUtil.isNumeric("012345"));
        assertFalse(EmailUtil.isNumeric("12a456"));
        // The empty string passes as numeric, so a caller that needs at least one digit must check
        // the length itself.
        assertTrue(EmailUtil.isNumeric(""));
    }
}
