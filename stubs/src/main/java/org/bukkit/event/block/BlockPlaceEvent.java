/* Stand-in for the Bukkit API type org.bukkit.event.block.BlockPlaceEvent, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;

/** A player placing a block; cancelling, or a false canBuild, undoes the placement. */
public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final EquipmentSlot hand;
    /**
     * Fixed at construction here; in Bukkit, setBuild can change it while handlers run.
     */
    private final boolean canBuild;
    private boolean cancelled;

    public BlockPlaceEvent(Block placedBlock, Player thePlayer, boolean canBuild, EquipmentSlot hand) {
        super(placedBlock);
        this.player = thePlayer;
        this.canBuild = canBuild;
        this.hand = hand;
    }

    public Player getPlayer() {
        return player;
    }

    public EquipmentSlot getHand() {
        return hand;
    }

    public boolean canBuild() {
        return canBuild;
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
