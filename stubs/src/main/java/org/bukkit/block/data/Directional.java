/* Stand-in for the Bukkit API type org.bukkit.block.data.Directional, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

/** Block data with a facing: wall signs, chests, barrels, shulker boxes, shelves... */
public interface Directional {
    BlockFace getFacing();
}
