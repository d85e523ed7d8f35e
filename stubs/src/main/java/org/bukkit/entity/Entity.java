/* Stand-in for the Bukkit API type org.bukkit.entity.Entity, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

/** Something standing in a world: a player, a dropped item, an NPC's body. */
public interface Entity {
    UUID getUniqueId();

    Location getLocation();

    World getWorld();
}
