/* Stand-in for the Bukkit API type org.bukkit.block.Barrel, which no registry here serves: only the members MailboxGUI reaches (its lid, by reflection through Lidded). */
package org.bukkit.block;

import org.bukkit.Material;

/** A barrel: a container whose lid can be opened. */
public class Barrel extends Container implements Lidded {
    public Barrel(Block block, Material type) {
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
