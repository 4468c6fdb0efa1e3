/*
 * Turns one manifest entry into a ManifestItem, with its path in the event folder, choosing the
 * subclass by the entry's name.
 */
package com.norbera.common.Manifest;

import com.norbera.common.Utils.FilesUtil;

import java.io.File;

public class ManifestItemFactory {
    private ManifestItemFactory() {}

    /**
     * The item for a manifest entry; typeName is the file's extension (xml, idx, png or jet).
     */
    static ManifestItem create(String confid, String name, String typeName, int version) {
        // An unknown or missing type attribute falls back to xml.
        ManifestItem.ManifestType type = ManifestItem.ManifestType.ManifestTypeXml;
        for (ManifestItem.ManifestType t : ManifestItem.ManifestType.values()) {
            if (t.extension.equals(typeName)) type = t;
        }
        // For example, confid AHAENT, name course, type jet and version 2 give <files
        // dir>/AHAENT/course_2.jet.
        String path = FilesUtil.getDir(confid) + "/" + name + "_" + version + "." + type.extension;
        // The subclass depends on the name alone, and each subclass fixes its own type whatever
        // typeName said.
        switch (name) {
            case "activity":
                return new ActivityXml(path, name);
            case "defines":
                return new DefinesXml(path, name);
            case "course":
                return new NorbeRaDatabase(path, name);
            default:
                return new ManifestItem(path, name, type);
        }
    }

    public static boolean FileExistsLocal(String fileName, String confid) {
        return new File(FilesUtil.getDir(confid), fileName).exists();
    }
}
