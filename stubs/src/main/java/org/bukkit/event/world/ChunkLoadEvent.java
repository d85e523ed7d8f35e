/* Stand-in for the Bukkit API type org.bukkit.event.world.ChunkLoadEvent, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A chunk coming into memory. */
public class ChunkLoadEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Chunk chunk;

    /**
     * No isNewChunk flag here, unlike Bukkit.
     */
    public ChunkLoadEvent(Chunk chunk) {
        this.chunk = chunk;
    }

    public Chunk getChunk() {
        return chunk;
    }

    public World getWorld() {
        return chunk.getWorld();
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
