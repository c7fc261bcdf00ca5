/*
 * Checks two static helpers of CommonStaticUtilities. One loads a class from its fully qualified
 * name. The other derives a major release number from the "os.version" system property; because
 * that test rewrites a JVM-wide property, it restores the saved value in a finally block.
 */
package com.syrobex.common.utilities.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class CommonStaticUtilitiesTest {

    @Test
    void loadsClassesByNameOrRejectsUnknownOnes() {
        assertSame(Fragmenter.class, CommonStaticUtilities.loadClass("com.syrobex.common.utilities.lib.Fragmenter"));
        // A name that cannot be resolved must raise IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> CommonStaticUtilities.loadClass("com.example.Missing"));
    }

    @Test
    void readsTheEnterpriseLinuxVersionFromTheKernelVersion() {
        String saved = System.getProperty("os.version");
        try {
            // The number comes from the "elN" part of the kernel string: "el7" gives 7 and "el9_0"
            // gives 9, and a string without that part gives null.
            System.setProperty("os.version", "3.10.0-1160.el7.x86_64");
            assertEquals(7, CommonStaticUtilities.getCurrentOsVersionFromSystemProperties());
            System.setProperty("os.version", "5.14.0-70.13.1.el9_0.x86_64");
            assertEquals(9, CommonStaticUtilities.getCurrentOsVersionFromSystemProperties());
            System.setProperty("os.version", "6.1.0-18-arm64");
            assertNull(CommonStaticUtilities.getCurrentOsVersionFromSystemProperties());
        } finally {
            // Restoring the value keeps later tests in the same JVM reading the real property.
            System.setProperty("os.version", saved);
        }
    }
}
