// Stand-in for Minecraft's Identifier: a "namespace:path" id; the namespace defaults to minecraft.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {

    /**
     * Returns null when the text is not a valid id.
     */
    public static Identifier tryParse(String text) {
        int colon = text.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : text.substring(0, colon);
        String path = text.substring(colon + 1);
        if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+")) return null;
        return new Identifier(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
