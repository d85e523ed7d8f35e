/*
 * Empties mailbox inboxes on admin request, either for one named player or for every stored player
 * plus the shared admin inbox. A player name is first resolved to a UUID, then a lock is taken: a
 * network bridge lock when a bridge exists, otherwise a local-only lock. Each player record is
 * then loaded as YAML, its non-air slots counted, its inbox slots and notification counters
 * blanked, and the record saved. After that, cached sessions are dropped, dependent managers
 * reload, and an invalidation is published so other servers refresh. The preview path reads the
 * same count without locking or writing.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.edition.OperationLock;
import com.telvetor.mailboxgui.model.MailboxData;
import com.telvetor.mailboxgui.storage.MailStorageProvider;
import com.telvetor.mailboxgui.storage.StorageType;

import java.time.Duration;
import java.time.Instant;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class MailboxPurgeManager {

    /**
     * Outcome codes shared by previews and results; every return path in this class picks one,
     * including caught runtime failures, which map to PROVIDER_ERROR.
     */
    public enum PurgeStatus {
        SUCCESS,
        NOTHING_TO_PURGE,
        PLAYER_NOT_FOUND,
        BUSY,
        PERMISSION_DENIED,
        INVALID_CONFIRMATION,
        PROVIDER_ERROR,
        PARTIAL_FAILURE,
        VALIDATION_FAILED
    }

    /**
     * Read-only snapshot from previewPlayer; networkInvalidated is always false there because a
     * preview publishes nothing.
     */
    public record PurgePreview(
        PurgeStatus status,
        UUID playerUuid,
        String playerName,
        int inboxItems,
        StorageType providerType,
        boolean networkInvalidated
    ) {
    }

    public record PurgeResult(
        PurgeStatus status,
        UUID playerUuid,
        String playerName,
        int inboxItemsRemoved,
        int playerRecordsProcessed,
        int sharedAdminInboxItemsRemoved,
        int recordsSkipped,
        int recordsFailed,
        StorageType providerType,
        boolean networkInvalidated,
        Duration duration,
        String message
    ) {
        /**
         * Per-player results count one processed record when a UUID is known and zero otherwise;
         * the shared-inbox, skipped and failed counts and the duration are fixed at zero.
         */
        public static PurgeResult player(PurgeStatus status, UUID playerUuid, String playerName, int inboxItemsRemoved, StorageType providerType, boolean networkInvalidated, String message) {
            return new PurgeResult(status, playerUuid, playerName, inboxItemsRemoved, playerUuid == null ? 0 : 1, 0, 0, 0, providerType, networkInvalidated, Duration.ZERO, message);
        }

        public static PurgeResult global(
            PurgeStatus status,
            int processed,
            int inboxItemsRemoved,
            int sharedAdminInboxItemsRemoved,
            int skipped,
            int failed,
            StorageType providerType,
            boolean networkInvalidated,
            Duration duration,
            String message
        ) {
            // A null UUID and the name "all" mark a result that covers the whole store rather than
            // one player.
            return new PurgeResult(status, null, "all", inboxItemsRemoved, processed, sharedAdminInboxItemsRemoved, skipped, failed, providerType, networkInvalidated, duration, message);
        }
    }

    /**
     * Floor for the slot scan and the size written back after a purge. A stored size of 27 still
     * scans 45 slots, while 54 scans 54.
     */
    private static final int DEFAULT_INBOX_SIZE = 45;

    private final MailboxGUIPlugin plugin;

    public MailboxPurgeManager(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Takes no lock and writes nothing, so the count can differ from a later purge if the inbox
     * changes in between. SUCCESS means at least one non-air item was found.
     */
    public PurgePreview previewPlayer(String playerName) {
        ResolvedTarget target = resolveTarget(playerName);
        if (target.status() != PurgeStatus.SUCCESS) {
            // A failed lookup carries neither a UUID nor a name, even though resolveTarget kept
            // the typed name.
            return new PurgePreview(target.status(), null, null, 0, providerType(), false);
        }
        MailStorageProvider provider = plugin.getStorageProvider();
        // With no stored record the preview returns NOTHING_TO_PURGE without loading any YAML.
        if (!provider.hasPlayerData(target.uuid())) {
            return new PurgePreview(PurgeStatus.NOTHING_TO_PURGE, target.uuid(), target.name(), 0, providerType(), false);
        }
        YamlConfiguration data = provider.loadPlayerData(target.uuid());
        int count = countInboxItems(data);
        return new PurgePreview(count > 0 ? PurgeStatus.SUCCESS : PurgeStatus.NOTHING_TO_PURGE, target.uuid(), target.name(), count, providerType(), false);
    }

    public PurgeResult purgePlayer(String playerName) {
        ResolvedTarget target = resolveTarget(playerName);
        if (target.status() != PurgeStatus.SUCCESS) {
            return PurgeResult.player(target.status(), null, null, 0, providerType(), false, "Player was not found.");
        }
        MailStorageProvider provider = plugin.getStorageProvider();
        // Checked before locking, so a player without data never contends for the lock.
        if (!provider.hasPlayerData(target.uuid())) {
            return PurgeResult.player(PurgeStatus.NOTHING_TO_PURGE, target.uuid(), target.name(), 0, providerType(), false, "No mailbox data exists.");
        }
        // Try-with-resources closes the lock on every exit, including the BUSY return. A null lock
        // is simply skipped by the language rather than closed.
        try (OperationLock lock = acquirePlayerLock(target.uuid())) {
            // A local-only lock does not protect other servers while network mode is on.
            if (lock == null || !lock.isAcquired() || (lock.isLocalOnly() && isNetworkMode())) {
                return PurgeResult.player(PurgeStatus.BUSY, target.uuid(), target.name(), 0, providerType(), false, "Mailbox purge lock is busy.");
            }
            // Loading and counting happen only after the lock is held, so removed reflects exactly
            // what clearInboxOnlyState erases before the save.
            YamlConfiguration data = provider.loadPlayerData(target.uuid());
            int removed = countInboxItems(data);
            clearInboxOnlyState(data);
            provider.savePlayerData(target.uuid(), data);
            // Runs after the save so the reload in the next step reads the cleared record. The
            // online owner's open inventory is closed here as well.
            invalidatePlayer(target.uuid());
            reloadManagers(false);
            // True whenever a bridge object exists, whether or not it reports itself enabled.
            boolean networkInvalidated = publishMailboxInvalidation("admin_purge_player", target.uuid());
            return PurgeResult.player(
                removed > 0 ? PurgeStatus.SUCCESS : PurgeStatus.NOTHING_TO_PURGE,
                target.uuid(),
                target.name(),
                removed,
                providerType(),
                networkInvalidated,
                "Player inbox purge complete."
            );
        } catch (RuntimeException exception) {
            // Any runtime failure from loading, saving, reloading or publishing ends here with
            // zero items and the exception message.
            return PurgeResult.player(PurgeStatus.PROVIDER_ERROR, target.uuid(), target.name(), 0, providerType(), false, exception.getMessage());
        }
    }

    public PurgeResult purgeAll(String senderName) {
        Instant started = Instant.now();
        // Declared outside the try so the finally block can release it on every path, including
        // the BUSY return and caught exceptions.
        OperationLock networkLock = null;
        PurgeResult result;
        try {
            networkLock = acquireGlobalMaintenanceLock();
            if (networkLock == null || !networkLock.isAcquired() || (networkLock.isLocalOnly() && isNetworkMode())) {
                return PurgeResult.global(PurgeStatus.BUSY, 0, 0, 0, 0, 0, providerType(), false, Duration.ZERO, "Global purge lock is busy.");
            }
            // The backup manager's maintenance handle is held for the entire rewrite and closed
            // when this block ends, before the outer finally releases the lock.
            try (Pre520UpgradeBackupManager.MaintenanceHandle ignored = plugin.getPre520UpgradeBackupManager().beginExternalMaintenance("purge-all")) {
                MailStorageProvider provider = plugin.getStorageProvider();
                Set<UUID> uuids = provider.listPlayerUuids();
                int processed = 0;
                int failed = 0;
                int removed = 0;
                // Sessions are dropped before any record is rewritten. Admin sessions are marked
                // stale again after the shared inbox is cleared.
                if (plugin.getInboxSessionManager() != null) {
                    plugin.getInboxSessionManager().invalidateAll();
                }
                if (plugin.getAdminInboxSessionManager() != null) {
                    plugin.getAdminInboxSessionManager().markAllStale();
                }
                for (UUID uuid : uuids) {
                    // Each record has its own try, so one bad record is logged and counted in
                    // failed while the loop continues. Only successful saves raise processed.
                    try {
                        YamlConfiguration data = provider.loadPlayerData(uuid);
                        removed += countInboxItems(data);
                        clearInboxOnlyState(data);
                        provider.savePlayerData(uuid, data);
                        processed++;
                    } catch (RuntimeException exception) {
                        failed++;
                        plugin.getLogger().warning("[Purge] Failed to purge inbox for " + uuid + ": " + exception.getMessage());
                    }
                }
                // Counted before clearing, because the count is the only record of how many shared
                // items were removed.
                int sharedRemoved = provider.countAdminInboxItems();
                provider.clearAdminInboxData();
                if (plugin.getAdminInboxManager() != null) {
                    plugin.getAdminInboxManager().invalidateCache();
                }
                if (plugin.getAdminInboxSessionManager() != null) {
                    plugin.getAdminInboxSessionManager().markAllStale();
                }
                publishAdminInboxInvalidation();
                reloadManagers(true);
                boolean networkInvalidated = publishMailboxInvalidation("admin_purge_all", null);
                Duration duration = Duration.between(started, Instant.now());
                // Failures take precedence: one failed record alongside 30 removed items yields
                // PARTIAL_FAILURE. Otherwise zero player items and zero shared items give
                // NOTHING_TO_PURGE.
                PurgeStatus status = failed > 0
                    ? PurgeStatus.PARTIAL_FAILURE
                    : removed <= 0 && sharedRemoved <= 0 ? PurgeStatus.NOTHING_TO_PURGE : PurgeStatus.SUCCESS;
                plugin.getLogger().info("[Purge] purge-all by " + senderName
                    + " provider=" + providerType()
                    + " processed=" + processed
                    + " playerItems=" + removed
                    + " sharedAdminInboxItems=" + sharedRemoved
                    + " failed=" + failed
                    + " status=" + status);
                // skipped is always zero here, since every listed UUID is either processed or
                // counted as failed.
                result = PurgeResult.global(status, processed, removed, sharedRemoved, 0, failed, providerType(), networkInvalidated, duration, "Purge all complete.");
            }
        } catch (RuntimeException exception) {
            // Reached when lock acquisition, listing, clearing the shared inbox or publishing
            // throws. Counts are reported as zero, with the elapsed time so far.
            return PurgeResult.global(PurgeStatus.PROVIDER_ERROR, 0, 0, 0, 0, 0, providerType(), false, Duration.between(started, Instant.now()), exception.getMessage());
        } finally {
            if (networkLock != null) {
                networkLock.release();
            }
        }
        return result;
    }

    /**
     * Lookups run in this order: an exact online name, then the mailbox manager's name index, then
     * an offline player who has played before and has stored data. The first match decides the
     * UUID and the display name.
     */
    private ResolvedTarget resolveTarget(String playerName) {
        if (playerName == null || playerName.isBlank()) {
            return new ResolvedTarget(PurgeStatus.PLAYER_NOT_FOUND, null, null);
        }
        Player online = Bukkit.getPlayerExact(playerName);
        if (online != null) {
            return new ResolvedTarget(PurgeStatus.SUCCESS, online.getUniqueId(), online.getName());
        }
        MailboxData data = plugin.getMailboxManager().getMailboxDataByPlayerName(playerName);
        if (data != null) {
            return new ResolvedTarget(PurgeStatus.SUCCESS, data.getOwnerUuid(), data.getLastKnownName());
        }
        OfflinePlayer offline = Bukkit.getOfflinePlayer(playerName);
        if (offline.hasPlayedBefore() && plugin.getStorageProvider().hasPlayerData(offline.getUniqueId())) {
            // The typed name is used when the offline profile has no name.
            return new ResolvedTarget(PurgeStatus.SUCCESS, offline.getUniqueId(), offline.getName() == null ? playerName : offline.getName());
        }
        return new ResolvedTarget(PurgeStatus.PLAYER_NOT_FOUND, null, playerName);
    }

    /**
     * Returns 0 for null data. Only slots below the effective size are read, and a slot counts
     * only when it holds a non-null, non-air stack.
     */
    private int countInboxItems(YamlConfiguration data) {
        if (data == null) {
            return 0;
        }
        int size = Math.max(DEFAULT_INBOX_SIZE, data.getInt("inbox.size", DEFAULT_INBOX_SIZE));
        int count = 0;
        for (int index = 0; index < size; index++) {
            ItemStack item = data.getItemStack("inbox.items." + index);
            if (item != null && !item.getType().isAir()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Only inbox slots, the inbox size and the six pending counters plus the visual flag are
     * reset. Any other sections of the record survive the save.
     */
    private void clearInboxOnlyState(YamlConfiguration data) {
        int size = Math.max(DEFAULT_INBOX_SIZE, data.getInt("inbox.size", DEFAULT_INBOX_SIZE));
        for (int index = 0; index < size; index++) {
            data.set("inbox.items." + index, null);
        }
        data.set("inbox.size", DEFAULT_INBOX_SIZE);
        data.set("notifications.pending-letters", 0);
        data.set("notifications.pending-packages", 0);
        data.set("notifications.pending-money", 0);
        data.set("notifications.pending-admin-letters", 0);
        data.set("notifications.pending-admin-packages", 0);
        data.set("notifications.pending-admin-money", 0);
        data.set("notifications.visual-new-mail", false);
    }

    /**
     * Only the UUID is per-player here: it is used to close that player's inventory if they are
     * online, while all inbox sessions are invalidated and all admin sessions are marked stale.
     */
    private void invalidatePlayer(UUID uuid) {
        if (plugin.getInboxSessionManager() != null) {
            plugin.getInboxSessionManager().invalidateAll();
        }
        if (plugin.getAdminInboxSessionManager() != null) {
            plugin.getAdminInboxSessionManager().markAllStale();
        }
        Player player = Bukkit.getPlayer(uuid);
        if (player != null) {
            player.closeInventory();
        }
    }

    /**
     * Only purgeAll passes true, because only it clears the shared admin inbox.
     */
    private void reloadManagers(boolean includeAdminInbox) {
        if (plugin.getMailboxManager() != null) {
            plugin.getMailboxManager().loadAllMailboxes();
        }
        if (plugin.getVisualNotificationManager() != null) {
            plugin.getVisualNotificationManager().refreshAllLoadedNotifications();
        }
        if (includeAdminInbox && plugin.getAdminInboxManager() != null) {
            plugin.getAdminInboxManager().invalidateCache();
        }
    }

    private boolean publishMailboxInvalidation(String reason, UUID uuid) {
        if (plugin.getNetworkBridge() == null) {
            return false;
        }
        plugin.getNetworkBridge().publishMailboxDataChanged(reason, uuid);
        return true;
    }

    private void publishAdminInboxInvalidation() {
        if (plugin.getNetworkBridge() != null) {
            // Announces the shared-inbox wipe with the fixed reason PURGE_ALL and the current
            // epoch milliseconds.
            plugin.getNetworkBridge().publishAdminInboxChanged("PURGE_ALL", 0L, System.currentTimeMillis(), "");
        }
    }

    /**
     * Without a bridge the local-only lock is accepted by purgePlayer, because isNetworkMode is
     * then false.
     */
    private OperationLock acquirePlayerLock(UUID uuid) {
        if (plugin.getNetworkBridge() == null) {
            return OperationLock.localOnly();
        }
        // The key combines the player's UUID with a purge suffix, so purges of different players
        // never block each other.
        return plugin.getNetworkBridge().acquire("mailbox", uuid + ":maintenance:purge", 30);
    }

    private OperationLock acquireGlobalMaintenanceLock() {
        if (plugin.getNetworkBridge() == null) {
            return OperationLock.localOnly();
        }
        // A single fixed key, so only one purge-all can hold it at a time.
        return plugin.getNetworkBridge().acquire("maintenance", "purge-all", 120);
    }

    /**
     * Both conditions must hold; a bridge that exists but is disabled counts as non-network.
     */
    private boolean isNetworkMode() {
        return plugin.getNetworkBridge() != null && plugin.getNetworkBridge().isEnabled();
    }

    private StorageType providerType() {
        // Yields null when no storage provider is set, and that null is carried into previews and
        // results.
        return plugin.getStorageProvider() == null ? null : plugin.getStorageProvider().getStorageType();
    }

    /**
     * Carries a status together with the resolved identity. The UUID is null whenever the status
     * is not SUCCESS.
     */
    private record ResolvedTarget(PurgeStatus status, UUID uuid, String name) {
    }
}
