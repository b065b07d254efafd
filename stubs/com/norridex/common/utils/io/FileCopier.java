// Replacement for the maker's utility library: copying files and directories.
package com.norridex.common.utils.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileCopier {

    private FileCopier() {
    }

    /**
     * Copies the files of src into dst, creating dst when needed. Subdirectories are copied too
     * when recursive is set, otherwise they are skipped.
     */
    public static void copyDirectory(File src, File dst, boolean recursive) throws IOException {
        if (!src.isDirectory()) {
            throw new IOException("Not a directory: " + src);
        }
        if (!dst.isDirectory() && !dst.mkdirs()) {
            throw new IOException("Cannot create directory: " + dst);
        }
        File[] files = src.listFiles();
        if (files == null) {
            throw new IOException("Cannot list directory: " + src);
        }
        for (int i = 0; i < files.length; i++) {
            File target = new File(dst, files[i].getName());
            if (files[i].isDirectory()) {
                if (recursive) {
                    copyDirectory(files[i], target, true);
                }
            } else {
                copyFile(files[i], target);
            }
        }
    }

    /** Copies one file, replacing dst; dst's parent directory must exist. */
    public static void copyFile(File src, File dst) throws IOException {
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
