/* Stand-in for the Bukkit API type org.bukkit.block.BlockState, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

import standin.BlockKinds;
import standin.BlockRecord;

/**
 * A snapshot of a block: changes stay in the snapshot until update() writes them back. A state
 * without a block (getBlock() == null) is the detached state an item carries, such as a shulker
 * box item's contents.
 */
public class BlockState {
    private final Block block;
    private Material type;
    private BlockData data;

    public BlockState(Block block, Material type) {
        this.block = block;
        this.type = type;
        BlockRecord record = block == null ? null : block.getWorld().getRecord(block.getX(), block.getY(), block.getZ());
        this.data = record != null && record.data != null ? record.data.clone() : BlockKinds.createData(type, null);
    }

    /** The block this state was taken from; null for a detached (item) state. */
    public Block getBlock() {
        return block;
    }

    public Material getType() {
        return type;
    }

    public BlockData getBlockData() {
        return data.clone();
    }

    /**
     * Writes the snapshot back. Without force it fails when the block has become another type
     * since the snapshot was taken; a detached state has nowhere to go and returns false.
     */
    public boolean update(boolean force, boolean applyPhysics) {
        if (block == null) {
            return false;
        }
        if (!force && block.getType() != type) {
            return false;
        }
        block.setBlockData(data, applyPhysics);
        BlockRecord record = block.getWorld().getRecord(block.getX(), block.getY(), block.getZ());
        if (record != null) {
            writeTo(record);
        }
        return true;
    }

    /** Subclasses copy their extra snapshot values (sign text) into the stored block. */
    protected void writeTo(BlockRecord record) {
    }
}
