/*
 * Checks EPUtility.CompareAppVersions on dotted version strings, through a helper that asserts the
 * call succeeds and returns the sign passed back in a one-element array. The cases cover parts
 * compared as numbers, missing trailing parts counting as zero, and false for non-numeric, empty
 * or null input.
 */
package com.norbera.common.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EPUtilityTest {

    private static int compare(String a, String b, boolean commonPartsOnly) {
        int[] result = new int[1];
        assertTrue(EPUtility.CompareAppVersions(a, b, result, commonPartsOnly));
        return result[0];
    }

    @Test
    public void compareAppVersions() {
        assertEquals(-1, compare("9.4.0", "10.0", false));
        assertEquals(1, compare("9.3.10", "9.3.9", false));
        assertEquals(0, compare("9.3", "9.3.0", false));
        assertEquals(-1, compare("9.3", "9.3.1", false));
        // With commonPartsOnly the extra fourth part 1234 is ignored, giving 0; without it the
        // longer version counts as newer, giving 1.
        assertEquals(0, compare("9.3.2.1234", "9.3.2", true));
        assertEquals(1, compare("9.3.2.1234", "9.3.2", false));
        assertFalse(EPUtility.CompareAppVersions("9.x", "9.3", new int[1], false));
        assertFalse(EPUtility.CompareAppVersions("", "9.3", new int[1], true));
        assertFalse(EPUtility.CompareAppVersions(null, "9.3", new int[1], true));
    }
}
