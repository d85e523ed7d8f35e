/* Part of the stand-in server (no real server here): block data with a facing for chests, barrels, shulker boxes, shelves and similar blocks. */
package standin;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;

/** Facing data of the directional blocks a mailbox body can be, and of wall signs (the real API has one type per block). */
public class DirectionalBlockData extends BlockData implements Directional {
    /**
     * Final: unlike the server's directional data, this offers no setFacing.
     */
    private final BlockFace facing;

    public DirectionalBlockData(Material material, BlockFace facing) {
        super(material);
        this.facing = facing;
    }

    @Override
    public BlockFace getFacing() {
        return facing;
    }

    @Override
    public DirectionalBlockData clone() {
        return (DirectionalBlockData) super.clone();
    }

    @Override
    public String toString() {
        return super.toString() + "[facing=" + facing.name().toLowerCase(Locale.ROOT) + "]";
    }
}
