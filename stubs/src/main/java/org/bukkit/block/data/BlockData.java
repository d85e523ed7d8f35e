/* Stand-in for the Bukkit API type org.bukkit.block.data.BlockData, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.block.data;

import org.bukkit.Material;

/**
 * The block-specific properties of a block. Plain blocks carry only their material; the facing of
 * wall signs and containers lives in the subclasses (WallSign, and the stand-in server's
 * directional data for chests, barrels and the like).
 */
public class BlockData implements Cloneable {
    private final Material material;

    public BlockData(Material material) {
        this.material = material;
    }

    public Material getMaterial() {
        return material;
    }

    @Override
    public BlockData clone() {
        try {
            return (BlockData) super.clone();
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override
    public String toString() {
        return "minecraft:" + material.name().toLowerCase(java.util.Locale.ROOT);
    }
}
