/*
 * Decides whether a UUID or an online player belongs to a Citizens NPC, reaching the Citizens API
 * only through reflection so the plugin runs without it. Registry NPC UUIDs are cached as a
 * snapshot, and isNpc refreshes it at most once per second. Online players are instead tested live
 * against each registry. A lookup failure is logged once until the next successful refresh, and
 * the answer falls back to "not an NPC". The package-private constructor takes the four lookups as
 * functions, so they can be swapped out.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class PlayerIdentityManager {
    private final Supplier<Set<UUID>> registrySnapshot;
    private final Predicate<Player> citizensEntity;
    private final Function<UUID, Player> onlinePlayer;
    private final Consumer<RuntimeException> failureLogger;
    /**
     * An immutable snapshot that is replaced whole on each successful refresh, and empty until the
     * first one.
     */
    private Set<UUID> npcUuids = Set.of();
    /**
     * A deadline in System.nanoTime units. isNpc refreshes the snapshot once the clock reaches it.
     */
    private long nextRefresh;
    /**
     * Set when a failure is logged. A successful refresh clears it, so a later failure is logged
     * again.
     */
    private boolean warned;

    public PlayerIdentityManager(MailboxGUIPlugin plugin) {
        this(() -> readRegistry(plugin), player -> ownsEntity(plugin, player),
                uuid -> plugin.getServer().getPlayer(uuid),
                exception -> plugin.getLogger().warning("Citizens player identity lookup failed; unidentified records will be preserved (" + exception.getClass().getSimpleName() + ").")
        );
    }

    PlayerIdentityManager(Supplier<Set<UUID>> registrySnapshot, Predicate<Player> citizensEntity,
                          Function<UUID, Player> onlinePlayer, Consumer<RuntimeException> failureLogger) {
        this.registrySnapshot = registrySnapshot;
        this.citizensEntity = citizensEntity;
        this.onlinePlayer = onlinePlayer;
        this.failureLogger = failureLogger;
    }

    /**
     * A null plugin or a missing manager counts as not an NPC.
     */
    public static boolean isNpc(MailboxGUIPlugin plugin, UUID uuid) {
        return plugin != null && plugin.getPlayerIdentityManager() != null
                && plugin.getPlayerIdentityManager().isNpc(uuid);
    }

    public static boolean isNpc(MailboxGUIPlugin plugin, Player player) {
        return plugin != null && plugin.getPlayerIdentityManager() != null
                && plugin.getPlayerIdentityManager().isNpc(player);
    }

    /**
     * Asks the registries about the live entity first. If that throws, it warns and falls back to
     * the UUID check.
     */
    public boolean isNpc(Player player) {
        if (player == null) {
            return false;
        }
        try {
            if (citizensEntity.test(player)) {
                return true;
            }
        } catch (RuntimeException exception) {
            warn(exception);
        }
        return isNpc(player.getUniqueId());
    }

    /**
     * For an online player, the live entity test decides and the snapshot is ignored. For an
     * offline UUID, snapshot membership decides. A failing live test answers false.
     */
    public boolean isNpc(UUID uuid) {
        if (uuid == null) {
            return false;
        }
        if (System.nanoTime() >= nextRefresh) {
            refresh();
        }
        Player player = onlinePlayer.apply(uuid);
        if (player == null) {
            return npcUuids.contains(uuid);
        }
        try {
            return citizensEntity.test(player);
        } catch (RuntimeException exception) {
            warn(exception);
            return false;
        }
    }

    /**
     * Forces a refresh and returns an empty set if it fails. Each cached UUID is then re-checked
     * through isNpc, so an online player the live test clears is dropped.
     */
    public Set<UUID> confirmedNpcUuids() {
        if (!refresh()) {
            return Set.of();
        }
        Set<UUID> confirmed = new HashSet<>();
        for (UUID uuid : npcUuids) {
            if (isNpc(uuid)) {
                confirmed.add(uuid);
            }
        }
        return Set.copyOf(confirmed);
    }

    public boolean refresh() {
        // The deadline is set before fetching, so a failing registry is retried at most once per
        // second (1_000_000_000 ns).
        nextRefresh = System.nanoTime() + 1_000_000_000L;
        try {
            Set<UUID> snapshot = registrySnapshot.get();
            // A null snapshot means Citizens is absent or disabled. The previous snapshot stays in
            // place and the call reports failure.
            if (snapshot == null) {
                return false;
            }
            npcUuids = Set.copyOf(snapshot);
            warned = false;
            return true;
        } catch (RuntimeException exception) {
            warn(exception);
            return false;
        }
    }

    private void warn(RuntimeException exception) {
        if (!warned) {
            warned = true;
            failureLogger.accept(exception);
        }
    }

    /**
     * Returns null when Citizens is not loaded or not enabled. Otherwise the API class is loaded
     * through the Citizens plugin's own class loader.
     */
    private static Class<?> api(MailboxGUIPlugin plugin) throws ClassNotFoundException {
        Plugin citizens = plugin.getServer().getPluginManager().getPlugin("Citizens");
        if (citizens == null || !citizens.isEnabled()) {
            return null;
        }
        return Class.forName("net.citizensnpcs.api.CitizensAPI", true, citizens.getClass().getClassLoader());
    }

    /**
     * Reflection errors become IllegalStateException, which refresh catches as a RuntimeException
     * and logs.
     */
    private static Set<UUID> readRegistry(MailboxGUIPlugin plugin) {
        try {
            Class<?> api = api(plugin);
            if (api == null) {
                return null;
            }
            Object registries = api.getMethod("getNPCRegistries").invoke(null);
            Class<?> npcType = Class.forName("net.citizensnpcs.api.npc.NPC", true, api.getClassLoader());
            return snapshotNpcUuids((Iterable<?>) registries, npcType);
        } catch (ReflectiveOperationException | LinkageError exception) {
            throw new IllegalStateException("Citizens registry is unavailable.", exception);
        }
    }

    /**
     * getMinecraftUniqueId is optional and skipped when absent, while getEntity is required. An
     * NPC can add both its assigned UUID and, when spawned, its entity's UUID.
     */
    static Set<UUID> snapshotNpcUuids(Iterable<?> registries, Class<?> npcType) throws ReflectiveOperationException {
        Method minecraftId;
        try {
            minecraftId = npcType.getMethod("getMinecraftUniqueId");
        } catch (NoSuchMethodException olderApi) {
            minecraftId = null;
        }
        Method entity = npcType.getMethod("getEntity");
        Set<UUID> result = new HashSet<>();
        for (Object registry : registries) {
            for (Object npc : (Iterable<?>) registry) {
                Object uuid = minecraftId == null ? null : minecraftId.invoke(npc);
                if (uuid instanceof UUID id) result.add(id);
                Object spawned = entity.invoke(npc);
                if (spawned instanceof Entity bukkitEntity) result.add(bukkitEntity.getUniqueId());
            }
        }
        return result;
    }

    /**
     * True when any Citizens registry's isNPC accepts the player entity. Reflection errors are
     * rethrown as IllegalStateException for isNpc to catch.
     */
    private static boolean ownsEntity(MailboxGUIPlugin plugin, Player player) {
        try {
            Class<?> api = api(plugin);
            if (api == null) {
                return false;
            }
            Class<?> registryType = Class.forName("net.citizensnpcs.api.npc.NPCRegistry", true, api.getClassLoader());
            Method isNpc = registryType.getMethod("isNPC", Entity.class);
            for (Object registry : (Iterable<?>) api.getMethod("getNPCRegistries").invoke(null)) {
                if (Boolean.TRUE.equals(isNpc.invoke(registry, player))) {
                    return true;
                }
            }
            return false;
        } catch (ReflectiveOperationException | LinkageError exception) {
            throw new IllegalStateException("Citizens entity lookup is unavailable.", exception);
        }
    }
}
