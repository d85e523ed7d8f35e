/* Stand-in for the Bukkit API type org.bukkit.event.inventory.InventoryCloseEvent, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.event.inventory;

import org.bukkit.entity.Entity;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

/** Fired when a player's open view closes; it cannot be cancelled. */
public class InventoryCloseEvent extends InventoryEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public InventoryCloseEvent(InventoryView view) {
        super(view);
    }

    /**
     * Typed wider than Player (the server only puts players here) because MailboxGUI tests it
     * with instanceof Player, which Java 17 rejects on an expression already typed Player.
     */
    public Entity getPlayer() {
        return transaction.getPlayer();
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
