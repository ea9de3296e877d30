// Stand-in for the Paper API (org.bukkit.NamespacedKey): a namespace:key pair, only what the add-on calls.
package org.bukkit;

import java.util.Locale;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }

    /** "ns:key" or "key" (minecraft namespace); null when it is not a valid key. */
    public static NamespacedKey fromString(String s) {
        if (s == null || s.isBlank() || !s.toLowerCase(Locale.ROOT).equals(s) || s.indexOf(' ') >= 0) return null;
        int i = s.indexOf(':');
        return i < 0 ? minecraft(s) : i == 0 || i == s.length() - 1 ? null
                : new NamespacedKey(s.substring(0, i), s.substring(i + 1));
    }

    public String getKey() { return key; }
    @Override public String toString() { return namespace + ":" + key; }
    @Override public boolean equals(Object o) { return o instanceof NamespacedKey k && k.toString().equals(toString()); }
    @Override public int hashCode() { return toString().hashCode(); }
}
