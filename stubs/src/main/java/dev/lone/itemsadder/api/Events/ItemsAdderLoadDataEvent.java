/* Stand-in for the ItemsAdder API type dev.lone.itemsadder.api.Events.ItemsAdderLoadDataEvent, which no registry here serves: only the members MailboxGUI calls. */
package dev.lone.itemsadder.api.Events;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired when ItemsAdder has (re)loaded its items, after the server start and on its reloads. */
public class ItemsAdderLoadDataEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
