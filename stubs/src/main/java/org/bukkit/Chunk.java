/* Stand-in for the Bukkit API type org.bukkit.Chunk, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit;

import org.bukkit.entity.Entity;

/** A 16x16 column of a world, addressed by chunk coordinates (block coordinate >> 4). */
public class Chunk {
    private final World world;
    private final int x;
    private final int z;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    /** The entities currently standing in this chunk. */
    public Entity[] getEntities() {
        return world.getEntities().stream()
                .filter(entity -> {
                    Location location = entity.getLocation();
                    return (location.getBlockX() >> 4) == x && (location.getBlockZ() >> 4) == z;
                })
                .toArray(Entity[]::new);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Chunk chunk && chunk.world == world && chunk.x == x && chunk.z == z;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * world.getName().hashCode() + x) + z;
    }

    @Override
    public String toString() {
        return "Chunk{world=" + world.getName() + ",x=" + x + ",z=" + z + "}";
    }
}
