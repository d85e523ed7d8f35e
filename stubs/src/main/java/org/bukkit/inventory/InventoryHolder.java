/* Stand-in for the Bukkit API type org.bukkit.inventory.InventoryHolder, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.inventory;

/** Something that owns an inventory (a player, a container block, a plug-in's menu). */
public interface InventoryHolder {
    Inventory getInventory();
}
