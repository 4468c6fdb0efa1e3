/*
 * Reads and writes the app's update settings in the private preferences file named settings. Unset
 * values give 0 for the minimum manifest, true for updating over cell data, and false for the cell
 * data prompt.
 */
package com.norbera.common.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.norbera.common.App;

public class SettingsHelper {
    /**
     * The key strings are stored on the device and written directly by tests, so renaming one
     * loses saved values.
     */
    private static final String MINIMUM_MANIFEST_FOR_UPDATE = "minimum_manifest_for_update";
    private static final String UPDATE_OVER_CELL_DATA = "update_over_cell_data";
    private static final String PROMPTED_FOR_CELL_DATA = "prompted_for_cell_data";

    private SettingsHelper() {}

    private static SharedPreferences prefs() {
        return App.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static int getMinimumManifestForUpdate() {
        return prefs().getInt(MINIMUM_MANIFEST_FOR_UPDATE, 0);
    }

    public static void setMinimumManifestForUpdate(int version) {
        // apply writes to disk in the background, but readers see the new value at once.
        prefs().edit().putInt(MINIMUM_MANIFEST_FOR_UPDATE, version).apply();
    }

    public static boolean getUpdateOverCellData() {
        return prefs().getBoolean(UPDATE_OVER_CELL_DATA, true);
    }

    public static boolean getPromptedForCellData() {
        return prefs().getBoolean(PROMPTED_FOR_CELL_DATA, false);
    }
}
