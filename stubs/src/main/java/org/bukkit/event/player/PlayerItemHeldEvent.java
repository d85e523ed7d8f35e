/* Stand-in for the Bukkit API type org.bukkit.event.player.PlayerItemHeldEvent, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A change of the selected hotbar slot; cancelling keeps the previous slot. */
public class PlayerItemHeldEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private boolean cancelled;

    /**
     * No previous or new slot, unlike Bukkit.
     */
    public PlayerItemHeldEvent(Player player) {
        super(player);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
