/* Stand-in for the Bukkit API type org.bukkit.block.Container, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

import standin.BlockKinds;
import standin.BlockRecord;

/**
 * The state of a block that holds items. The inventory of a placed container is the block's own,
 * live inventory (kept by the world for the block's lifetime); a detached state (an item's shulker
 * box) has an inventory of its own.
 */
public class Container extends BlockState implements InventoryHolder {
    private final Inventory inventory;

    public Container(Block block, Material type) {
        super(block, type);
        if (block == null) {
            inventory = new Inventory(this, BlockKinds.containerSize(type), BlockKinds.containerTitle(type));
        } else {
            BlockRecord record = block.getWorld().getOrCreateRecord(block.getX(), block.getY(), block.getZ());
            if (record.inventory == null) {
                record.inventory = new Inventory(this, BlockKinds.containerSize(type), BlockKinds.containerTitle(type));
            }
            inventory = record.inventory;
        }
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** The inventory of this block alone, even when it is half of a double chest. */
    public Inventory getBlockInventory() {
        return inventory;
    }

    /** Lid state of a placed block; a detached state has no lid to move. */
    protected BlockRecord lidRecord() {
        Block block = getBlock();
        return block == null ? null : block.getWorld().getOrCreateRecord(block.getX(), block.getY(), block.getZ());
    }

    protected void setLid(boolean open) {
        BlockRecord record = lidRecord();
        if (record != null) {
            record.lidOpen = open;
        }
    }
}
