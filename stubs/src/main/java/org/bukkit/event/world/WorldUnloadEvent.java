/* Stand-in for the Bukkit API type org.bukkit.event.world.WorldUnloadEvent, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A world about to be unloaded; cancelling keeps it loaded. */
public class WorldUnloadEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final World world;
    private boolean cancelled;

    public WorldUnloadEvent(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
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
