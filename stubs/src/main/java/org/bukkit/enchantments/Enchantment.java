/* Stand-in for the Bukkit API type org.bukkit.enchantments.Enchantment, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

/** An enchantment type, known by its key. */
public class Enchantment {
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();

    /**
     * Only unbreaking is registered, so every other key gives null.
     */
    public static final Enchantment UNBREAKING = register("unbreaking");

    private final NamespacedKey key;

    private Enchantment(NamespacedKey key) {
        this.key = key;
    }

    private static Enchantment register(String key) {
        Enchantment enchantment = new Enchantment(NamespacedKey.minecraft(key));
        BY_KEY.put(enchantment.key, enchantment);
        return enchantment;
    }

    public NamespacedKey getKey() {
        return key;
    }

    /** The enchantment with this key, or null when there is none. */
    public static Enchantment getByKey(NamespacedKey key) {
        return key == null ? null : BY_KEY.get(key);
    }

    @Override
    public String toString() {
        return "Enchantment[" + key + "]";
    }
}
