/*
 * Extracts every entry of a zip archive into a destination folder and reports overall success as a
 * boolean. The caller builds it with the archive and target paths, may call setCopyLarge, then
 * calls doUnzip. doUnzip opens the archive, walks its entries in order and hands each one to
 * unzipEntry. unzipEntry checks the entry's canonical path against the destination, then creates a
 * directory or streams the entry to a file through 64 KiB buffers, and deletes the file when its
 * copy fails.
 */
package com.jalnotia.englishlistening.awabeapp;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public class UnZipTask {

    final String destinationFolder;
    final String zipFilePath;
    /**
     * False unless setCopyLarge is called before doUnzip; it chooses between IOUtils.copyLarge and
     * IOUtils.copy, which both copy the whole stream.
     */
    boolean copyLarge;
    Context context;

    static final String TAG = "com.jalnotia.englishlistening.awabeapp.UnZipTask";


    public UnZipTask(Context context, final String zipFilePath, final String destinationFolder) {
        copyLarge = false;

        this.destinationFolder = destinationFolder;
        this.zipFilePath = zipFilePath;
        this.context = context;

    }

    public void setCopyLarge(final boolean copyLarge) {
        this.copyLarge = copyLarge;

    }

    public String getDestinationPath() {
        return destinationFolder;

    }


    /**
     * True only when the archive opened and every entry was extracted.
     */
    public boolean doUnzip() {
        final boolean result = unZipFile(zipFilePath, destinationFolder);
        return result;
    }


    private boolean unZipFile(final String zipFilePath, final String destinationFolder) {
        if (zipFilePath == null)
            return false;

        final File zip = new File(zipFilePath);

        ZipFile zipfile;
        try {
            // A missing, unreadable or non-zip file returns false before anything is written.
            zipfile = new ZipFile(zip);
        } catch (Exception e) {
            return false;
        }

        Enumeration<? extends ZipEntry> enu = zipfile.entries();
        boolean ret = true;

        // Once an entry fails, the remaining entries are skipped.
        while (enu.hasMoreElements()) {
            ZipEntry entry = enu.nextElement();
            if (ret == false || unzipEntry(zipfile, entry, destinationFolder) == false) {
                ret = false;
            }
        }

        // A failure to close is ignored and does not change the result.
        try {
            zipfile.close();
        } catch (IOException e) {
        }

        System.gc();
        return ret;
    }

    /**
     * Returns true when the entry's directory or file exists afterwards, and false when the entry
     * would land outside outputDir or its copy failed.
     */
    private boolean unzipEntry(ZipFile zipfile, ZipEntry entry, String outputDir) {
        try {
            String canonicalOutputDir = new File(outputDir).getCanonicalPath();
            File newFile = new File(outputDir, entry.getName());
            String canonicalFilePath = newFile.getCanonicalPath();
            String outputDirPrefix = canonicalOutputDir.endsWith(File.separator)
                    ? canonicalOutputDir
                    : canonicalOutputDir + File.separator;
            // Canonical paths resolve ".." and links. With outputDir "/data/out", entry "../x"
            // resolves to "/data/x" and is rejected. The trailing separator also rejects a sibling
            // such as "/data/outside/a".
            if (!canonicalFilePath.equals(canonicalOutputDir)
                    && !canonicalFilePath.startsWith(outputDirPrefix)) {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        if (entry.isDirectory()) {

            File dir = new File(outputDir, entry.getName());
            // An existing directory counts as success; otherwise the result is whatever mkdirs
            // reports.
            if (dir.exists()) {
                return true;
            }
            boolean ret = dir.mkdirs();
            return ret;
        }

        File outputFile = new File(outputDir, entry.getName());
        // Parents are created here because an archive may list a file without, or before, its
        // directory entry.
        if (!outputFile.getParentFile().exists()) {
            outputFile.getParentFile().mkdirs();
        }

        boolean ret = true;
        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;

        try {
            // If the entry stream cannot be opened, ret becomes false and the copy below fails
            // too.
            inputStream = new BufferedInputStream(zipfile.getInputStream(entry), 65536);
        } catch (Exception e) {
            ret = false;
        }

        try {

            outputStream = new BufferedOutputStream(new FileOutputStream(outputFile), 65536);
            if (copyLarge) {
                IOUtils.copyLarge(inputStream, outputStream);
            } else {
                IOUtils.copy(inputStream, outputStream);
            }

            // Buffered bytes are pushed to the file before the streams are closed.
            outputStream.flush();

        } catch (Exception e) {
            ret = false;
        }

        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception e) {
            }
        }

        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
            }
        }

        // A failed copy removes the partial file, so the exists check below normally returns
        // false.
        if (ret == false) {
            outputFile.delete();
        }
        return outputFile.exists();
    }
}
