/*
 * Deletes a file tree and copies one file to another with plain java.io streams. deleteRecursive
 * works depth first, and copy streams the bytes through a fixed buffer; the two methods share no
 * state.
 */
package com.lorderel.app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtility {

    /**
     * Delete a file, or a directory with everything in it. A missing path is left alone.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory == null || !fileOrDirectory.exists()) {
            return;
        }
        // Children go first because a directory that still holds entries can't be deleted.
        // listFiles gives null when listing fails, and then only the delete below is tried.
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Copy src to dst, replacing dst if it exists.
     */
    public void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            // The output opens inside the first try, so the input is still closed when dst can't
            // be opened.
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[8192];
                int len;
                // read returns -1 at the end of the stream. Each chunk is written with its real
                // length, so a 20,000 byte file goes out as 8192, 8192 and 3616 bytes.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                // The inner finally closes the output before the outer one closes the input,
                // whether or not a read or write threw.
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
