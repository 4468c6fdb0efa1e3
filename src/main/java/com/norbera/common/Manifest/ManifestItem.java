/*
 * A content file known by path, name and type. The base OpenFile only checks that the file can be
 * read; subclasses override it to parse or open the file.
 */
package com.norbera.common.Manifest;

import java.io.File;

/**
 * One file of the event's content: <event dir>/<name>_<version>.<extension>.
 */
public class ManifestItem {

    public enum ManifestType {
        ManifestTypeXml("xml"), ManifestTypeIdx("idx"), ManifestTypePng("png"), ManifestTypeDb("jet");

        /**
         * The file extension used both to build the item's path and to match the manifest's type
         * attribute.
         */
        final String extension;

        ManifestType(String extension) {
            this.extension = extension;
        }
    }

    protected final String mPath;
    protected final String mName;
    protected final ManifestType mType;

    public ManifestItem(String path, String name, ManifestType type) {
        mPath = path;
        mName = name;
        mType = type;
    }

    public String GetName() {
        return mName;
    }

    public ManifestType GetType() {
        return mType;
    }

    public boolean OpenFile() {
        return new File(mPath).canRead();
    }
}
