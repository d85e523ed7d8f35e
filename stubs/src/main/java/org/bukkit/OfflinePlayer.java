/* Stand-in for the Bukkit API type org.bukkit.OfflinePlayer, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

/** A player known to the server by UUID (and by name once they have joined), online or not. */
public interface OfflinePlayer {
    /** Null for a UUID that never joined this server. */
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    /** The online player object, or null while offline. */
    Player getPlayer();

    boolean hasPlayedBefore();

    boolean isOp();
}
