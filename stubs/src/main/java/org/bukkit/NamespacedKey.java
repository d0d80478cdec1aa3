// Stand-in for the Paper API, not the real one: a "namespace:key" name.
package org.bukkit;

public final class NamespacedKey {
    private final String name;

    private NamespacedKey(String name) { this.name = name; }

    /** A key without a namespace is in "minecraft"; null when either part has a character keys can't hold. */
    public static NamespacedKey fromString(String string) {
        int colon = string.indexOf(':');
        String namespace = colon <= 0 ? "minecraft" : string.substring(0, colon);
        String key = string.substring(colon + 1);
        if (!namespace.matches("[a-z0-9._-]+") || !key.matches("[a-z0-9._/-]+")) {
            return null;
        }
        return new NamespacedKey(namespace + ":" + key);
    }

    @Override
    public boolean equals(Object other) { return other instanceof NamespacedKey k && k.name.equals(name); }

    @Override
    public int hashCode() { return name.hashCode(); }

    @Override
    public String toString() { return name; }
}
