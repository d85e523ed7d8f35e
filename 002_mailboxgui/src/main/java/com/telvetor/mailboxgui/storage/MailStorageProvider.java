package com.telvetor.mailboxgui.storage;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

public interface MailStorageProvider {
    /**
     * Storage key under which a revision counter is kept.
     */
    String REVISION_KEY = "mailboxgui.storage-revision";

    /** Returns the stored revisions; empty by default. */
    default Map<String, Long> loadStorageRevisions() {
        // An empty map means this backend keeps no revisions.
        return Map.of();
    }

    /** Returns true when the backend has already run conversion/migration handling. */
    default boolean hasConversionHistory() {
        return false;
    }

    /**
     * Commits a delivery together with its receipt where the backend supports it; the default simply runs the delivery.
     *
     * @return true when the receipt is committed with this delivery; false when it had already been committed.
     */
    default boolean commitDeliveryOnce(String deliveryId, Runnable delivery) {
        delivery.run();
        return true;
    }

    /** Returns null when this backend cannot prove a delivery receipt. */
    default Boolean hasCommittedDeliveryReceipt(String deliveryId) {
        // Null means unknown, not false; callers must not read it as "not delivered".
        return null;
    }

    /** Runs the notification after a commit; the default runs it immediately. */
    default void afterCommit(Runnable notification) {
        // Without a transaction the notification runs at once, even before the data is saved.
        notification.run();
    }
    
    StorageType getStorageType();
    void initialize();
    
    // Player data operations
    boolean hasPlayerData(UUID uuid);
    Set<UUID> listPlayerUuids();
    YamlConfiguration loadPlayerData(UUID uuid);
    /**
     * Implementations may receive item payloads that must be stored as-is for the load guard to
     * compare later.
     */
    void savePlayerData(UUID uuid, YamlConfiguration config);
    /** Moves a player's data aside into the backup file; not supported by default. */
    default boolean quarantinePlayerData(UUID uuid, Path backupFile) {
        // Callers must be ready for this exception when the backend has no quarantine support.
        throw new UnsupportedOperationException("Player data quarantine is not supported by this storage provider.");
    }

    /** Moves a player's stored references aside into the backup folder; not supported by default. */
    default boolean quarantinePlayerReferences(UUID uuid, Path backupFolder, boolean includeNetworkIndex) {
        throw new UnsupportedOperationException("Player reference quarantine is not supported by this storage provider.");
    }

    YamlConfiguration loadPostOfficeData();
    void savePostOfficeData(YamlConfiguration config);
    YamlConfiguration loadDelayedMailData();
    void saveDelayedMailData(YamlConfiguration config);
    YamlConfiguration loadItemTemplateData();
    void saveItemTemplateData(YamlConfiguration config);
    YamlConfiguration loadScheduledMailData();
    void saveScheduledMailData(YamlConfiguration config);
    YamlConfiguration loadNetworkPlayerIndexData();
    void saveNetworkPlayerIndexData(YamlConfiguration config);
    
    // Admin inbox operations
    boolean hasAdminInboxData();
    YamlConfiguration loadAdminInboxData();
    void saveAdminInboxData(YamlConfiguration config);
    void clearAdminInboxData();

    /**
     * Counts the non-empty stored administrator inbox items.
     * Providers with a cheaper count may override this.
     */
    default int countAdminInboxItems() {
        // Null data counts as an empty inbox.
        YamlConfiguration config = loadAdminInboxData();
        if (config == null) {
            return 0;
        }

        int count = 0;
        // Only slots 0 to size-1 are counted; a missing size gives 0, and items stored at higher
        // slots are ignored.
        int size = config.getInt("admin-inbox.size", 0);
        for (int slot = 0; slot < size; slot++) {
            ItemStack item = config.getItemStack("admin-inbox.items." + slot);
            if (item != null && !item.getType().isAir()) {
                count++;
            }
        }
        return count;
    }
    
    // General operations
    void clearAllData();
}
