// Replacement for the maker's utility library: a thin wrapper over java.util.prefs.Preferences.
package com.norridex.common.utils.generic;

public class Preferences {

    private final java.util.prefs.Preferences node;

    private Preferences(java.util.prefs.Preferences node) {
        this.node = node;
    }

    /** The user preference node of the given class's package. */
    public static Preferences userNodeForPackage(Class c) {
        return new Preferences(java.util.prefs.Preferences.userNodeForPackage(c));
    }

    public int getInt(String key, int def) {
        return node.getInt(key, def);
    }

    public void putInt(String key, int value) {
        node.putInt(key, value);
    }
}
