package com.norbera.common.Utils;

import java.util.Arrays;

public class EPUtility {
    private EPUtility() {}

    /**
     * Compares dotted numeric versions; returns false when either can't be read, else puts the
     * sign of a against b in result[0]. commonPartsOnly compares only the parts both have
     * (9.3.2.1234 equals 9.3.2); otherwise a missing part counts as 0.
     */
    public static boolean CompareAppVersions(String a, String b, int[] result, boolean commonPartsOnly) {
        int[] va, vb;
        try {
            va = Arrays.stream(a.trim().split("\\.")).mapToInt(Integer::parseInt).toArray();
            vb = Arrays.stream(b.trim().split("\\.")).mapToInt(Integer::parseInt).toArray();
        } catch (RuntimeException e) {
            return false;
        }
        int parts = commonPartsOnly ? Math.min(va.length, vb.length) : Math.max(va.length, vb.length);
        result[0] = 0;
        for (int i = 0; i < parts && result[0] == 0; i++) {
            result[0] = Integer.compare(i < va.length ? va[i] : 0, i < vb.length ? vb[i] : 0);
        }
        return true;
    }
}
