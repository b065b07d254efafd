// Replacement for the maker's utility library: file helpers.
package com.norridex.common.utils.io;

import java.io.File;

public class FileUtils {

    private FileUtils() {
    }

    /**
     * Deletes everything inside dir, recursively, but keeps dir itself. Does nothing when dir
     * does not exist or is not a directory. Files that cannot be deleted are left.
     */
    public static void clearDirectory(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            // a symbolic link is deleted as a link, never followed
            if (files[i].isDirectory() && !java.nio.file.Files.isSymbolicLink(files[i].toPath())) {
                clearDirectory(files[i]);
            }
            files[i].delete();
        }
    }
}
