/*
 * Checks that Version parses firmware version strings leniently, treats null as empty, orders
 * versions numerically and converts them to an integer.
 */
package com.mellaro.shared.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Firmware versions as discovery replies and device_info carry them. */
@RunWith(RobolectricTestRunner.class)
public class VersionTest {

    @Test
    public void parsesLenientlyAndOrdersNumerically() {
        // Per this expectation, "2b" reads as 2, "x" as 0 and "4rc" as 4, so stray letters do not
        // reject the string.
        assertEquals("1.2.0.4", Version.version("1.2b.x.4rc").toString());
        assertTrue(Version.version(null).isEmpty());
        assertTrue(Version.version("1.10.0.0").compare(Version.version("1.9.0.0")) > 0);
        assertEquals(2300, Version.version("2.3.7.1").toInteger());
    }
}
