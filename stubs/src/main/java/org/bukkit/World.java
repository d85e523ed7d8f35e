/* Stand-in for the Bukkit API type org.bukkit.World, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;

import standin.BlockRecord;

/**
 * A world of the stand-in server: the blocks that are not air, the dropped item entities and the
 * loaded chunks. A chunk loads (firing ChunkLoadEvent) the first time anything reaches a block in
 * it, as a real server loads chunks on access.
 */
public class World {
    private final String name;
    private final File folder;
    private final Map<Long, Map<Position, BlockRecord>> chunks = new ConcurrentHashMap<>();
    private final Set<Long> loadedChunks = ConcurrentHashMap.newKeySet();
    private final Set<Long> generatedChunks = ConcurrentHashMap.newKeySet();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    public World(String name, File folder) {
        this.name = name;
        this.folder = folder;
    }

    public String getName() {
        return name;
    }

    public File getWorldFolder() {
        return folder;
    }

    /** Where players join: the middle of the world, on top of the (empty) ground. */
    public Location getSpawnLocation() {
        return new Location(this, 0.5, 64, 0.5);
    }

    public Block getBlockAt(int x, int y, int z) {
        loadChunk(x >> 4, z >> 4);
        return new Block(this, x, y, z);
    }

    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        return loadedChunks.contains(chunkKey(chunkX, chunkZ));
    }

    /**
     * Loads the chunk if needed; on the server thread a chunk that was not loaded fires
     * ChunkLoadEvent (a load reached from another thread happens without the event).
     */
    public void loadChunk(int chunkX, int chunkZ) {
        long key = chunkKey(chunkX, chunkZ);
        if (!loadedChunks.add(key)) {
            return;
        }
        generatedChunks.add(key);
        if (Bukkit.getServer() != null && Bukkit.isPrimaryThread()) {
            Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(new Chunk(this, chunkX, chunkZ)));
        }
    }

    /**
     * Loads the chunk; with generate false a chunk that never existed (never loaded, no stored
     * blocks) stays unloaded and false is returned.
     */
    public boolean loadChunk(int chunkX, int chunkZ, boolean generate) {
        long key = chunkKey(chunkX, chunkZ);
        if (!generate && !generatedChunks.contains(key) && !chunks.containsKey(key)) {
            return false;
        }
        loadChunk(chunkX, chunkZ);
        return true;
    }

    /** Clients are not simulated, so there is nothing to resend; the chunk only has to exist. */
    public boolean refreshChunk(int chunkX, int chunkZ) {
        return isChunkLoaded(chunkX, chunkZ);
    }

    /** Dropped items plus the online players standing in this world. */
    public List<Entity> getEntities() {
        List<Entity> result = new ArrayList<>(entities);
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getWorld() == this) {
                result.add(player);
            }
        }
        return result;
    }

    public Item dropItem(Location location, ItemStack item) {
        Item entity = new Item(location.clone(), item.clone());
        entities.add(entity);
        return entity;
    }

    /** The real server scatters the drop a little; here it lands exactly at the location. */
    public Item dropItemNaturally(Location location, ItemStack item) {
        return dropItem(location, item);
    }

    /** Stand-in bookkeeping: called by Entity.remove(). */
    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /** Stand-in bookkeeping: the stored block at a position, or null for air. */
    public BlockRecord getRecord(int x, int y, int z) {
        Map<Position, BlockRecord> chunk = chunks.get(chunkKey(x >> 4, z >> 4));
        return chunk == null ? null : chunk.get(new Position(x, y, z));
    }

    /** Stand-in bookkeeping: the stored block at a position, made (as air) when missing. */
    public BlockRecord getOrCreateRecord(int x, int y, int z) {
        BlockRecord record = getRecord(x, y, z);
        if (record == null) {
            record = new BlockRecord(Material.AIR, new org.bukkit.block.data.BlockData(Material.AIR));
            setRecord(x, y, z, record);
        }
        return record;
    }

    /** Stand-in bookkeeping: stores a block (null makes it air). */
    public void setRecord(int x, int y, int z, BlockRecord record) {
        Map<Position, BlockRecord> chunk = chunks.computeIfAbsent(chunkKey(x >> 4, z >> 4), key -> new ConcurrentHashMap<>());
        if (record == null) {
            chunk.remove(new Position(x, y, z));
        } else {
            chunk.put(new Position(x, y, z), record);
        }
    }

    /** Stand-in bookkeeping: visits every stored block (for saving the world). */
    public void forEachRecord(RecordVisitor visitor) {
        for (Map<Position, BlockRecord> chunk : chunks.values()) {
            chunk.forEach((position, record) -> visitor.visit(position.x(), position.y(), position.z(), record));
        }
    }

    /** Receives one stored block. */
    public interface RecordVisitor {
        void visit(int x, int y, int z, BlockRecord record);
    }

    private static long chunkKey(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) ^ (chunkZ & 0xFFFFFFFFL);
    }

    @Override
    public String toString() {
        return "World{name=" + name + "}";
    }

    private record Position(int x, int y, int z) {
    }
}
