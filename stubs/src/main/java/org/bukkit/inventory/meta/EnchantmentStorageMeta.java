/* Stand-in for the Bukkit API type org.bukkit.inventory.meta.EnchantmentStorageMeta, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.inventory.meta;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;

/** The meta of an enchanted book: the enchantments stored in it (not applied to it). */
public class EnchantmentStorageMeta extends ItemMeta {
    private final Map<Enchantment, Integer> storedEnchants = new LinkedHashMap<>();

    EnchantmentStorageMeta(Material type) {
        super(type);
    }

    public Map<Enchantment, Integer> getStoredEnchants() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(storedEnchants));
    }

    @Override
    void writeExtra(Map<String, Object> map) {
        if (!storedEnchants.isEmpty()) {
            map.put("stored-enchants", enchantmentMap(storedEnchants));
        }
    }

    @Override
    void readExtra(Map<?, ?> map) {
        storedEnchants.putAll(readEnchantments(map.get("stored-enchants")));
    }

    @Override
    public EnchantmentStorageMeta clone() {
        return (EnchantmentStorageMeta) super.clone();
    }
}
