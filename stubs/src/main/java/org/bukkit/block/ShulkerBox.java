/* Stand-in for the Bukkit API type org.bukkit.block.ShulkerBox, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.block;

import org.bukkit.Material;

/**
 * A shulker box, placed or carried as an item (BlockStateMeta hands out a detached one with the
 * item's contents).
 */
public class ShulkerBox extends Container implements Lidded {
    public ShulkerBox(Block block, Material type) {
        super(block, type);
    }

    @Override
    public void open() {
        setLid(true);
    }

    @Override
    public void close() {
        setLid(false);
    }
}
