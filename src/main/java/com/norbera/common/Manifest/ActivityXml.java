/*
 * A manifest XML item whose OpenFile parses the file at mPath into a DOM Document held in
 * mDocument. Any read or parse error is logged, OpenFile returns false, and the previous document
 * stays in place.
 */
package com.norbera.common.Manifest;

import com.norbera.common.Utils.LogUtil;

import org.w3c.dom.Document;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

public class ActivityXml extends ManifestItem {
    private static final String TAG = "ActivityXml";

    private Document mDocument;

    public ActivityXml(String path, String name) {
        super(path, name, ManifestType.ManifestTypeXml);
    }

    @Override
    public boolean OpenFile() {
        try {
            mDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(mPath));
            return true;
        } catch (Exception e) {
            LogUtil.e(TAG, "Unable to read " + mPath + ": " + e);
            return false;
        }
    }
}
