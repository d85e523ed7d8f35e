/*
 * Records, for each reporting plugin, player and pack, the clock time at which a "loaded" report
 * lapses, and answers whether a player has any live report. Times come from a LongSupplier,
 * System.nanoTime by default, and are compared by subtraction, which stays correct when the
 * counter wraps. Removal paths prune emptied inner maps, so an absent source means it has no
 * reports. Reports from disabled plugins are ignored by isLoaded and dropped by expire.
 */
package com.telvetor.mailboxgui.manager;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;

import org.bukkit.plugin.Plugin;

public final class ResourcePackProviderState {
    /**
     * Plugins are keyed by reference identity, not equals.
     */
    private final Map<Plugin, Map<UUID, Map<UUID, Long>>> reports = new IdentityHashMap<>();
    private final LongSupplier clock;

    public ResourcePackProviderState() {
        this(System::nanoTime);
    }

    /**
     * A package-private constructor lets a controllable clock be supplied.
     */
    ResourcePackProviderState(LongSupplier clock) {
        this.clock = clock;
    }

    /**
     * Returns false only when a report is rejected. An unload always succeeds, even if nothing was
     * stored. A load needs a validity from 1 second to 2 minutes inclusive. For example, 30
     * seconds at clock N stores N + 30,000,000,000.
     */
    public boolean report(Plugin source, UUID playerId, UUID packId, boolean loaded,
                          Duration validity) {
        if (source == null || !source.isEnabled() || playerId == null || packId == null) {
            return false;
        }
        if (!loaded) {
            Map<UUID, Map<UUID, Long>> players = reports.get(source);
            if (players != null) {
                Map<UUID, Long> packs = players.get(playerId);
                if (packs != null) {
                    packs.remove(packId);
                    if (packs.isEmpty()) {
                        players.remove(playerId);
                    }
                }
                if (players.isEmpty()) reports.remove(source);
            }
            return true;
        }
        if (validity == null || validity.compareTo(Duration.ofSeconds(1)) < 0
                || validity.compareTo(Duration.ofMinutes(2)) > 0) {
            return false;
        }
        reports.computeIfAbsent(source, ignored -> new HashMap<>())
                .computeIfAbsent(playerId, ignored -> new HashMap<>())
                .put(packId, clock.getAsLong() + validity.toNanos());
        return true;
    }

    /**
     * Expired entries still in the map are ignored here; only expire removes them.
     */
    public boolean isLoaded(UUID playerId) {
        long now = clock.getAsLong();
        return reports.entrySet().stream().anyMatch(entry -> entry.getKey().isEnabled()
                && entry.getValue().getOrDefault(playerId, Map.of())
                    .values().stream().anyMatch(expiry -> expiry - now > 0));
    }

    /**
     * Returns players who lost at least one pack entry, whether it lapsed or its source was
     * disabled.
     */
    public Set<UUID> expire() {
        Set<UUID> changed = new HashSet<>();
        long now = clock.getAsLong();
        reports.entrySet().removeIf(source -> {
            source.getValue().entrySet().removeIf(player -> {
                if (player.getValue().entrySet().removeIf(pack
                        -> !source.getKey().isEnabled() || pack.getValue() - now <= 0)) {
                    changed.add(player.getKey());
                }
                return player.getValue().isEmpty();
            });
            return source.getValue().isEmpty();
        });
        return changed;
    }

    public void clear(Plugin source, UUID playerId) {
        Map<UUID, Map<UUID, Long>> players = reports.get(source);
        if (players != null) {
            players.remove(playerId);
            if (players.isEmpty()) reports.remove(source);
        }
    }

    /**
     * Returns a copy of the affected player ids, or an empty set when the source had none.
     */
    public Set<UUID> clear(Plugin source) {
        Map<UUID, Map<UUID, Long>> players = reports.remove(source);
        return players == null ? Set.of() : Set.copyOf(players.keySet());
    }

    /**
     * Removes the player from every source and prunes sources left empty.
     */
    public void forget(UUID playerId) {
        reports.entrySet().removeIf(entry -> {
            entry.getValue().remove(playerId);
            return entry.getValue().isEmpty();
        });
    }

    public void clear() {
        reports.clear();
    }
}
