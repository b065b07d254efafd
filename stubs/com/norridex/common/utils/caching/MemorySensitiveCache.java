// Replacement for the maker's utility library: a map that holds its values softly.
package com.norridex.common.utils.caching;

import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A Map whose values are kept through SoftReferences, so the garbage collector may drop them
 * when memory runs low. A dropped value reads as absent (get returns null). Not synchronized.
 */
public class MemorySensitiveCache extends AbstractMap {

    private final Map map = new HashMap();

    public Object get(Object key) {
        SoftReference ref = (SoftReference) map.get(key);
        if (ref == null) {
            return null;
        }
        Object value = ref.get();
        if (value == null) {
            map.remove(key);
        }
        return value;
    }

    public Object put(Object key, Object value) {
        SoftReference old = (SoftReference) map.put(key, new SoftReference(value));
        return old == null ? null : old.get();
    }

    public Object remove(Object key) {
        SoftReference old = (SoftReference) map.remove(key);
        return old == null ? null : old.get();
    }

    public boolean containsKey(Object key) {
        return get(key) != null;
    }

    public void clear() {
        map.clear();
    }

    public int size() {
        purge();
        return map.size();
    }

    /** A snapshot of the entries whose values are still held. */
    public Set entrySet() {
        Set result = new HashSet();
        for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            Object value = ((SoftReference) e.getValue()).get();
            if (value != null) {
                result.add(new SimpleImmutableEntry(e.getKey(), value));
            }
        }
        return result;
    }

    private void purge() {
        for (Iterator it = map.values().iterator(); it.hasNext();) {
            if (((SoftReference) it.next()).get() == null) {
                it.remove();
            }
        }
    }
}
