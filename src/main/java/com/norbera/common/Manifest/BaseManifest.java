/*
 * Keeps one configuration's manifest: the constructor or parseManifest hands mManifestList and the
 * confid to ManifestParser and takes the returned number as the version, with -1 meaning failure.
 * getItem then looks items up by name in that list. The activity, defines and course items are
 * fetched through getItem, opened on first use and cached in fields by getters synchronized on the
 * instance. CleanupManifestFilesBG deletes files left by versions below the current one, and
 * cleanupManifestFiles runs it on a background task.
 */
package com.norbera.common.Manifest;

import android.os.AsyncTask;
import android.util.Pair;

import com.norbera.common.App;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BaseManifest {

    private static final String TAG = "BaseManifest";

    /**
     * Used to locate the files directory and manifest; setConfid changes it without reparsing, so
     * the list and version stay those of the previous confid.
     */
    protected String mConfid = "";

    /**
     * Stays 0 until a parse returns something other than -1, and bounds which versions cleanup
     * deletes.
     */
    protected int mManifestVersion = 0;

    protected ActivityXml activityXml = null;

    protected NorbeRaDatabase epDatabase = null;

    protected DefinesXml definesXml = null;
    protected DefinesXml parentDefinesXml = null;

    protected List<ManifestItem> mManifestList = new ArrayList<>();

    protected ArrayList<Pair<String, String>> mAssetList = new ArrayList<Pair<String, String>>() {{
        add(Pair.create("data/manifest.xml", "manifest.xml"));
        add(Pair.create("data/alert.xml", "alert.xml"));
        add(Pair.create("data/alert.jet", "alert.jet"));
        add(Pair.create("data/ad.xml", "ad.xml"));
        add(Pair.create("data/Downloads.zip", ""));
        add(Pair.create("data/Images.zip", ""));
        add(Pair.create("data/Journal.zip", ""));
    }};

    protected BaseManifest() {
    }

    public BaseManifest(String confid) {
        mConfid = confid;
        // Unlike parseManifest, no asset fallback is tried here, so a failed local parse leaves
        // the version at 0.
        int version = ManifestParser.parseManifestLocalForContent(confid, mManifestList);
        if (version != -1) mManifestVersion = version;
    }

    public int parseManifest() {
        int retval = ManifestParser.parseManifestLocalForContent(mConfid, mManifestList);
        if (retval == -1) {
            LogUtil.w(TAG, "parseManifestLocalForContent failed");
            // Falls back to the asset copy only when the local manifest cannot be parsed; a second
            // -1 goes back to the caller with the version unchanged.
            retval = ManifestParser.parseManifestAssetForContent(mConfid, mManifestList);
            if (retval == -1) {
                LogUtil.e(TAG, "ParseManifestResource failed");
            }
        }
        if (retval != -1) mManifestVersion = retval;
        return retval;
    }

    public void setConfid(String confid) {
        mConfid = confid;
    }

    public String getManifestVersion() {
        return String.valueOf(mManifestVersion);
    }

    public boolean manifestExists() {
        return ManifestItemFactory.FileExistsLocal("manifest.xml", this.mConfid);
    }

    /**
     * Linear search that returns the first item whose name matches exactly, or null when none
     * does, which includes any call before a parse.
     */
    public ManifestItem getItem(String name) {
        LogUtil.v(TAG, "GetItem: " + name + " manifestList.size= " + mManifestList.size());
        for (int i = 0; i < mManifestList.size(); i++) {
            if (mManifestList.get(i).GetName().equals(name)) {
                LogUtil.v(TAG, "GetItem: " + name);
                return mManifestList.get(i);
            }
        }
        return null;
    }

    /**
     * Deletes per-version files for each version from 0 up to but not including mManifestVersion,
     * so the current version's files survive. For example, version 3 with an XML item named
     * defines removes defines_0.xml through defines_2.xml, plus package_N.zip and the three image
     * archives for N = 0..2. Returns true once any non-null item has been examined, whether or not
     * a file was deleted, so it returns false when the version is 0 or the list is empty.
     */
    public boolean CleanupManifestFilesBG() {
        boolean succeeded = false;
        boolean deleted = false;

        LogUtil.i(TAG, "Checking files for deletion");
        for (int version = 0; version < mManifestVersion; ++version) {
            String dir = FilesUtil.getDir(mConfid);
            String file = dir + "/package_" + version + ".zip";
            if (new File(file).delete()) {
                LogUtil.d(TAG, "Removed file: " + file);
            } else {
                LogUtil.w(TAG, "Unable to cleanup file: " + file);
            }
            file = dir + "/image_" + version + ".zip";
            new File(file).delete();
            file = dir + "/eventimages_" + version + ".zip";
            new File(file).delete();
            file = dir + "/staticimages_" + version + ".zip";
            new File(file).delete();

            for (int i = 0; i < mManifestList.size(); i++) {
                ManifestItem item = mManifestList.get(i);
                if (item != null) {
                    dir = FilesUtil.getDir(mConfid);
                    // Types outside the four cases keep this xml default.
                    String extension = "xml";
                    switch (item.GetType()) {
                        case ManifestTypeXml:
                            extension = "xml";
                            break;
                        case ManifestTypeIdx:
                            extension = "idx";
                            break;
                        case ManifestTypePng:
                            extension = "png";
                            break;
                        case ManifestTypeDb:
                            extension = "jet";
                            break;
                    }
                    file = dir + "/" + item.GetName() + "_" + version + "." + extension;
                    if (new File(file).delete()) {
                        LogUtil.i(TAG, "Removed file: " + file);
                        deleted = true;
                        succeeded = true;
                    } else succeeded = true;
                }

            }
        }
        if (deleted) {
            LogUtil.i(TAG, "Old Manifest Files Deleted");
        }
        return succeeded;
    }

    private class CleanupTask extends AsyncTask<Void,Void,Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            CleanupManifestFilesBG();
            return null;
        }
    }

    /**
     * Runs CleanupManifestFilesBG on an AsyncTask worker, so it returns before any file is
     * deleted.
     */
    public void cleanupManifestFiles() {
        CleanupTask task = new CleanupTask();
        task.execute();
    }

    /**
     * The item is cached even when OpenFile fails, so later calls return it without retrying the
     * open; a missing item leaves the field null and the lookup repeats on the next call.
     */
    public synchronized ActivityXml getActivityXml() {

        if (this.activityXml == null) {
            activityXml = (ActivityXml) getItem("activity");
            if (activityXml != null) {
                if (!activityXml.OpenFile()) {
                    LogUtil.e(TAG, "Unable to open activity xml file");
                }
            } else {
                LogUtil.w(TAG, "Unable to retrieve ActivityXml from manifest.getItem");
            }
        }
        return this.activityXml;
    }

    public synchronized NorbeRaDatabase getDatabase() {

        // A closed database is replaced by a fresh one from createDatabase, which may be null.
        if (this.epDatabase == null ||
                !this.epDatabase.isOpen()) {

            this.epDatabase = createDatabase();
        }
        return epDatabase;
    }

    /**
     * Ensures the event directory for the app's current confid exists, then opens the course item;
     * a missing item or a failed open gives null. Nothing is cached here; getDatabase does that.
     */
    public NorbeRaDatabase createDatabase() {

        FilesUtil.createEventDirectory(App.data().getCurrentConfid());

        NorbeRaDatabase db = (NorbeRaDatabase) getItem("course");
        if (db != null) {
            if (!db.OpenFile()) {
                return null;
            }
            return db;
        }
        return null;
    }

    public synchronized DefinesXml getDefinesXml() {

        if (this.definesXml == null) {

            this.definesXml = (DefinesXml) getItem("defines");
            if (this.definesXml != null) {
                if (!this.definesXml.OpenFile()) {
                    LogUtil.e(TAG, "Unable to open defines xml file");
                }
            } else {
                LogUtil.w(TAG, "Unable to retrieve definesXml from manifest.getItem");
            }
        }
        return this.definesXml;
    }

    /**
     * Built from a fixed relative path rather than from the manifest list, and kept after the
     * first call.
     */
    public DefinesXml getParentDefinesXml() {

        if (this.parentDefinesXml == null) {
            LogUtil.w(TAG, "Retrieving parentDefinesXml from raw");

            this.parentDefinesXml = new DefinesXml("./defines_0.xml", "defines");
            this.parentDefinesXml.Open();
        }
        return this.parentDefinesXml;
    }

}
