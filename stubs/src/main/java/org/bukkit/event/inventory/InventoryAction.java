/* Stand-in for the Bukkit API type org.bukkit.event.inventory.InventoryAction, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.event.inventory;

/** What a click in an open inventory would do to the items. */
public enum InventoryAction {
    NOTHING,
    PICKUP_ALL,
    PICKUP_HALF,
    PLACE_ALL,
    PLACE_SOME,
    PLACE_ONE,
    SWAP_WITH_CURSOR,
    MOVE_TO_OTHER_INVENTORY,
    HOTBAR_SWAP,
    COLLECT_TO_CURSOR
}
