/*
 * Parses a manifest, from the event folder or from the APK's assets, into ManifestItems and
 * returns its version number. The four public entry points open the source and hand the stream to
 * parse, which ManifestDownload also calls on a zip entry. The ForVersion forms pass a throwaway
 * list and keep only the number.
 */
package com.norbera.common.Manifest;

import com.norbera.common.App;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads manifest.xml: <manifest version="N"><item name="NAME" type="xml|idx|png|jet"/>...</manifest>.
 * Each call returns the manifest's version, -1 when it can't be read.
 */
public class ManifestParser {
    private static final String TAG = "ManifestParser";
    /**
     * Path inside the APK's assets, read through the AssetManager.
     */
    private static final String ASSET_MANIFEST = "data/manifest.xml";

    private ManifestParser() {}

    public static int parseManifestLocalForContent(String confid, List<ManifestItem> list) {
        try (InputStream in = new FileInputStream(FilesUtil.getDir(confid) + "/manifest.xml")) {
            return parse(in, confid, list);
        } catch (IOException e) {
            return -1;
        }
    }

    public static int parseManifestAssetForContent(String confid, List<ManifestItem> list) {
        try (InputStream in = App.getContext().getAssets().open(ASSET_MANIFEST)) {
            return parse(in, confid, list);
        } catch (IOException e) {
            return -1;
        }
    }

    public static int parseManifestLocalForVersion(String confid) {
        return parseManifestLocalForContent(confid, new ArrayList<>());
    }

    public static int parseManifestAssetForVersion() {
        // Reads the bundled manifest with the app's current confid, so item paths point into that
        // event's folder.
        return parseManifestAssetForContent(App.data().getCurrentConfid(), new ArrayList<>());
    }

    /**
     * Fills the list afresh with the manifest's items; leaves it as it was when the manifest can't
     * be read.
     */
    static int parse(InputStream in, String confid, List<ManifestItem> list) {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            // A missing or non-numeric version attribute, such as version="x", throws
            // NumberFormatException and ends in -1.
            int version = Integer.parseInt(root.getAttribute("version"));
            List<ManifestItem> items = new ArrayList<>();
            NodeList nodes = root.getElementsByTagName("item");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element item = (Element) nodes.item(i);
                // Every item takes the manifest's version, so at version 2 an item named defines
                // with type xml becomes defines_2.xml.
                items.add(ManifestItemFactory.create(confid, item.getAttribute("name"), item.getAttribute("type"), version));
            }
            // Reached only after every item was built, so a failed parse never leaves the caller's
            // list half replaced.
            list.clear();
            list.addAll(items);
            return version;
        } catch (Exception e) {
            LogUtil.e(TAG, "Unable to read manifest: " + e);
            return -1;
        }
    }
}
