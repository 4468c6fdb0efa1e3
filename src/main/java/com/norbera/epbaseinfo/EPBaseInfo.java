/*
 * Static holder of fixed application identifiers and a debug flag, read directly without creating
 * instances.
 */
package com.norbera.epbaseinfo;

public class EPBaseInfo {
    /**
     * The private constructor blocks instantiation, so members are reached only statically.
     */
    private EPBaseInfo() {}

    public static final String APPLICATION_ID = "com.norbera.ahaent";
    public static final boolean DEBUG = false;
    public static final String getAppAuthId() { return "YOUR_APP_AUTH_ID"; }
    public static final String getAppConfid() { return "AHAENT"; }
}
