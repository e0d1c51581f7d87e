/*
 * Extracts every entry of a zip file into a destination folder and reports success as a boolean.
 * doUnzip opens the archive, walks its entries in order and passes each one to unzipEntry.
 * unzipEntry checks the entry's canonical path, then creates a directory or copies the file data
 * through 64 KB buffers. setCopyLarge chooses between the two commons-io copy methods and takes
 * effect only if called before doUnzip.
 */
package mivavo.lib.common;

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

    static final String TAG = UnZipTask.class.getCanonicalName();

    final String destinationFolder;
    final String zipFilePath;
    /**
     * When true, IOUtils.copyLarge counts the bytes in a long. IOUtils.copy still copies past
     * Integer.MAX_VALUE bytes but returns -1; the count is unused here either way.
     */
    boolean copyLarge = false;
    Context context;

    public UnZipTask(Context context, String zipFilePath, String destinationFolder) {
        this.destinationFolder = destinationFolder;
        this.zipFilePath = zipFilePath;
        this.context = context;
    }

    public void setCopyLarge(boolean copyLarge) {
        this.copyLarge = copyLarge;
    }

    public String getDestinationPath()
    {
        return destinationFolder;
    }

    public boolean doUnzip() {
        return unZipFile(zipFilePath, destinationFolder);
    }

    private boolean unZipFile(String zipFilePath, String destinationFolder) {

        // A null path, or a file that ZipFile cannot open, gives false without touching the
        // destination.
        if (zipFilePath == null) return false;

        File file = new File(zipFilePath);
        ZipFile zipFile;

        try {
            zipFile = new ZipFile(file);
        } catch (Exception ioException) {

            return false;
        }

        Enumeration zipFileEntries = zipFile.entries();

        // stop extracting after the first entry that fails
        boolean out = true;
        while (zipFileEntries.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) zipFileEntries.nextElement();
            // Because && short-circuits, unzipEntry stops being called once out is false, though
            // the remaining entries are still enumerated.
            out = out && unzipEntry(zipFile, entry, destinationFolder);
        }

        try {
            zipFile.close();
        } catch (IOException e) {
        }

        System.gc();
        // True only if every entry extracted.
        return out;
    }

    private boolean unzipEntry(ZipFile zipFile, ZipEntry entry, String destinationFolder) {
        boolean ok = true;
        try {
            // reject entries that would be written outside the destination folder
            String fileCanonicalPath = new File(destinationFolder, entry.getName()).getCanonicalPath();
            String baseCanonicalPath = new File(destinationFolder).getCanonicalPath();
            if (!isInsideFolder(baseCanonicalPath, fileCanonicalPath)) {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        if (entry.isDirectory()) {
            File file = new File(destinationFolder, entry.getName());
            // A directory that already exists counts as success; otherwise the result of mkdirs
            // decides.
            if (file.exists()) return true;
            return file.mkdirs();
        } else {
            File file = new File(destinationFolder, entry.getName());
            // Parent folders are created for file entries even when the archive lists no directory
            // entry for them.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            BufferedInputStream inputStream = null;
            BufferedOutputStream outputStream = null;

            try {
                inputStream = new BufferedInputStream(zipFile.getInputStream(entry), 64 * 1024);

            } catch (Exception e) {
                ok = false;
            }

            // If the input failed to open, inputStream is still null and the copy throws. ok then
            // becomes false and the empty output file is deleted below.
            try {

                outputStream = new BufferedOutputStream(new FileOutputStream(file), 64 * 1024);
                if (copyLarge)
                    IOUtils.copyLarge(inputStream, outputStream);
                else
                    IOUtils.copy(inputStream, outputStream);
                outputStream.flush();

            } catch (Exception e) {
                ok = false;
            }

            // Both streams are closed whether or not the copy succeeded, and errors from close are
            // ignored.
            if (outputStream != null) try {
                outputStream.close();
            } catch (Exception e) {
            }

            if (inputStream != null) try {
                inputStream.close();
            } catch (Exception e) {
            }

            if (!ok) {
                file.delete();
            }

            // The result is read back from the file system: a deleted partial file gives false, a
            // written one true.
            return file.exists();

        }

    }

    private static boolean isInsideFolder(String baseCanonicalPath, String fileCanonicalPath) {
        // The folder itself counts as inside, e.g. for an entry named ".".
        if (fileCanonicalPath.equals(baseCanonicalPath)) return true;
        // Adding the separator stops a sibling such as /data/app2 from passing as inside
        // /data/app, which a bare prefix test would allow.
        String prefix = baseCanonicalPath.endsWith(File.separator)
                ? baseCanonicalPath
                : baseCanonicalPath + File.separator;
        return fileCanonicalPath.startsWith(prefix);
    }

}
