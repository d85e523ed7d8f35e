/* Stand-in for the Citizens API type net.citizensnpcs.api.npc.NPC, which no registry here serves: only the members MailboxGUI calls. */
package net.citizensnpcs.api.npc;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

/**
 * One NPC. MailboxGUI reads it mostly by reflection (id, name, stored location, entity, UUID) and
 * keeps its post-office flag in data().
 */
public interface NPC {
    int getId();

    /** The UUID of the NPC's in-game entity, known even while it is not spawned. */
    UUID getMinecraftUniqueId();

    String getName();

    /** Where the NPC stands, or was last standing; null if it was never placed. */
    Location getStoredLocation();

    /** The spawned entity, or null while not spawned. */
    Entity getEntity();

    MetadataStore data();

    /** Removes the NPC from its registry, firing NPCRemoveEvent first. */
    void destroy();
}
