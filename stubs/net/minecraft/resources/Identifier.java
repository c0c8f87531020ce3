// Stand-in for Minecraft's Identifier: namespace:path, both lower case, "minecraft" when no namespace is given.
package net.minecraft.resources;

public final class Identifier {
    private static final String NAMESPACE_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789_-.";
    private static final String PATH_CHARS = NAMESPACE_CHARS + "/";

    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        if (!allowed(namespace, NAMESPACE_CHARS) || !allowed(path, PATH_CHARS)) {
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in identifier: " + namespace + ":" + path);
        }
        return new Identifier(namespace, path);
    }

    /** Returns null when the text is not a valid identifier. */
    public static Identifier tryParse(String text) {
        int colon = text.indexOf(':');
        String namespace = colon > 0 ? text.substring(0, colon) : "minecraft";
        String path = colon >= 0 ? text.substring(colon + 1) : text;
        return allowed(namespace, NAMESPACE_CHARS) && allowed(path, PATH_CHARS) ? new Identifier(namespace, path) : null;
    }

    private static boolean allowed(String text, String chars) {
        return text.chars().allMatch(c -> chars.indexOf(c) >= 0);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Identifier id && id.namespace.equals(namespace) && id.path.equals(path);
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
