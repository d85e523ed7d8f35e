/* Stand-in for the in-world body of a Citizens NPC, which no registry here serves: the entity the Citizens stand-in's registry recognises as an NPC. */
package standin.plugins;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;

/** The spawned body of a stand-in NPC; it carries the NPC's Minecraft UUID and stands where the NPC is stored. */
public class NpcEntity implements Entity {
    private final UUID uuid;
    /**
     * Never moves here, unlike a real Bukkit entity.
     */
    private final Location location;

    NpcEntity(UUID uuid, Location location) {
        this.uuid = uuid;
        this.location = location.clone();
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }
}
