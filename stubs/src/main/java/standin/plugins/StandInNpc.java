/* Stand-in for a Citizens NPC, which no registry here serves: id, name, stored location, metadata and a spawned body. */
package standin.plugins;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.citizensnpcs.api.npc.MetadataStore;
import net.citizensnpcs.api.npc.NPC;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

/**
 * An NPC of the Citizens stand-in. It is public with public members because MailboxGUI reaches
 * getId/getName/getStoredLocation/data() through npc.getClass().getMethod(...).
 */
public class StandInNpc implements NPC {
    private final StandInNpcRegistry registry;
    private final int id;
    private final String name;
    private final UUID minecraftId;
    private final Location storedLocation;
    private final Metadata metadata = new Metadata();
    private NpcEntity entity;

    StandInNpc(StandInNpcRegistry registry, int id, String name, Location location) {
        this.registry = registry;
        this.id = id;
        this.name = name;
        // Stable per id so a test can predict it; the prefix keeps it apart from player UUIDs.
        this.minecraftId = UUID.nameUUIDFromBytes(("CitizensNPC:" + id).getBytes(StandardCharsets.UTF_8));
        this.storedLocation = location == null ? null : location.clone();
        this.entity = location == null ? null : new NpcEntity(minecraftId, location);
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public UUID getMinecraftUniqueId() {
        return minecraftId;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Always the creation location here, where Citizens gives the live entity's location while
     * spawned.
     */
    @Override
    public Location getStoredLocation() {
        return storedLocation == null ? null : storedLocation.clone();
    }

    @Override
    public Entity getEntity() {
        return entity;
    }

    @Override
    public MetadataStore data() {
        return metadata;
    }

    @Override
    public void destroy() {
        registry.remove(this);
        entity = null;
    }

    /** Keyed values of one NPC; public for the same reflective access as the NPC itself. */
    public static class Metadata implements MetadataStore {
        private final Map<String, Object> values = new ConcurrentHashMap<>();

        @Override
        @SuppressWarnings("unchecked")
        public <T> T get(String key) {
            return (T) values.get(key);
        }

        @Override
        public void setPersistent(String key, Object data) {
            values.put(key, data);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }
    }
}
