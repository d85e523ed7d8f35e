package com.telvetor.mailboxgui.api.service;

import java.time.Duration;
import java.util.UUID;

import org.bukkit.plugin.Plugin;

/**
 * Contract for reporting resource-pack state of online players.
 */
public interface MailboxResourcePackApi {

    /**
     * Reports a player's resource-pack state on behalf of a plugin.
     *
     * @param plugin reporting plugin
     * @param playerId player identifier
     * @param packId resource-pack identifier
     * @param accepted reported state
     * @param duration duration supplied by the caller
     * @return whether the report was accepted
     */
    boolean report(Plugin plugin, UUID playerId, UUID packId, boolean accepted, Duration duration);

    /**
     * Clears the state a plugin reported for one player.
     *
     * @param plugin reporting plugin
     * @param playerId player identifier
     */
    void clear(Plugin plugin, UUID playerId);

    /**
     * Clears all state a plugin reported.
     *
     * @param plugin reporting plugin
     */
    void clear(Plugin plugin);
}
