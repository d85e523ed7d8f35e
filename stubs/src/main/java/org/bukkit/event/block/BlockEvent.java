/* Stand-in for the Bukkit API type org.bukkit.event.block.BlockEvent, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

/** Shared base of the events about one block. */
public abstract class BlockEvent extends Event {
    protected final Block block;

    protected BlockEvent(Block theBlock) {
        this.block = theBlock;
    }

    public final Block getBlock() {
        return block;
    }
}
