// Stand-in for the Paper server API: typed key/value data on an item.
package org.bukkit.persistence;

import java.util.*;
import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();
    /**
     * The type is ignored and the value is stored as given, without Paper's conversion through
     * toPrimitive.
     */
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { values.put(key, value); }
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        return type.getComplexType().isInstance(v) ? type.getComplexType().cast(v) : null;
    }
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) { return get(key, type) != null; }
    public Set<NamespacedKey> getKeys() { return new LinkedHashSet<>(values.keySet()); }
    public boolean isEmpty() { return values.isEmpty(); }
    public void copyTo(PersistentDataContainer other, boolean replace) { values.forEach((k, v) -> { if (replace || !other.values.containsKey(k)) other.values.put(k, v); }); }
    public boolean equals(Object o) { return o instanceof PersistentDataContainer c && c.values.equals(values); }
    public int hashCode() { return values.hashCode(); }
}
