/*
 * Downloads one content package and unpacks it into the event's folder, reporting the outcome
 * through three getters. download writes package_<version>.zip next to the content. unpack then
 * checks the zip's manifest.xml and that every file it lists is in the zip, before copying any
 * entry out. Any IOException in either step stops the rest, is kept in mError, and leaves the
 * success flags as far as they got. The flags are only ever set to true.
 */
package com.norbera.common.Manifest;

import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Fetches package_<version>.zip from the url into the event's folder and unpacks it there, its
 * manifest.xml last, so that a failed unpack leaves the old manifest in force.
 */
public class ManifestDownload {
    private static final String TAG = "ManifestDownload";

    private final String mConfid;
    private final int mVersion;
    private final String mUrl;
    private final boolean bPostProgress; // post a ManifestContentDownloadEvent for each file unpacked
    private boolean bDownloadSuccess = false;
    private boolean bUnpackSuccess = false;
    private String mError = "";

    public ManifestDownload(String confid, int version, String url, boolean postProgress) {
        mConfid = confid;
        mVersion = version;
        mUrl = url;
        bPostProgress = postProgress;
    }

    public boolean download() {
        File dir = new File(FilesUtil.getDir(mConfid));
        File zip = new File(dir, "package_" + mVersion + ".zip");
        try {
            // The file name is appended straight to mUrl, so mUrl must end with a slash. The event
            // folder must already exist, or the copy throws and counts as a failed download.
            try (InputStream in = new URL(mUrl + zip.getName()).openStream()) {
                Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // Set before unpacking, so callers can tell a failed fetch from a fetched file that
            // could not be unpacked, such as one that is not a zip.
            bDownloadSuccess = true;
            unpack(zip, dir);
            bUnpackSuccess = true;
            LogUtil.i(TAG, "Downloaded and unpacked " + zip.getName());
        } catch (IOException e) {
            mError = e.toString();
            LogUtil.e(TAG, "Download of " + zip.getName() + " failed: " + mError);
        }
        return bUnpackSuccess;
    }

    private void unpack(File zip, File dir) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip)) {
            ZipEntry manifest = zipFile.getEntry("manifest.xml");
            if (manifest == null) throw new IOException("No manifest.xml in " + zip.getName());
            List<ManifestItem> items = new ArrayList<>();
            try (InputStream in = zipFile.getInputStream(manifest)) {
                // The listed items are built only to get their file names. A version of -1 means
                // the manifest could not be read.
                if (ManifestParser.parse(in, mConfid, items) == -1) throw new IOException("Unreadable manifest.xml in " + zip.getName());
            }
            for (ManifestItem item : items) {
                String name = new File(item.mPath).getName();
                // Checks by bare file name at the zip's top level. For example, a package whose
                // manifest lists course with type jet at version 5 but lacks course_5.jet is
                // refused here, before anything is written.
                if (zipFile.getEntry(name) == null) throw new IOException("File not found: " + name + " in " + zip.getName());
            }
            List<? extends ZipEntry> entries = Collections.list(zipFile.entries());
            // Booleans sort false first, so manifest.xml ends up last while the stable sort keeps
            // the other entries in zip order.
            entries.sort(Comparator.comparing(entry -> entry.getName().equals("manifest.xml")));
            int unpacked = 0;
            for (ZipEntry entry : entries) {
                try (InputStream in = zipFile.getInputStream(entry)) {
                    Files.copy(in, new File(dir, entry.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                if (bPostProgress) {
                    // Counts from 1 up to the total number of entries, manifest.xml included.
                    EventBus.getDefault().post(new ManifestUpdateHandler.ManifestContentDownloadEvent(mConfid, ++unpacked, entries.size()));
                }
            }
        }
    }

    public boolean downloadSuccess() {
        return bDownloadSuccess;
    }

    public boolean unpackSuccess() {
        return bUnpackSuccess;
    }

    public String getError() {
        return mError;
    }

    public int getVersion() {
        return mVersion;
    }
}
