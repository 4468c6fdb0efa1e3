/*
 * Builds a sample event content folder on disk and packs it into a zip for tests. write puts into
 * the folder a manifest.xml naming three items, XML activity and defines files, and an SQLite
 * course database, with the version in each file name. zip then stores whatever files that folder
 * holds, so write has to run on the folder first.
 */
package com.norbera.common;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * An event's content at one version: manifest.xml with its activity, defines and course files.
 */
public class TestContent {

    public static File write(File dir, int version) throws IOException {
        dir.mkdirs();
        // The manifest names items only by base name and type; the files on disk add "_" plus the
        // version and an extension matching the type, e.g. version 3 gives activity_3.xml,
        // defines_3.xml and course_3.jet.
        Files.writeString(new File(dir, "manifest.xml").toPath(), "<manifest version=\"" + version + "\">"
                + "<item name=\"activity\" type=\"xml\"/><item name=\"defines\" type=\"xml\"/>"
                + "<item name=\"course\" type=\"jet\"/></manifest>");
        Files.writeString(new File(dir, "activity_" + version + ".xml").toPath(), "<activity/>");
        // The VERSION define repeats the manifest version, e.g. <define name="VERSION">3</define>
        // for version 3.
        Files.writeString(new File(dir, "defines_" + version + ".xml").toPath(),
                "<defines><define name=\"VERSION\">" + version + "</define></defines>");
        // The .jet file is a real SQLite database holding one empty course table; closing it
        // releases the file before it is zipped.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "course_" + version + ".jet"), null);
        db.execSQL("CREATE TABLE course (name TEXT)");
        db.close();
        return dir;
    }

    /**
     * A package of the files in dir.
     */
    public static void zip(File dir, File zip) throws IOException {
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Each file becomes a top-level entry under its own name, so the archive is as flat as
            // the folder that write produces.
            for (File file : dir.listFiles()) {
                out.putNextEntry(new ZipEntry(file.getName()));
                Files.copy(file.toPath(), out);
            }
        }
    }
}
