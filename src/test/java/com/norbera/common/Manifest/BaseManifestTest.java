/*
 * Tests BaseManifest against a version 2 event folder that TestContent writes, with leftover files
 * of older versions beside it.
 */
package com.norbera.common.Manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.norbera.common.TestContent;
import com.norbera.common.Utils.FilesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseManifestTest {
    private static final String CONFID = "EVENT";

    private File dir;
    private BaseManifest manifest;

    @Before
    public void setUp() throws Exception {
        dir = new File(FilesUtil.getDir(CONFID));
        // Version 2 content: the tests below expect three items, a define VERSION of 2, and
        // course_2.jet.
        TestContent.write(dir, 2);
        // Stale files of older versions, which the cleanup test expects to be deleted.
        for (String old : new String[]{"package_0.zip", "package_1.zip", "course_1.jet"}) {
            new File(dir, old).createNewFile();
        }
        manifest = new BaseManifest(CONFID);
    }

    @Test
    public void readsTheManifest() {
        assertEquals(2, manifest.parseManifest());
        assertTrue(manifest.manifestExists());
        assertEquals("2", manifest.getManifestVersion());
        assertEquals(ManifestItem.ManifestType.ManifestTypeDb, manifest.getItem("course").GetType());
        // An event with no local folder has no local manifest, and parseManifest then gives 0, the
        // version of the bundled copy.
        BaseManifest bundled = new BaseManifest("NONE");
        assertFalse(bundled.manifestExists());
        assertEquals(0, bundled.parseManifest());
    }

    @Test
    public void opensTheContentItems() {
        assertNotNull(manifest.getActivityXml());
        assertEquals("2", manifest.getDefinesXml().getDefine("VERSION"));
        assertTrue(manifest.getDatabase().isOpen());
    }

    @Test
    public void cleansUpOlderVersions() {
        // Files of versions below 2 must go, and course_2.jet must stay.
        assertTrue(manifest.CleanupManifestFilesBG());
        assertFalse(new File(dir, "package_0.zip").exists());
        assertFalse(new File(dir, "package_1.zip").exists());
        assertFalse(new File(dir, "course_1.jet").exists());
        assertTrue(new File(dir, "course_2.jet").exists());
    }

    @Test
    public void unreadableManifestGivesMinusOne() throws Exception {
        List<ManifestItem> items = new ArrayList<>();
        assertEquals(2, ManifestParser.parseManifestLocalForContent(CONFID, items));
        // A non-numeric version makes the next parse fail.
        Files.writeString(new File(dir, "manifest.xml").toPath(), "<manifest version=\"x\"/>");
        assertEquals(-1, ManifestParser.parseManifestLocalForContent(CONFID, items));
        // The three items from the earlier read survive, since parse only replaces the list after
        // a full read.
        assertEquals(3, items.size());
        // No local manifest file at all also gives -1.
        assertEquals(-1, ManifestParser.parseManifestLocalForVersion("NONE"));
    }
}
