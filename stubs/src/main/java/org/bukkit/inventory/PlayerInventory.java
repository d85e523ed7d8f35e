/* Stand-in for the Bukkit API type org.bukkit.inventory.PlayerInventory, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * A player's 41 slots: 0-8 hotbar, 9-35 storage, 36-39 armour, 40 off hand. Adding and removing
 * items only touches slots 0-35, as on the server.
 */
public class PlayerInventory extends Inventory {
    private static final int STORAGE_SIZE = 36;
    private static final int OFF_HAND_SLOT = 40;

    private final Player owner;
    private int heldItemSlot;

    public PlayerInventory(Player owner) {
        super(owner, 41, "Inventory");
        this.owner = owner;
    }

    @Override
    protected int storageSize() {
        return STORAGE_SIZE;
    }

    @Override
    public Player getHolder() {
        return owner;
    }

    /** The stack in the selected hotbar slot itself, or an air stack when it is empty. */
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldItemSlot);
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(heldItemSlot, item);
    }

    /** The stack in the off hand itself, or an air stack when it is empty. */
    public ItemStack getItemInOffHand() {
        ItemStack item = getItem(OFF_HAND_SLOT);
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND_SLOT, item);
    }

    public int getHeldItemSlot() {
        return heldItemSlot;
    }

    /** Selects hotbar slot 0-8. */
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        }
        this.heldItemSlot = slot;
    }
}
