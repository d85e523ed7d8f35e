/* Stand-in for the Bukkit API type org.bukkit.block.Block, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.block;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

import standin.BlockKinds;
import standin.BlockRecord;

/**
 * A position in a world. It holds no state itself: type and data are read from the world each
 * time, so two Block objects for the same position are equal and see the same block.
 */
public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        BlockRecord record = world.getRecord(x, y, z);
        return record == null ? Material.AIR : record.type;
    }

    /** Replaces the block with a fresh one of this type (default facing, empty inventory, blank sign). */
    public void setType(Material type) {
        setType(type, true);
    }

    /**
     * applyPhysics is ignored, so neighbours are never updated, but in Bukkit true applies
     * physics.
     */
    public void setType(Material type, boolean applyPhysics) {
        world.setRecord(x, y, z, type == Material.AIR ? null : new BlockRecord(type, BlockKinds.createData(type, null)));
    }

    public BlockData getBlockData() {
        BlockRecord record = world.getRecord(x, y, z);
        return record == null ? BlockKinds.createData(Material.AIR, null) : record.data.clone();
    }

    /** Same type: only the data changes (contents and text stay); another type: a fresh block. */
    public void setBlockData(BlockData data, boolean applyPhysics) {
        BlockRecord record = world.getRecord(x, y, z);
        if (record != null && record.type == data.getMaterial()) {
            record.data = data.clone();
            return;
        }
        world.setRecord(x, y, z, data.getMaterial() == Material.AIR ? null : new BlockRecord(data.getMaterial(), data.clone()));
    }

    /** A new snapshot of the block: a Sign, Chest, Barrel, ShulkerBox, other Container, or a plain state. */
    public BlockState getState() {
        return BlockKinds.createState(this, getType());
    }

    public Block getRelative(int modX, int modY, int modZ) {
        return world.getBlockAt(x + modX, y + modY, z + modZ);
    }

    public Block getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Block block && block.world == world && block.x == x && block.y == y && block.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, y, z);
    }

    @Override
    public String toString() {
        return "Block{world=" + world.getName() + ",x=" + x + ",y=" + y + ",z=" + z + ",type=" + getType() + "}";
    }
}
