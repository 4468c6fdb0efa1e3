/*
 * Loads the event's name-to-value defines from its XML file into a map when OpenFile, through
 * Open, is called, then answers lookups from that map. Lookups made before a successful open find
 * nothing and give the empty string.
 */
package com.norbera.common.Manifest;

import com.norbera.common.Utils.LogUtil;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The event's defines: <defines><define name="NAME">value</define>...</defines>
 */
public class DefinesXml extends ManifestItem {
    private static final String TAG = "DefinesXml";

    /**
     * Filled by Open. Duplicate names keep the value of the last define element, and a define
     * without a name attribute is stored under the empty key.
     */
    private final Map<String, String> mDefines = new HashMap<>();

    public DefinesXml(String path, String name) {
        super(path, name, ManifestType.ManifestTypeXml);
    }

    public boolean Open() {
        try {
            // Matches define elements at any depth, not only direct children of the root.
            NodeList defines = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(mPath))
                    .getElementsByTagName("define");
            for (int i = 0; i < defines.getLength(); i++) {
                Element define = (Element) defines.item(i);
                mDefines.put(define.getAttribute("name"), define.getTextContent());
            }
            return true;
        } catch (Exception e) {
            LogUtil.e(TAG, "Unable to read " + mPath + ": " + e);
            return false;
        }
    }

    @Override
    public boolean OpenFile() {
        return Open();
    }

    /**
     * The define's value, "" when it is not defined.
     */
    public String getDefine(String name) {
        String value = mDefines.get(name);
        return value == null ? "" : value;
    }
}
