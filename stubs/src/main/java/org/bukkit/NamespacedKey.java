/* Stand-in for the Bukkit API type org.bukkit.NamespacedKey, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit;

import java.util.Locale;
import java.util.regex.Pattern;

import org.bukkit.plugin.Plugin;

/**
 * A "namespace:key" identifier, such as the keys of persistent data or a type's id. Namespaces
 * allow [a-z0-9._-], keys also '/'.
 */
public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";

    private static final Pattern VALID_NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern VALID_KEY = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String key;

    /** Throws IllegalArgumentException when either part has characters a key may not have. */
    public NamespacedKey(String namespace, String key) {
        if (namespace == null || !VALID_NAMESPACE.matcher(namespace).matches()) {
            throw new IllegalArgumentException("Invalid namespace. Must be [a-z0-9._-]: " + namespace);
        }
        if (key == null || !VALID_KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("Invalid key. Must be [a-z0-9/._-]: " + key);
        }
        // This stub sets no length limit, but Bukkit rejects a key whose "namespace:key" text
        // reaches 256 characters.
        this.namespace = namespace;
        this.key = key;
    }

    /** A key in the plug-in's namespace (its name in lower case); the key is lower-cased too. */
    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key == null ? null : key.toLowerCase(Locale.ROOT));
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /**
     * Parses "namespace:key", or a bare "key" in the minecraft namespace; null when the text is
     * not a valid key.
     */
    public static NamespacedKey fromString(String string) {
        // Null or empty text gives null here, but Bukkit's fromString throws
        // IllegalArgumentException for it.
        if (string == null || string.isEmpty()) {
            return null;
        }
        String[] parts = string.split(":", 3);
        if (parts.length > 2) {
            return null;
        }
        String namespace = parts.length == 2 ? parts[0] : MINECRAFT;
        String key = parts.length == 2 ? parts[1] : parts[0];
        if (namespace.isEmpty()) {
            namespace = MINECRAFT;
        }
        if (!VALID_NAMESPACE.matcher(namespace).matches() || !VALID_KEY.matcher(key).matches()) {
            return null;
        }
        return new NamespacedKey(namespace, key);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey that && namespace.equals(that.namespace) && key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + key.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
