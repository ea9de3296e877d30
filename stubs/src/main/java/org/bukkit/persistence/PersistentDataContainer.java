// Stand-in for the Paper API (org.bukkit.persistence.PersistentDataContainer): plugin data kept on an item.
package org.bukkit.persistence;

import java.util.HashMap;
import java.util.Map;

public class PersistentDataContainer {
    /**
     * Nothing can add values here, so every container stays empty, unlike Paper's.
     */
    private final Map<String, String> values = new HashMap<>();

    public boolean isEmpty() { return values.isEmpty(); }

    public PersistentDataContainer copy() {
        PersistentDataContainer c = new PersistentDataContainer();
        c.values.putAll(values);
        return c;
    }

    @Override public boolean equals(Object o) { return o instanceof PersistentDataContainer p && p.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }
}
