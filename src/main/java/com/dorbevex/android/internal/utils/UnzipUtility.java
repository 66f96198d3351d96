/*
 * The utility holds an archive path and a destination folder. unzip streams the entries in archive
 * order, creating folders and copying file bytes through a fixed 8 KB buffer. Any IOException,
 * including a missing archive, ends it with false. Files written before a failure or a rejected
 * entry stay on disk.
 */
package com.dorbevex.android.internal.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips an archive into a folder. An entry that would land outside the folder (zip slip) stops
 * the unzip with false.
 */
public class UnzipUtility {
    private final String zipFilePath;
    private final String destDirectory;

    public UnzipUtility(String zipFilePath, String destDirectory) {
        this.zipFilePath = zipFilePath;
        this.destDirectory = destDirectory;
    }

    public boolean unzip() {
        File destination = new File(destDirectory);
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFilePath))) {
            // Appending the separator makes the prefix check reject a sibling folder, e.g.
            // "/data/out2/x" when the root is "/data/out".
            String root = destination.getCanonicalPath() + File.separator;
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                File file = new File(destination, entry.getName());
                // Canonical paths resolve "..", so an entry named "../x" lands outside the root
                // and fails here.
                if (!file.getCanonicalPath().startsWith(root)) {
                    return false;
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Parent folders are created because an archive may list a file without, or
                    // before, its directory entry.
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        copy(zip, out);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // On a ZipInputStream, read returns -1 at the end of the current entry, which ends the
        // copy for that file only.
        for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
            out.write(buffer, 0, read);
        }
    }
}
