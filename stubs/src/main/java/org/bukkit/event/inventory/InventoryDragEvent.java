/* Stand-in for the Bukkit API type org.bukkit.event.inventory.InventoryDragEvent, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.event.inventory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A drag spreading the cursor over several raw slots; newItems maps each raw slot to its result. */
public class InventoryDragEvent extends InventoryEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final ItemStack newCursor;
    private final Map<Integer, ItemStack> newItems;
    private boolean cancelled;

    public InventoryDragEvent(InventoryView view, ItemStack newCursor, Map<Integer, ItemStack> newItems) {
        super(view);
        this.newCursor = newCursor;
        this.newItems = Collections.unmodifiableMap(new HashMap<>(newItems));
    }

    /**
     * Typed wider than Player (the server only puts players here) because MailboxGUI tests it
     * with instanceof Player, which Java 17 rejects on an expression already typed Player.
     */
    public Entity getWhoClicked() {
        return transaction.getPlayer();
    }

    public Map<Integer, ItemStack> getNewItems() {
        return newItems;
    }

    public Set<Integer> getRawSlots() {
        return newItems.keySet();
    }

    public ItemStack getCursor() {
        return newCursor;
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
