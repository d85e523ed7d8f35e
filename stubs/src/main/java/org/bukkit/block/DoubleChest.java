/* Stand-in for the Bukkit API type org.bukkit.block.DoubleChest, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

import standin.DoubleChestInventory;

/** Two joined chests; its inventory is both halves' inventories, left half first. */
public class DoubleChest implements InventoryHolder {
    private final Inventory inventory;

    public DoubleChest(Chest left, Chest right) {
        this.inventory = new DoubleChestInventory(this, left.getBlockInventory(), right.getBlockInventory());
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
