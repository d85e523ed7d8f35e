/* Stand-in for the Bukkit API type org.bukkit.block.Chest, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.inventory.Inventory;

/**
 * A chest. Two chests of the same type side by side with the same facing form a double chest, as
 * in the game: then getInventory() is the double chest's inventory (its holder is the DoubleChest)
 * and getBlockInventory() is this half's own.
 */
public class Chest extends Container implements Lidded {
    public Chest(Block block, Material type) {
        super(block, type);
    }

    @Override
    public Inventory getInventory() {
        DoubleChest pair = findDoubleChest();
        return pair == null ? super.getInventory() : pair.getInventory();
    }

    @Override
    public void open() {
        setLid(true);
    }

    @Override
    public void close() {
        setLid(false);
    }

    /**
     * A neighbour across the chest's sides (left or right when looking at its front) joins it when
     * it is the same type and faces the same way. Left and right are as seen from the front.
     */
    private DoubleChest findDoubleChest() {
        // Any matching neighbour pairs here, but in the game a chest joins only when its block
        // data marks it as a left or right half.
        Block block = getBlock();
        if (block == null || !(getBlockData() instanceof Directional own)) {
            return null;
        }
        BlockFace facing = own.getFacing();
        BlockFace right = switch (facing) {
            case NORTH -> BlockFace.WEST;
            case SOUTH -> BlockFace.EAST;
            case EAST -> BlockFace.NORTH;
            case WEST -> BlockFace.SOUTH;
            default -> null;
        };
        if (right == null) {
            return null;
        }
        for (BlockFace side : new BlockFace[] {right, right.getOppositeFace()}) {
            Block neighbour = block.getRelative(side);
            BlockData data = neighbour.getBlockData();
            if (neighbour.getType() == getType() && data instanceof Directional other && other.getFacing() == facing) {
                Chest neighbourState = (Chest) neighbour.getState();
                return side == right
                        ? new DoubleChest(this, neighbourState)
                        : new DoubleChest(neighbourState, this);
            }
        }
        return null;
    }
}
