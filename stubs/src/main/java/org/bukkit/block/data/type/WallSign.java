/* Stand-in for the Bukkit API type org.bukkit.block.data.type.WallSign, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.block.data.type;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;

/** A sign hung on the side of a block; it faces away from the block it hangs on. */
public class WallSign extends BlockData implements Directional {
    private BlockFace facing;

    public WallSign(Material material, BlockFace facing) {
        super(material);
        this.facing = facing;
    }

    @Override
    public BlockFace getFacing() {
        return facing;
    }

    @Override
    public void setFacing(BlockFace facing) {
        this.facing = facing;
    }

    @Override
    public WallSign clone() {
        return (WallSign) super.clone();
    }

    @Override
    public String toString() {
        return super.toString() + "[facing=" + facing.name().toLowerCase(Locale.ROOT) + "]";
    }
}
