/* Stand-in for the Bukkit API type org.bukkit.inventory.EquipmentSlot, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.inventory;

/** The hand an interaction was made with. */
public enum EquipmentSlot {
    /**
     * Hands only; Bukkit also lists armour slots.
     */
    HAND,
    OFF_HAND
}
