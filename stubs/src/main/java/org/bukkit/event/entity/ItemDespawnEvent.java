/* Stand-in for the Bukkit API type org.bukkit.event.entity.ItemDespawnEvent, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A dropped item about to despawn; cancelling keeps it. */
public class ItemDespawnEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Location location;
    private boolean cancelled;

    public ItemDespawnEvent(Item despawnee, Location loc) {
        super(despawnee);
        this.location = loc;
    }

    @Override
    public Item getEntity() {
        return (Item) entity;
    }

    public Location getLocation() {
        return location;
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
