/* Stand-in for the ItemsAdder API type dev.lone.itemsadder.api.CustomStack, which no registry here serves: only the members MailboxGUI calls. */
package dev.lone.itemsadder.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.inventory.ItemStack;

/** One ItemsAdder item, looked up by its "namespace:id". */
public class CustomStack {
    private static final Map<String, ItemStack> ITEMS = new ConcurrentHashMap<>();

    private final ItemStack itemStack;

    private CustomStack(ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    /** A new instance with its own copy of the item, or null for an id ItemsAdder does not know. */
    public static CustomStack getInstance(String namespacedId) {
        ItemStack item = ITEMS.get(namespacedId);
        return item == null ? null : new CustomStack(item.clone());
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    /** Stand-in only: what the host or a test loads into ItemsAdder as an item definition. */
    public static void define(String namespacedId, ItemStack item) {
        ITEMS.put(namespacedId, item.clone());
    }
}
