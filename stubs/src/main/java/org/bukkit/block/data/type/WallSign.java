/* Stand-in for the Bukkit API type org.bukkit.block.data.type.WallSign, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.block.data.type;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;

import standin.DirectionalBlockData;

/**
 * A sign hung on the side of a block; it faces away from the block it hangs on. Its facing is
 * kept like that of the other directional blocks.
 */
public class WallSign extends DirectionalBlockData {
    public WallSign(Material material, BlockFace facing) {
        super(material, facing);
    }
}
