/*
 * Opens the event's course database read-only when OpenFile is called and keeps the handle. A
 * failed open is logged and returns false.
 */
package com.norbera.common.Manifest;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.norbera.common.Utils.LogUtil;

/**
 * The event's SQLite database, course_<version>.jet.
 */
public class NorbeRaDatabase extends ManifestItem {
    private static final String TAG = "NorbeRaDatabase";

    private SQLiteDatabase mDatabase;

    public NorbeRaDatabase(String path, String name) {
        super(path, name, ManifestType.ManifestTypeDb);
    }

    @Override
    public boolean OpenFile() {
        try {
            // Read-only, so nothing is written to the downloaded file through this handle.
            mDatabase = SQLiteDatabase.openDatabase(mPath, null, SQLiteDatabase.OPEN_READONLY);
            return true;
        } catch (SQLiteException e) {
            LogUtil.e(TAG, "Unable to open " + mPath + ": " + e);
            return false;
        }
    }

    public boolean isOpen() {
        // False before OpenFile has succeeded, and after the handle is closed.
        return mDatabase != null && mDatabase.isOpen();
    }
}
