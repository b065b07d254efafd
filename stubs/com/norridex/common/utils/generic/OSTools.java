// Replacement for the maker's utility library: operating system checks.
package com.norridex.common.utils.generic;

import java.util.Locale;

public class OSTools {

    private OSTools() {
    }

    /** True when running on Windows. */
    public static boolean isWin() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("windows");
    }
}
