// Stand-in for Geyser's Identifier (not served here): a namespaced id, "minecraft" when no namespace is given.
package org.geysermc.geyser.api.util;

public final class Identifier {
    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier of(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? new Identifier("minecraft", id) : new Identifier(id.substring(0, colon), id.substring(colon + 1));
    }

    public String path() { return path; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier other && other.namespace.equals(namespace) && other.path.equals(path);
    }

    @Override
    public int hashCode() { return toString().hashCode(); }

    @Override
    public String toString() { return namespace + ":" + path; }
}
