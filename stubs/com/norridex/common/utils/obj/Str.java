// Replacement for the maker's utility library: string helpers.
package com.norridex.common.utils.obj;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Str {

    private Str() {
    }

    /** True for null or for an object whose text is blank after trimming. */
    public static boolean isEmpty(Object o) {
        if (o == null) {
            return true;
        }
        String s = o.toString();
        return s == null || s.trim().length() == 0;
    }

    /** Percent-encodes text (UTF-8) for use in a URL; a space becomes %20. Null stays null. */
    public static String encode(String s) {
        if (s == null) {
            return null;
        }
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The bytes read as UTF-8 text. */
    public static String decode(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Replaces every occurrence of each key (its text) by String.valueOf(its value). Longer keys
     * go first, so a key never cuts a longer key that starts with it ("$a" vs "$ab").
     */
    public static String replaceAll(String text, Map map) {
        if (text == null || map == null || map.isEmpty()) {
            return text;
        }
        List entries = new ArrayList(map.entrySet());
        Collections.sort(entries, new Comparator() {
            public int compare(Object o1, Object o2) {
                return keyOf(o2).length() - keyOf(o1).length();
            }
        });
        String result = text;
        for (Iterator it = entries.iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            String key = keyOf(entry);
            if (key.length() > 0) {
                result = result.replace(key, String.valueOf(entry.getValue()));
            }
        }
        return result;
    }

    private static String keyOf(Object entry) {
        return String.valueOf(((Map.Entry) entry).getKey());
    }
}
