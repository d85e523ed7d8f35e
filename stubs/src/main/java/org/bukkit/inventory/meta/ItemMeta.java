/* Stand-in for the Bukkit API type org.bukkit.inventory.meta.ItemMeta, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.MemoryPersistentDataContainer;
import org.bukkit.persistence.PersistentDataContainer;

import standin.BlockKinds;

/**
 * The extra data of an item: name, lore, custom model data, flags, enchantments, item model and
 * persistent data. A meta is always a copy: ItemStack hands one out and stores a copy of what it
 * is given. Equality and copying go through {@link #serialize()}, the same map the item formats
 * store, so what survives storage is exactly what makes two metas equal.
 */
public class ItemMeta implements Cloneable {
    private final Material type;
    private String displayName;
    private List<String> lore;
    private Integer customModelData;
    private final EnumSet<ItemFlag> itemFlags = EnumSet.noneOf(ItemFlag.class);
    private final Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private NamespacedKey itemModel;
    private NamespacedKey tooltipStyle;
    private MemoryPersistentDataContainer persistentData = new MemoryPersistentDataContainer();

    ItemMeta(Material type) {
        this.type = type;
    }

    /** A new, empty meta of the kind the material carries (book, bundle, block state...). */
    public static ItemMeta forType(Material type) {
        String name = type.name();
        if (type == Material.WRITTEN_BOOK || type == Material.WRITABLE_BOOK) {
            return new BookMeta(type);
        }
        if (type == Material.ENCHANTED_BOOK) {
            return new EnchantmentStorageMeta(type);
        }
        if (name.equals("BUNDLE") || name.endsWith("_BUNDLE")) {
            return new BundleMeta(type);
        }
        if (BlockKinds.containerSize(type) > 0) {
            return new BlockStateMeta(type);
        }
        // Air also gets a plain meta in this stub, unlike Bukkit's item factory, which gives null
        // for air.
        return new ItemMeta(type);
    }

    /** Rebuilds a meta for the material from a serialize() map; entries that do not apply are skipped. */
    public static ItemMeta deserialize(Material type, Map<?, ?> map) {
        ItemMeta meta = forType(type);
        meta.read(map);
        return meta;
    }

    /** The material this meta was made for. */
    Material type() {
        return type;
    }

    public boolean hasDisplayName() {
        return displayName != null;
    }

    /** "" when no name is set. */
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    /** Null removes the name. */
    public void setDisplayName(String name) {
        this.displayName = name;
    }

    public boolean hasLore() {
        return lore != null;
    }

    /** A copy of the lore, or null when there is none. */
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    /** Null or an empty list removes the lore. */
    public void setLore(List<String> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    public boolean hasCustomModelData() {
        return customModelData != null;
    }

    public int getCustomModelData() {
        // With no custom model data set this stub gives 0, unlike Bukkit, which throws
        // IllegalStateException and expects hasCustomModelData() to be checked first.
        return customModelData == null ? 0 : customModelData;
    }

    /** Null removes the custom model data. */
    public void setCustomModelData(Integer data) {
        this.customModelData = data;
    }

    public void addItemFlags(ItemFlag... flags) {
        Collections.addAll(itemFlags, flags);
    }

    public void removeItemFlags(ItemFlag... flags) {
        for (ItemFlag flag : flags) {
            itemFlags.remove(flag);
        }
    }

    public Set<ItemFlag> getItemFlags() {
        return Collections.unmodifiableSet(EnumSet.copyOf(itemFlags));
    }

    public boolean hasEnchants() {
        return !enchants.isEmpty();
    }

    public Map<Enchantment, Integer> getEnchants() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(enchants));
    }

    /**
     * Adds or replaces an enchantment. Only this stand-in's known enchantments exist, so the level
     * limit is not checked. Returns whether the meta changed.
     */
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // ignoreLevelRestriction is ignored here, so every level is stored. Bukkit stores a level
        // outside the enchantment's start-to-max range only when that flag is true, and otherwise
        // returns false and leaves the meta unchanged.
        Integer previous = enchants.put(enchantment, level);
        return previous == null || previous != level;
    }

    public boolean hasItemModel() {
        return itemModel != null;
    }

    public NamespacedKey getItemModel() {
        return itemModel;
    }

    /** Null removes the item model. */
    public void setItemModel(NamespacedKey model) {
        this.itemModel = model;
    }

    /** Null removes the tooltip style. */
    public void setTooltipStyle(NamespacedKey style) {
        this.tooltipStyle = style;
    }

    /** The live container of this meta: changes show in the meta and in the item it is set on. */
    public PersistentDataContainer getPersistentDataContainer() {
        return persistentData;
    }

    /**
     * Map form of the meta (only what is set), made of strings, integers, lists and maps so that
     * YAML, object streams and JSON all keep it exactly.
     */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (displayName != null) {
            map.put("display-name", displayName);
        }
        if (lore != null) {
            map.put("lore", new ArrayList<>(lore));
        }
        if (customModelData != null) {
            map.put("custom-model-data", customModelData);
        }
        if (!enchants.isEmpty()) {
            map.put("enchants", enchantmentMap(enchants));
        }
        if (!itemFlags.isEmpty()) {
            List<String> flags = new ArrayList<>();
            for (ItemFlag flag : itemFlags) {
                flags.add(flag.name());
            }
            map.put("ItemFlags", flags);
        }
        if (itemModel != null) {
            map.put("item-model", itemModel.toString());
        }
        if (tooltipStyle != null) {
            map.put("tooltip-style", tooltipStyle.toString());
        }
        if (!persistentData.isEmpty()) {
            map.put("PublicBukkitValues", persistentData.serialize());
        }
        writeExtra(map);
        return map;
    }

    /** Subclasses add their own entries. */
    void writeExtra(Map<String, Object> map) {
    }

    /** Subclasses read their own entries. */
    void readExtra(Map<?, ?> map) {
    }

    private void read(Map<?, ?> map) {
        if (map.get("display-name") != null) {
            displayName = String.valueOf(map.get("display-name"));
        }
        if (map.get("lore") instanceof List<?> list) {
            List<String> lines = new ArrayList<>();
            for (Object line : list) {
                lines.add(String.valueOf(line));
            }
            setLore(lines);
        }
        if (map.get("custom-model-data") instanceof Number number) {
            customModelData = number.intValue();
        }
        enchants.putAll(readEnchantments(map.get("enchants")));
        if (map.get("ItemFlags") instanceof List<?> list) {
            for (Object flag : list) {
                itemFlags.add(ItemFlag.valueOf(String.valueOf(flag)));
            }
        }
        if (map.get("item-model") != null) {
            itemModel = NamespacedKey.fromString(String.valueOf(map.get("item-model")));
        }
        if (map.get("tooltip-style") != null) {
            tooltipStyle = NamespacedKey.fromString(String.valueOf(map.get("tooltip-style")));
        }
        if (map.get("PublicBukkitValues") != null) {
            persistentData = MemoryPersistentDataContainer.deserialize(map.get("PublicBukkitValues"));
        }
        readExtra(map);
    }

    static Map<String, Object> enchantmentMap(Map<Enchantment, Integer> enchantments) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<Enchantment, Integer> entry : enchantments.entrySet()) {
            map.put(entry.getKey().getKey().toString(), entry.getValue());
        }
        return map;
    }

    static Map<Enchantment, Integer> readEnchantments(Object raw) {
        Map<Enchantment, Integer> result = new LinkedHashMap<>();
        if (raw instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Enchantment enchantment = Enchantment.getByKey(NamespacedKey.fromString(String.valueOf(entry.getKey())));
                if (enchantment == null || !(entry.getValue() instanceof Number level)) {
                    throw new IllegalArgumentException("Unknown enchantment " + entry.getKey());
                }
                result.put(enchantment, level.intValue());
            }
        }
        return result;
    }

    @Override
    public ItemMeta clone() {
        return deserialize(type, serialize());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemMeta that && getClass() == that.getClass() && serialize().equals(that.serialize());
    }

    @Override
    public int hashCode() {
        return serialize().hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + serialize();
    }
}
