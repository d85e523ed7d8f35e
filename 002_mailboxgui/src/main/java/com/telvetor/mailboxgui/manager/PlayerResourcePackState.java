/*
 * Tracks, per player, which resource packs last reported a successful load. update records
 * statuses and isLoaded answers from them. Only a player with no recorded entry falls back to
 * Bukkit's getResourcePackStatus, which is found by reflection and may be absent.
 */
package com.telvetor.mailboxgui.manager;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Tracks loaded resource-pack IDs per player. When no status has been
 * recorded for a player, the Bukkit status API is used as a fallback if present.
 */
public final class PlayerResourcePackState {
    /**
     * Stands in as the key for a status that arrives without a pack ID.
     */
    private static final UUID LEGACY_PACK = new UUID(0L, 0L);
    private static final Method CURRENT_STATUS = currentStatusMethod();
    private final Map<UUID, Set<UUID>> loadedPacks = new HashMap<>();

    /**
     * A recorded entry decides the answer even when it is empty. The reflective status applies
     * only when nothing was ever recorded.
     */
    public boolean isLoaded(Player viewer) {
        if (viewer == null || viewer.getUniqueId() == null) {
            return false;
        }
        Set<UUID> known = loadedPacks.get(viewer.getUniqueId());
        if (known != null) {
            return !known.isEmpty();
        }
        if (CURRENT_STATUS == null) {
            return false;
        }
        try {
            Object status = CURRENT_STATUS.invoke(viewer);
            return status instanceof Enum<?> value && value.name().equals("SUCCESSFULLY_LOADED");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    public void update(UUID playerId, UUID packId, String status) {
        if (playerId == null) {
            return;
        }
        Set<UUID> loaded = loadedPacks.computeIfAbsent(playerId, ignored -> new HashSet<>());
        // A status without a pack ID first wipes all per-pack state, so it replaces rather than
        // adds.
        if (packId == null) {
            loaded.clear();
        }
        UUID key = packId == null ? LEGACY_PACK : packId;
        // Any status other than SUCCESSFULLY_LOADED removes the pack from the loaded set.
        if ("SUCCESSFULLY_LOADED".equals(status)) {
            loaded.add(key);
        } else {
            loaded.remove(key);
        }
    }

    /**
     * Removing the entry makes isLoaded fall back to the server's status API.
     */
    public void forget(UUID playerId) {
        loadedPacks.remove(playerId);
    }

    public void clear() {
        loadedPacks.clear();
    }

    private static Method currentStatusMethod() {
        try {
            return Player.class.getMethod("getResourcePackStatus");
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }
}
