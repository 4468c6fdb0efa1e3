/*
 * Builds event folder paths under the app's private files directory.
 */
package com.norbera.common.Utils;

import com.norbera.common.App;

import java.io.File;

public class FilesUtil {
    private FilesUtil() {}

    /**
     * The event's folder in the app's files dir.
     */
    public static String getDir(String confid) {
        return new File(App.getContext().getFilesDir(), confid).getPath();
    }

    public static void createEventDirectory(String confid) {
        // Creates any missing parent folders too; its result is ignored.
        new File(getDir(confid)).mkdirs();
    }
}
