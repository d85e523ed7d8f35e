/* Stand-in for the Bukkit API type org.bukkit.inventory.ItemFlag, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.inventory;

/** Parts of an item's tooltip that can be hidden. */
public enum ItemFlag {
    /**
     * Bukkit has more flags than these.
     */
    HIDE_ENCHANTS,
    HIDE_ATTRIBUTES,
    HIDE_ADDITIONAL_TOOLTIP
}
