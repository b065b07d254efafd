package com.norridex.cumulus.ejp.webalbum.worker;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the generated index HTML pages
 */
class IndexFileFilter implements FilenameFilter {
    /**
     * Accepts files named index*.html
     *
     * @param dir  the directory of the file
     * @param name the file name
     * @return true for index pages
     */
    public boolean accept(File dir, String name) {
        // Matches on the name alone and is case-sensitive: "index.html" and "index2.html" pass,
        // while "Index.html" and "index.htm" do not.
        return name.startsWith("index") && name.endsWith(".html");
    }
}
