/* Stand-in for the Bukkit API type org.bukkit.inventory.InventoryView, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.inventory;

import org.bukkit.entity.Player;

/**
 * What a player sees while an inventory is open: the top inventory above the player's own. Raw
 * slots count the top inventory first (0 .. top size - 1), then the player's 27 storage slots
 * and 9 hotbar slots, as in a chest view.
 */
public class InventoryView {
    /** Raw slot of a click outside the window. */
    public static final int OUTSIDE = -999;

    private static final int BOTTOM_SLOTS = 36;
    private static final int STORAGE_ROWS_SLOTS = 27;

    private final Player player;
    private final Inventory top;
    private final Inventory bottom;
    private final String title;
    private ItemStack cursor;

    public InventoryView(Player player, Inventory top, Inventory bottom, String title) {
        this.player = player;
        this.top = top;
        this.bottom = bottom;
        this.title = title;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return bottom;
    }

    public Player getPlayer() {
        return player;
    }

    public String getTitle() {
        return title;
    }

    /** The stack on the cursor, or null. */
    public ItemStack getCursor() {
        return cursor;
    }

    public void setCursor(ItemStack item) {
        this.cursor = item == null || item.getType().isAir() ? null : item;
    }

    public int countSlots() {
        return top.getSize() + BOTTOM_SLOTS;
    }

    /** The inventory a raw slot belongs to; null outside the window. */
    public Inventory getInventory(int rawSlot) {
        // Any out-of-range slot gives null here; Bukkit gives null only for OUTSIDE and -1 and
        // throws IllegalArgumentException otherwise.
        if (rawSlot == OUTSIDE || rawSlot < 0 || rawSlot >= countSlots()) {
            return null;
        }
        return rawSlot < top.getSize() ? top : bottom;
    }

    /** The slot index inside getInventory(rawSlot): bottom storage rows are 9-35, the hotbar 0-8. */
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) {
            return rawSlot;
        }
        int slot = rawSlot - top.getSize();
        return slot < STORAGE_ROWS_SLOTS ? slot + 9 : slot - STORAGE_ROWS_SLOTS;
    }

    public ItemStack getItem(int rawSlot) {
        Inventory inventory = getInventory(rawSlot);
        return inventory == null ? null : inventory.getItem(convertSlot(rawSlot));
    }

    public void setItem(int rawSlot, ItemStack item) {
        Inventory inventory = getInventory(rawSlot);
        if (inventory != null) {
            inventory.setItem(convertSlot(rawSlot), item);
        }
    }

    /** Closes this view for its player. */
    public void close() {
        player.closeInventory();
    }
}
