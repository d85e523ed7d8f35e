/* Stand-in for the Bukkit API type org.bukkit.inventory.meta.BundleMeta, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/** The meta of a bundle: the items inside it. */
public class BundleMeta extends ItemMeta {
    private final List<ItemStack> items = new ArrayList<>();

    BundleMeta(Material type) {
        super(type);
    }

    /** Copies of the items inside. */
    public List<ItemStack> getItems() {
        List<ItemStack> result = new ArrayList<>();
        for (ItemStack item : items) {
            result.add(item.clone());
        }
        return result;
    }

    @Override
    void writeExtra(Map<String, Object> map) {
        if (!items.isEmpty()) {
            List<Object> list = new ArrayList<>();
            for (ItemStack item : items) {
                list.add(item.serialize());
            }
            map.put("items", list);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    void readExtra(Map<?, ?> map) {
        if (map.get("items") instanceof List<?> list) {
            for (Object item : list) {
                items.add(ItemStack.deserialize((Map<String, Object>) item));
            }
        }
    }

    @Override
    public BundleMeta clone() {
        return (BundleMeta) super.clone();
    }
}
