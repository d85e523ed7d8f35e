/* Stand-in for the Bukkit API type org.bukkit.event.player.PlayerEditBookEvent, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.meta.BookMeta;

/**
 * A player saving or signing a book held in a slot. The metas handed out are copies, so a
 * listener cannot change what the server writes into the book.
 */
public class PlayerEditBookEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final BookMeta previousBookMeta;
    private final int slot;
    private final BookMeta newBookMeta;
    private final boolean isSigning;
    private boolean cancelled;

    public PlayerEditBookEvent(Player who, int slot, BookMeta previousBookMeta, BookMeta newBookMeta, boolean isSigning) {
        super(who);
        this.slot = slot;
        this.previousBookMeta = previousBookMeta;
        this.newBookMeta = newBookMeta;
        this.isSigning = isSigning;
    }

    public BookMeta getPreviousBookMeta() {
        return previousBookMeta.clone();
    }

    /**
     * There is no setter here; in Bukkit, setNewBookMeta lets a listener change the book that gets
     * written.
     */
    public BookMeta getNewBookMeta() {
        return newBookMeta.clone();
    }

    public int getSlot() {
        return slot;
    }

    public boolean isSigning() {
        return isSigning;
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
