/*
 * Samples fifty passwords and checks each one's length, its count per character class and the
 * absence of the apostrophe.
 */
package com.syrobex.common.utilities.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class PasswordGeneratorUtilTest {

    @Test
    void passwordsMixLettersDigitsAndSpecialsWithoutQuotes() {
        PasswordGeneratorUtil generator = new PasswordGeneratorUtil();
        // Generation is random, so repeated samples raise the chance of catching a bad mix.
        for (int i = 0; i < 50; i++) {
            String password = generator.generateRandomPassword();
            assertEquals(16, password.length(), password);
            // The counts 5, 5, 4 and 2 add up to 16, so every character must fall in one of these
            // four classes.
            assertEquals(5, password.chars().filter(c -> c >= 'a' && c <= 'z').count(), password);
            assertEquals(5, password.chars().filter(c -> c >= 'A' && c <= 'Z').count(), password);
            assertEquals(4, password.chars().filter(c -> c >= '0' && c <= '9').count(), password);
            // The apostrophe lies inside the '!'..'/' range, so the check below keeps it out of
            // the two specials.
            assertEquals(2, password.chars().filter(c -> c >= '!' && c <= '/').count(), password);
            assertFalse(password.contains("'"), password);
        }
    }
}
