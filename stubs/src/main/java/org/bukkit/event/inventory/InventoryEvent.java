/* Stand-in for the Bukkit API type org.bukkit.event.inventory.InventoryEvent, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** Shared base of the click, drag and close events: each concerns one open view. */
public abstract class InventoryEvent extends Event {
    protected final InventoryView transaction;

    protected InventoryEvent(InventoryView transaction) {
        this.transaction = transaction;
    }

    public InventoryView getView() {
        return transaction;
    }

    /** The top inventory, the one a menu owns. */
    public Inventory getInventory() {
        return transaction.getTopInventory();
    }
}
