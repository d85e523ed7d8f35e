/* Stand-in for the Bukkit API type org.bukkit.inventory.Inventory, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * A fixed number of item slots with a holder and a title. As on the server, setItem stores a copy
 * while getItem/getContents hand out the stored stacks themselves, so changing their amount
 * changes the inventory (an amount of 0 empties the slot). Every operation goes through getSize,
 * getItem and setItem, so an inventory made of others (a double chest) only maps its slots.
 */
public class Inventory {
    /** Largest stack any slot holds, whatever the item allows. */
    private static final int MAX_STACK = 64;

    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final String title;
    private final List<Player> viewers = new ArrayList<>();

    public Inventory(InventoryHolder holder, int size, String title) {
        if (size < 0) {
            throw new IllegalArgumentException("Inventory size cannot be negative: " + size);
        }
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public int getSize() {
        return slots.length;
    }

    /** The title a view of this inventory shows. */
    public String getTitle() {
        return title;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    /** The players who have this inventory open; a player adds and removes itself when opening and closing. */
    public List<Player> getViewers() {
        return viewers;
    }

    /** Slots that addItem and firstEmpty work on (all of them here). */
    protected int storageSize() {
        return getSize();
    }

    /** The stack in the slot itself, or null when the slot is empty. */
    public ItemStack getItem(int index) {
        ItemStack item = slots[index];
        if (item != null && (item.getType().isAir() || item.getAmount() <= 0)) {
            slots[index] = null;
            return null;
        }
        return item;
    }

    /** Stores a copy; null or air empties the slot. */
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() ? null : item.clone();
    }

    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[getSize()];
        for (int slot = 0; slot < contents.length; slot++) {
            contents[slot] = getItem(slot);
        }
        return contents;
    }

    /** Copies the given stacks into the first slots and empties the rest. */
    public void setContents(ItemStack[] items) {
        if (items.length > getSize()) {
            throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + getSize() + " or less");
        }
        for (int slot = 0; slot < getSize(); slot++) {
            setItem(slot, slot < items.length ? items[slot] : null);
        }
    }

    public ItemStack[] getStorageContents() {
        ItemStack[] contents = new ItemStack[storageSize()];
        for (int slot = 0; slot < contents.length; slot++) {
            contents[slot] = getItem(slot);
        }
        return contents;
    }

    public void setStorageContents(ItemStack[] items) {
        if (items.length > storageSize()) {
            throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + storageSize() + " or less");
        }
        for (int slot = 0; slot < storageSize(); slot++) {
            setItem(slot, slot < items.length ? items[slot] : null);
        }
    }

    /**
     * Fills matching stacks first, then empty slots. What does not fit is returned by argument
     * index; as on the server, the given stacks' amounts are lowered to what was left over.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index];
            if (item == null) {
                throw new IllegalArgumentException("Item cannot be null");
            }
            // The cap is fixed at 64 here; Bukkit uses the inventory's own getMaxStackSize, which
            // setMaxStackSize can change.
            int max = Math.min(item.getMaxStackSize(), MAX_STACK);
            while (item.getAmount() > 0) {
                int partial = firstPartial(item, max);
                if (partial >= 0) {
                    ItemStack stack = getItem(partial);
                    int moved = Math.min(item.getAmount(), max - stack.getAmount());
                    stack.setAmount(stack.getAmount() + moved);
                    item.setAmount(item.getAmount() - moved);
                    continue;
                }
                int free = firstEmpty();
                if (free < 0) {
                    leftover.put(index, item);
                    break;
                }
                ItemStack placed = item.clone();
                placed.setAmount(Math.min(item.getAmount(), max));
                setItem(free, placed);
                item.setAmount(item.getAmount() - placed.getAmount());
            }
        }
        return leftover;
    }

    private int firstPartial(ItemStack item, int max) {
        for (int slot = 0; slot < storageSize(); slot++) {
            ItemStack stack = getItem(slot);
            if (stack != null && stack.getAmount() < max && stack.isSimilar(item)) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * A null material gives false here, unlike Bukkit, which throws IllegalArgumentException.
     */
    public boolean contains(Material material) {
        for (int slot = 0; slot < storageSize(); slot++) {
            ItemStack stack = getItem(slot);
            if (stack != null && stack.getType() == material) {
                return true;
            }
        }
        return false;
    }

    /** Index of the first empty slot, or -1. */
    public int firstEmpty() {
        for (int slot = 0; slot < storageSize(); slot++) {
            if (getItem(slot) == null) {
                return slot;
            }
        }
        return -1;
    }

    public boolean isEmpty() {
        for (int slot = 0; slot < getSize(); slot++) {
            if (getItem(slot) != null) {
                return false;
            }
        }
        return true;
    }
}
