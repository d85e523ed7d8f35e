/*
 * Upgrades every stored mailbox dataset (player inboxes and queued mail, the Shared Admin Inbox,
 * delayed mail and item templates) to data version 7 and records its progress in a YAML state
 * file. migrateProviderDataToCurrentVersionIfNeeded is the entry point: it finds the lowest stored
 * version, takes a network lock in network mode, writes the required backups, rewrites each
 * dataset in a fixed order, and then re-reads everything for validation before marking the state
 * COMPLETE. Each mail item passes through upgradeMailItemToCurrentVersion. For version 6 data that
 * step only upgrades package payloads; for older data it also rebuilds IDs, type, origin,
 * timestamps and package metadata. One MigrationStats instance is shared by all steps and
 * persisted through writeState, and any failure goes through failMigration, which disables the
 * plugin.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.edition.OperationLock;
import com.telvetor.mailboxgui.model.CodReturnDestination;
import com.telvetor.mailboxgui.model.InternalMailOrigin;
import com.telvetor.mailboxgui.model.InternalMailType;
import com.telvetor.mailboxgui.model.MailboxData;
import com.telvetor.mailboxgui.storage.MailStorageProvider;
import com.telvetor.mailboxgui.storage.StorageType;
import com.telvetor.mailboxgui.util.MailItemMarker;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Holds the plugin and mailbox manager plus persistent-data keys in the plugin's namespace. The
 * keys are used to recognise package, sender, admin-origin and money markers on stored ItemStacks.
 */
public class MailboxDataUpgradeManager {
    /**
     * Every dataset is stamped with this number once converted, and anything reading below it is
     * treated as needing migration. A missing version key reads as 1 for player and admin inbox
     * records, and as 6 for delayed mail and item templates.
     */
    public static final int CURRENT_MAILBOX_DATA_VERSION = 7;
    /**
     * Lives under data/backups. It is read at the start so that a run already marked COMPLETE can
     * be skipped once the records themselves are confirmed current.
     */
    private static final String STATE_FILE_NAME = "pre-6.0.0-data-migration-state.yml";
    /**
     * Used to name timestamped backup folders. A backup taken at 14:05:09 ends in "_14-05-09", so
     * the folder name contains no colons.
     */
    private static final DateTimeFormatter NETWORK_BACKUP_TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    private final MailboxGUIPlugin plugin;
    private final MailboxManager mailboxManager;
    /**
     * Detection only matches items whose data sits under these exact key names. Packages may carry
     * a marker, a byte-array payload or a string payload, and any one of the three is enough.
     */
    private final NamespacedKey packageKey;
    private final NamespacedKey packageDataKey;
    private final NamespacedKey packageDataBytesKey;
    private final NamespacedKey packageSenderUuidKey;
    private final NamespacedKey packageAdminOriginKey;
    private final NamespacedKey moneyItemKey;

    /**
     * Only builds the keys; no storage is touched until a migration method is called.
     */
    public MailboxDataUpgradeManager(MailboxGUIPlugin plugin, MailboxManager mailboxManager) {
        this.plugin = plugin;
        this.mailboxManager = mailboxManager;
        this.packageKey = new NamespacedKey(plugin, "MailboxGUI_package");
        this.packageDataKey = new NamespacedKey(plugin, "MailboxGUI_package_data");
        this.packageDataBytesKey = new NamespacedKey(plugin, "MailboxGUI_package_data_bytes");
        this.packageSenderUuidKey = new NamespacedKey(plugin, "MailboxGUI_package_sender_uuid");
        this.packageAdminOriginKey = new NamespacedKey(plugin, "MailboxGUI_package_admin_origin");
        this.moneyItemKey = new NamespacedKey(plugin, "MailboxGUI_money_item");
    }

    /**
     * Returns true when nothing needs doing or the migration succeeded, and false once
     * failMigration has disabled the plugin. A null storage provider counts as nothing to migrate.
     */
    public boolean migrateProviderDataToCurrentVersionIfNeeded() {
        MailStorageProvider provider = plugin.getStorageProvider();
        if (provider == null) {
            return true;
        }
        // A COMPLETE state is not trusted on its own. Every record is re-read, so data restored
        // from an older snapshot after a finished run is still detected and migrated.
        MigrationState state = readState();
        if (state.status == MigrationStatus.COMPLETE && allProviderRecordsAtTargetVersion(provider)) {
            return true;
        }

        // This UUID snapshot is reused for version detection, both backups and the player
        // migration. validateProvider lists the players again and compares the counts.
        Set<UUID> playerUuids = provider.listPlayerUuids();
        // The lowest version across all datasets, used for the backup decision and the log. Each
        // record is still converted according to its own stored version in migratePlayerRecords
        // and migrateAdminInbox.
        int sourceVersion = findLowestProviderVersion(provider, playerUuids);
        if (sourceVersion >= CURRENT_MAILBOX_DATA_VERSION) {
            // COMPLETE is written even on this fast path, so the next start skips work after the
            // per-record check.
            writeState(MigrationStatus.COMPLETE, sourceVersion, provider.getStorageType(), new MigrationStats(), "");
            plugin.getLogger().info("[Migration] No legacy mailbox data requires version "
                    + CURRENT_MAILBOX_DATA_VERSION + " migration.");
            return true;
        }

        plugin.getLogger().info("[Migration] Mailbox data upgrade required. Source version " + sourceVersion
                + " -> " + CURRENT_MAILBOX_DATA_VERSION + " using "
                + provider.getStorageType().name() + " storage.");
        OperationLock migrationLock = null;
        try {
            migrationLock = acquireMigrationLockIfNeeded();
            // In network mode, a null lock, an unacquired lock or a local-only lock aborts before
            // any backup or write. Outside network mode a null lock is expected and allowed.
            if (isNetworkMode() && (migrationLock == null || !migrationLock.isAcquired() || migrationLock.isLocalOnly())) {
                return failMigration("Could not acquire network mailbox data migration lock.", sourceVersion, provider.getStorageType(), new MigrationStats());
            }

            // Data older than version 6 also needs the separate pre-6.0.0 safety backup. A null or
            // unsuccessful result aborts before any record is rewritten.
            if (sourceVersion < 6) {
                Pre520UpgradeBackupManager.BackupResult backupResult = plugin.getPre520UpgradeBackupManager()
                        .ensureSafetyBackupBefore520Migration();
                if (backupResult == null || !backupResult.successful()) {
                    return failMigration("Required pre-6.0.0 safety backup did not complete.", sourceVersion,
                            provider.getStorageType(), new MigrationStats());
                }
            }

            // The version 7 snapshot is always taken before any write, whatever the source
            // version.
            if (!createDataVersion7MigrationBackup(provider, playerUuids, sourceVersion)) {
                return failMigration("Required data version " + CURRENT_MAILBOX_DATA_VERSION
                        + " migration backup did not complete.", sourceVersion, provider.getStorageType(),
                        new MigrationStats());
            }

            // Network mode adds a third backup that also records this backend's id and display
            // name in its manifest.
            if (isNetworkMode() && !createNetworkMetadataMigrationBackup(provider, playerUuids, sourceVersion)) {
                return failMigration("Required network metadata migration backup did not complete.", sourceVersion,
                        provider.getStorageType(), new MigrationStats());
            }

            MigrationStats stats = new MigrationStats();
            // The maintenance handle is closed by try-with-resources on every exit from this
            // block, including the early return on failed validation and any thrown exception.
            try (Pre520UpgradeBackupManager.MaintenanceHandle ignored = plugin.getPre520UpgradeBackupManager()
                    .beginExternalMaintenance("mailbox-data-version-" + CURRENT_MAILBOX_DATA_VERSION + "-migration")) {
                // BACKUP_COMPLETE is written and immediately replaced by MIGRATION_IN_PROGRESS.
                // Both go through the same temp-file-then-move write.
                writeState(MigrationStatus.BACKUP_COMPLETE, sourceVersion, provider.getStorageType(), stats, "");
                writeState(MigrationStatus.MIGRATION_IN_PROGRESS, sourceVersion, provider.getStorageType(), stats, "");
                // Players run first because migrateAdminInbox rebuilds its global ID set from the
                // saved player records; the admin inbox therefore avoids IDs assigned in this run.
                // Delayed mail and templates carry no mail IDs and come last.
                migratePlayerRecords(provider, playerUuids, stats, sourceVersion);
                migrateAdminInbox(provider, stats, sourceVersion);
                migrateDelayedMail(provider, stats);
                migrateItemTemplates(provider, stats);
                writeState(MigrationStatus.VALIDATION_IN_PROGRESS, sourceVersion, provider.getStorageType(), stats, "");
                // Validation reloads every dataset from the provider rather than reusing the
                // configs edited above, so it checks what was actually saved.
                ValidationResult validation = validateProvider(provider, stats);
                if (!validation.successful) {
                    return failMigration("Validation failed: " + validation.message, sourceVersion,
                            provider.getStorageType(), stats);
                }
                writeState(MigrationStatus.COMPLETE, sourceVersion, provider.getStorageType(), stats, "");
                plugin.getLogger().info("[Migration] Mailbox data version " + CURRENT_MAILBOX_DATA_VERSION
                        + " migration complete. Records processed: "
                        + stats.recordsProcessed + ", mail items processed: " + stats.mailItemsProcessed
                        + ", new IDs: " + stats.newIdsAssigned + ", duplicate ID repairs: " + stats.duplicateIdsRepaired
                        + ", malformed ID repairs: " + stats.malformedIdsRepaired
                        + ", unknown mail types: " + stats.unknownMailTypes
                        + ", unknown origins: " + stats.unknownOrigins
                        + ", origin backends stamped: " + stats.originBackendsStamped
                        + ", package manifests added: " + stats.packageManifestsAdded
                        + ", legacy packages marked: " + stats.legacyPackagesMarked
                        + ", package payloads upgraded: " + stats.packagePayloadsUpgraded
                        + ", unreadable package payloads preserved: " + stats.packagePayloadsPreserved
                        + ", item templates upgraded: " + stats.itemTemplatesUpgraded + ".");
                return true;
            }
        } catch (Exception exception) {
            return failMigration("Migration failed: " + exception.getMessage(), sourceVersion, provider.getStorageType(), new MigrationStats());
        } finally {
            // Releases the lock on every path out of the try, including the early failMigration
            // returns.
            if (migrationLock != null) {
                migrationLock.release();
            }
        }
    }

    /**
     * Runs the provider migration first and stops if it failed, since the plugin is then disabled.
     * Afterwards it upgrades in-memory MailboxData whose stored record still reads below version
     * 7, saves each one, and reports the totals as two startup notices.
     */
    public void upgradeLoadedMailboxDataIfNeeded() {
        if (!migrateProviderDataToCurrentVersionIfNeeded()) {
            return;
        }

        int upgradedFiles = 0;
        int upgradedItems = 0;

        for (MailboxData data : mailboxManager.getAllMailboxData()) {
            if (data == null || data.getOwnerUuid() == null) {
                continue;
            }

            // The version comes from storage, not from the loaded object. Owners with no stored
            // record report the current version and are skipped.
            int fileVersion = getMailboxDataVersion(data.getOwnerUuid());
            if (fileVersion >= CURRENT_MAILBOX_DATA_VERSION) {
                continue;
            }

            MigrationStats stats = new MigrationStats();
            // Uses the current time as the timestamp base and a fresh ID set, so duplicate checks
            // here cover only this one mailbox.
            int changedItems = upgradeInboxItems(data, System.currentTimeMillis(), stats, new HashSet<>(), fileVersion);
            // Saved whenever the stored version was low, even if changedItems is 0.
            plugin.getMailDataManager().saveMailboxData(data);
            upgradedFiles++;
            upgradedItems += changedItems;
        }

        if (upgradedFiles > 0) {
            plugin.addStartupNotice("Upgraded " + upgradedFiles + " player data file(s) and "
                    + upgradedItems + " inbox mail item(s) to the current MailboxGUI mail format.");
            plugin.addStartupNotice("MailboxGUI 5.1.0 mail upgrade refreshed 5.0.1-and-older package mail so package, COD, XP, and item-currency package inbox items use the current preview and admin management lore.");
        }
    }

    /**
     * A null UUID or a player without stored data counts as current. A stored record with no
     * version key reads as 1.
     */
    private int getMailboxDataVersion(UUID uuid) {
        if (uuid == null || !plugin.getStorageProvider().hasPlayerData(uuid)) {
            return CURRENT_MAILBOX_DATA_VERSION;
        }
        YamlConfiguration config = plugin.getStorageProvider().loadPlayerData(uuid);
        return config.getInt("mailboxgui.data-version", 1);
    }

    /**
     * globalMailIds grows across players in iteration order. Records already at version 7 are not
     * rewritten, but their IDs are added so that later upgraded records do not reuse them.
     */
    private void migratePlayerRecords(MailStorageProvider provider, Set<UUID> playerUuids, MigrationStats stats, int sourceVersion) {
        Set<String> globalMailIds = new HashSet<>();
        for (UUID uuid : playerUuids) {
            YamlConfiguration config = provider.loadPlayerData(uuid);
            int version = config.getInt("mailboxgui.data-version", 1);
            if (version >= CURRENT_MAILBOX_DATA_VERSION) {
                collectExistingMailIds(config, globalMailIds);
                continue;
            }

            int beforeCount = countAllPlayerMailItems(config);
            // Synthetic timestamps count back one second per item from now. With 3 items and now =
            // 100000 ms the base is 97000, and because the offset uses the slot index, inbox slot
            // 5 gets 102000.
            long baseTimestamp = System.currentTimeMillis() - Math.max(0, beforeCount) * 1000L;
            upgradeInboxItems(config, baseTimestamp, stats, globalMailIds, version);
            // Queued items continue after the filled inbox slots. With 2 filled inbox items,
            // queued slot 0 gets base + 2000.
            upgradeQueuedInboxItems(config, baseTimestamp + Math.max(0, countInboxItems(config)) * 1000L, stats, globalMailIds, version);
            int afterCount = countAllPlayerMailItems(config);
            // Catches an upgrade step that adds or drops an item. The throw aborts the whole
            // migration before this record is saved.
            if (afterCount != beforeCount) {
                throw new IllegalStateException("Mail item count changed for player record " + uuid);
            }
            // Uses a fresh ID set, so IDs are checked only within this record here; cross-record
            // uniqueness is checked later in validateProvider.
            validatePlayerRecord(uuid, config, beforeCount);
            // The version is raised only after validation passes. State is then written after each
            // saved record, so last-completed-record always names the newest saved player.
            config.set("mailboxgui.data-version", CURRENT_MAILBOX_DATA_VERSION);
            provider.savePlayerData(uuid, config);
            stats.recordsProcessed++;
            stats.lastCompletedRecord = uuid.toString();
            writeState(MigrationStatus.MIGRATION_IN_PROGRESS, sourceVersion, provider.getStorageType(), stats, "");
        }
    }

    /**
     * A missing, zero or negative inbox.size falls back to 54 slots. Null and air slots are left
     * untouched, and every other slot is replaced in the config by its upgraded stack.
     */
    private void upgradeInboxItems(YamlConfiguration config, long baseTimestamp, MigrationStats stats, Set<String> globalMailIds, int sourceVersion) {
        int inboxSize = config.getInt("inbox.size", -1);
        if (inboxSize <= 0) {
            inboxSize = 54;
        }

        Set<String> mailboxMailIds = new LinkedHashSet<>();
        for (int i = 0; i < inboxSize; i++) {
            ItemStack original = config.getItemStack("inbox.items." + i);
            if (original == null || original.getType().isAir()) {
                continue;
            }

            ItemStack upgraded = upgradeMailItemToCurrentVersion(original, baseTimestamp + (i * 1000L), stats, mailboxMailIds, globalMailIds, sourceVersion);
            config.set("inbox.items." + i, upgraded);
        }
    }

    /**
     * Overload for loaded data. It works on a clone of the contents array and counts a slot as
     * changed only when a different, non-null instance comes back; a null result keeps the
     * original. The whole array is then written back with setInboxContents.
     */
    private int upgradeInboxItems(MailboxData data, long baseTimestamp, MigrationStats stats, Set<String> globalMailIds, int sourceVersion) {
        ItemStack[] contents = data.getInboxContents().clone();
        int changed = 0;
        Set<String> mailboxMailIds = new LinkedHashSet<>();

        for (int i = 0; i < contents.length; i++) {
            ItemStack original = contents[i];
            if (original == null || original.getType().isAir()) {
                continue;
            }

            ItemStack upgraded = upgradeMailItemToCurrentVersion(original, baseTimestamp + (i * 1000L), stats, mailboxMailIds, globalMailIds, sourceVersion);
            if (upgraded != null && upgraded != original) {
                contents[i] = upgraded;
                changed++;
            }
        }

        data.setInboxContents(contents);
        return changed;
    }

    /**
     * Queued size defaults to 0, with no 54-slot fallback. The per-mailbox set is seeded from the
     * already-upgraded inbox in the config, so queued items cannot reuse an inbox ID of the same
     * mailbox.
     */
    private void upgradeQueuedInboxItems(YamlConfiguration config, long baseTimestamp, MigrationStats stats, Set<String> globalMailIds, int sourceVersion) {
        int queuedSize = Math.max(0, config.getInt("queued-inbox.size", 0));
        Set<String> mailboxMailIds = collectInboxMailIds(config);
        for (int i = 0; i < queuedSize; i++) {
            ItemStack original = config.getItemStack("queued-inbox.items." + i);
            if (original == null || original.getType().isAir()) {
                continue;
            }

            ItemStack upgraded = upgradeMailItemToCurrentVersion(original, baseTimestamp + (i * 1000L), stats, mailboxMailIds, globalMailIds, sourceVersion);
            config.set("queued-inbox.items." + i, upgraded);
        }
    }

    /**
     * The path depends on the record's own version. At 6 or above, only the package payload is
     * upgraded, and any existing raw ID is added to both sets without being checked or replaced.
     * Below 6, lore timestamps are added, a type-specific upgrader runs, and then
     * applyVersion6Metadata runs. Each call counts exactly one processed item.
     */
    private ItemStack upgradeMailItemToCurrentVersion(ItemStack item, long syntheticTimestamp, MigrationStats stats, Set<String> mailboxMailIds, Set<String> globalMailIds, int sourceVersion) {
        if (sourceVersion >= 6) {
            ItemStack upgraded = upgradeVersion6MailItemToVersion7(item, stats);
            String mailId = getRawMailId(upgraded);
            if (mailId != null) {
                mailboxMailIds.add(mailId);
                globalMailIds.add(mailId);
            }
            stats.mailItemsProcessed++;
            return upgraded;
        }

        ItemStack timestampedItem = applyConversionTimestampIfMissing(item, syntheticTimestamp, stats);
        ItemStack upgraded = timestampedItem;
        // Package is tested first, then money, then letter or book, and only the first match is
        // upgraded. An item tagged both as a package and as money goes through the package
        // upgrader alone.
        if (isLegacyOrCurrentPackage(timestampedItem)) {
            upgraded = plugin.getPackageManager().upgradeExistingPackageItem(timestampedItem);
        } else if (isLegacyOrCurrentMoney(timestampedItem)) {
            upgraded = plugin.getMoneyMailManager().upgradeExistingMoneyItem(timestampedItem);
        } else if (isLegacyOrCurrentLetter(timestampedItem) || isLegacyOrCurrentBookLetter(timestampedItem)) {
            upgraded = plugin.getLetterManager().upgradeExistingLetterItem(timestampedItem);
        }
        // If the type upgrader returns null, the original item is used rather than the timestamped
        // copy.
        upgraded = applyVersion6Metadata(upgraded == null ? item : upgraded, syntheticTimestamp, stats, mailboxMailIds, globalMailIds);
        stats.mailItemsProcessed++;
        return upgraded;
    }

    /**
     * Non-package items come back as the same instance. A package whose converted form reports
     * current serialization is returned, and it counts as upgraded only if a new instance came
     * back. Otherwise a clone of the original is marked as a preserved legacy payload and
     * returned; the counters rise only when the marking reports success, but the clone is returned
     * either way.
     */
    private ItemStack upgradeVersion6MailItemToVersion7(ItemStack item, MigrationStats stats) {
        if (!isLegacyOrCurrentPackage(item)) {
            return item;
        }

        ItemStack upgraded = plugin.getPackageManager().upgradePackageContentSerialization(item);
        if (plugin.getPackageManager().isPackageContentSerializationCurrent(upgraded)) {
            if (upgraded != item) {
                stats.packagePayloadsUpgraded++;
            }
            return upgraded;
        }

        ItemStack preserved = item.clone();
        if (plugin.getPackageManager().markLegacyPackagePayload(
                preserved,
                "Legacy package payload was preserved because its contents could not be converted to data version "
                        + CURRENT_MAILBOX_DATA_VERSION + ".")) {
            stats.legacyPackagesMarked++;
            stats.packagePayloadsPreserved++;
        }
        return preserved;
    }

    /**
     * Works on a clone. A blank ID, then an ID that is not a valid UUID, and then an ID already
     * present in either set are each replaced by a random UUID, with a separate counter for each
     * case. For example, if two items carry the same valid ID, the first keeps it and the second
     * gets a new one, adding one duplicate repair.
     */
    private ItemStack applyVersion6Metadata(ItemStack item, long syntheticTimestamp, MigrationStats stats, Set<String> mailboxMailIds, Set<String> globalMailIds) {
        if (item == null || item.getType().isAir()) {
            return item;
        }

        ItemStack upgraded = item.clone();
        String existingId = getRawMailId(upgraded);
        String finalId = existingId;
        if (finalId == null || finalId.isBlank()) {
            finalId = UUID.randomUUID().toString();
            stats.newIdsAssigned++;
        } else if (!isValidUuid(finalId)) {
            finalId = UUID.randomUUID().toString();
            stats.malformedIdsRepaired++;
        }

        if (mailboxMailIds.contains(finalId) || globalMailIds.contains(finalId)) {
            finalId = UUID.randomUUID().toString();
            stats.duplicateIdsRepaired++;
        }
        mailboxMailIds.add(finalId);
        globalMailIds.add(finalId);
        plugin.getMailMetadataManager().setMailId(upgraded, finalId);

        // The type is written back as read. LEGACY_UNKNOWN is counted but kept, not guessed.
        InternalMailType type = plugin.getMailMetadataManager().getMailType(upgraded);
        if (type == InternalMailType.LEGACY_UNKNOWN) {
            stats.unknownMailTypes++;
        }
        plugin.getMailMetadataManager().setMailType(upgraded, type);

        InternalMailOrigin origin = inferOrigin(upgraded, type);
        if (origin == InternalMailOrigin.LEGACY_UNKNOWN) {
            stats.unknownOrigins++;
        }
        plugin.getMailMetadataManager().setMailOrigin(upgraded, origin);

        // Reads the metadata sent-at through the metadata manager, which is separate from the lore
        // timestamp that applyConversionTimestampIfMissing adds. A value of 0 or less takes the
        // synthetic slot time.
        long sentAt = plugin.getMailMetadataManager().getSentAtMillis(upgraded);
        if (sentAt <= 0L) {
            sentAt = syntheticTimestamp;
            stats.syntheticTimestampsAssigned++;
        }
        plugin.getMailMetadataManager().setSentAtMillis(upgraded, sentAt);
        // On every converted item, expiration is cleared, the COD return destination is derived
        // from the sender UUID, and both admin-inbox return flags are set to false.
        plugin.getMailMetadataManager().clearExpiration(upgraded);
        plugin.getMailMetadataManager().setCodReturnDestination(upgraded, inferCodReturnDestination(upgraded));
        plugin.getMailMetadataManager().setCodPaymentReturnToAdminInbox(upgraded, false);
        plugin.getMailMetadataManager().setCodDeclinedExpiredReturnToAdminInbox(upgraded, false);
        // Counted only when a backend was actually stamped, which needs an enabled network bridge
        // and no existing origin backend ID.
        if (stampOriginBackendIfMissing(upgraded)) {
            stats.originBackendsStamped++;
        }
        applyPackageCompatibilityMetadata(upgraded, stats);
        return upgraded;
    }

    /**
     * Returns whether a stamp was written. Air, a missing or disabled bridge, or an existing
     * backend ID all leave the item unchanged.
     */
    private boolean stampOriginBackendIfMissing(ItemStack item) {
        if (item == null || item.getType().isAir()
                || plugin.getNetworkBridge() == null
                || !plugin.getNetworkBridge().isEnabled()
                || plugin.getMailMetadataManager().getOriginBackendId(item) != null) {
            return false;
        }

        plugin.getMailMetadataManager().setOriginBackend(
                item,
                plugin.getNetworkBridge().getServerId(),
                plugin.getNetworkBridge().getServerDisplayName());
        return true;
    }

    /**
     * Applies to package items only. An existing manifest is left alone; otherwise the code tries
     * to add one and, if that fails, marks the package as legacy without a manifest. Each outcome
     * raises at most one counter.
     */
    private void applyPackageCompatibilityMetadata(ItemStack item, MigrationStats stats) {
        if (item == null || item.getType().isAir()
                || plugin.getPackageManager() == null
                || !plugin.getPackageManager().isPackageItem(item)) {
            return;
        }

        if (plugin.getPackageManager().hasPackageCompatibilityManifest(item)) {
            return;
        }

        if (plugin.getPackageManager().ensurePackageCompatibilityManifest(item)) {
            stats.packageManifestsAdded++;
            return;
        }

        if (plugin.getPackageManager().markLegacyPackageWithoutManifest(item)) {
            stats.legacyPackagesMarked++;
        }
    }

    /**
     * Returns the original instance when there is no meta. Otherwise it returns a clone whose lore
     * sent-at and returned-at are filled with the conversion time where missing. Only a missing
     * sent-at is counted as a synthetic timestamp.
     */
    private ItemStack applyConversionTimestampIfMissing(ItemStack item, long conversionTimestamp, MigrationStats stats) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return item;
        }

        ItemStack timestamped = item.clone();
        ItemMeta meta = timestamped.getItemMeta();
        // Presence is checked on the clone while the new values go into this meta, so setItemMeta
        // at the end is what makes them stick.
        if (meta == null) {
            return item;
        }

        if (plugin.getMailLoreManager().getSentAt(timestamped) == null) {
            plugin.getMailLoreManager().setSentAt(meta, conversionTimestamp);
            stats.syntheticTimestampsAssigned++;
        }
        if (plugin.getMailLoreManager().getReturnedAt(timestamped) == null) {
            plugin.getMailLoreManager().setReturnedAt(meta, conversionTimestamp);
        }
        timestamped.setItemMeta(meta);
        return timestamped;
    }

    /**
     * Returned COD packages and COD item-currency payments map to SYSTEM before the admin flag is
     * checked. A package flagged as admin-origin maps to ADMIN, and everything else maps to
     * LEGACY_UNKNOWN.
     */
    private InternalMailOrigin inferOrigin(ItemStack item, InternalMailType type) {
        if (type == InternalMailType.RETURNED_COD_PACKAGE || type == InternalMailType.COD_ITEM_CURRENCY_PAYMENT) {
            return InternalMailOrigin.SYSTEM;
        }
        if (isAdminOriginPackage(item)) {
            return InternalMailOrigin.ADMIN;
        }
        if (type == InternalMailType.PAPER_LETTER
                || type == InternalMailType.BOOK_LETTER
                || type == InternalMailType.PACKAGE
                || type == InternalMailType.COD_PACKAGE
                || type == InternalMailType.MONEY_MAIL) {
            return InternalMailOrigin.LEGACY_UNKNOWN;
        }
        return InternalMailOrigin.LEGACY_UNKNOWN;
    }

    /**
     * PLAYER is returned only when a parseable sender UUID is present. A missing or malformed
     * sender, including on non-package items, gives NONE.
     */
    private CodReturnDestination inferCodReturnDestination(ItemStack item) {
        return getPackageSenderUuid(item) != null ? CodReturnDestination.PLAYER : CodReturnDestination.NONE;
    }

    /**
     * For each delayed entry, a package payload is upgraded or preserved as in
     * upgradeVersion6MailItemToVersion7, but it is written back under the entry's item path. The
     * future.* routing fields are then filled with defaults that keep any existing value. The
     * version is stamped and the data saved even when there are no entries, and the entry count
     * replaces rather than adds to the stat.
     */
    private void migrateDelayedMail(MailStorageProvider provider, MigrationStats stats) {
        YamlConfiguration delayed = provider.loadDelayedMailData();
        ConfigurationSection entries = delayed.getConfigurationSection("entries");
        int count = 0;
        if (entries != null) {
            for (String queueId : entries.getKeys(false)) {
                String path = "entries." + queueId;
                ItemStack item = delayed.getItemStack(path + ".item");
                if (isLegacyOrCurrentPackage(item)) {
                    ItemStack upgraded = plugin.getPackageManager().upgradePackageContentSerialization(item);
                    if (plugin.getPackageManager().isPackageContentSerializationCurrent(upgraded)) {
                        delayed.set(path + ".item", upgraded);
                        if (upgraded != item) {
                            stats.packagePayloadsUpgraded++;
                        }
                    } else {
                        ItemStack preserved = item.clone();
                        if (plugin.getPackageManager().markLegacyPackagePayload(preserved,
                                "Legacy delayed package payload was preserved because its contents could not "
                                        + "be converted to data version " + CURRENT_MAILBOX_DATA_VERSION + ".")) {
                            stats.legacyPackagesMarked++;
                            stats.packagePayloadsPreserved++;
                        }
                        delayed.set(path + ".item", preserved);
                    }
                }
                delayed.set(path + ".future.expiration-duration-seconds", delayed.getLong(path + ".future.expiration-duration-seconds", 0L));
                // Always overwritten, and derived from the item as loaded before the payload
                // upgrade. An entry with no item gets NONE.
                delayed.set(path + ".future.cod-return-destination", inferCodReturnDestination(item).name());
                delayed.set(path + ".future.cod-payment-return-admin-inbox", delayed.getBoolean(path + ".future.cod-payment-return-admin-inbox", false));
                delayed.set(path + ".future.cod-declined-expired-return-admin-inbox", delayed.getBoolean(path + ".future.cod-declined-expired-return-admin-inbox", false));
                // Origin backend fields are added only in network mode, and the current server id
                // and name fill only fields that are absent.
                if (plugin.getNetworkBridge() != null && plugin.getNetworkBridge().isEnabled()) {
                    delayed.set(path + ".future.origin-backend-id", delayed.getString(path + ".future.origin-backend-id", plugin.getNetworkBridge().getServerId()));
                    delayed.set(path + ".future.origin-backend-display-name", delayed.getString(path + ".future.origin-backend-display-name", plugin.getNetworkBridge().getServerDisplayName()));
                }
                count++;
            }
        }
        delayed.set("data-version", CURRENT_MAILBOX_DATA_VERSION);
        provider.saveDelayedMailData(delayed);
        stats.delayedRecordsProcessed = count;
    }

    /**
     * Each template's exact serialized bytes are stored as Base64 under template-bytes.<id>, next
     * to the original ItemStack entry. A template whose bytes come back null or empty is skipped
     * without failing. The version is stamped and the data saved regardless.
     */
    private void migrateItemTemplates(MailStorageProvider provider, MigrationStats stats) {
        YamlConfiguration templates = provider.loadItemTemplateData();
        ConfigurationSection section = templates.getConfigurationSection("templates");
        if (section != null) {
            for (String templateId : section.getKeys(false)) {
                ItemStack item = templates.getItemStack("templates." + templateId);
                byte[] exactBytes = ItemTemplateManager.serializeExactItemBytes(item);
                if (exactBytes == null || exactBytes.length == 0) {
                    continue;
                }
                templates.set("template-bytes." + templateId, Base64.getEncoder().encodeToString(exactBytes));
                stats.itemTemplatesUpgraded++;
            }
        }
        templates.set("data-version", CURRENT_MAILBOX_DATA_VERSION);
        provider.saveItemTemplateData(templates);
    }

    /**
     * Null or keyless admin data is skipped entirely and gets no version stamp. For inbox data
     * below version 7, the global ID set is rebuilt from the saved player records, so admin IDs
     * must be unique both within the inbox and against all player mail. The path for each item
     * follows the inbox's own version.
     */
    private void migrateAdminInbox(MailStorageProvider provider, MigrationStats stats, int sourceVersion) {
        YamlConfiguration adminInbox = provider.loadAdminInboxData();
        if (adminInbox == null || adminInbox.getKeys(true).isEmpty()) {
            return;
        }
        int version = adminInbox.getInt("mailboxgui.data-version", 1);
        if (version >= CURRENT_MAILBOX_DATA_VERSION) {
            collectExistingAdminInboxMailIds(adminInbox, new HashSet<>());
            return;
        }
        int beforeCount = countAdminInboxItems(adminInbox);
        Set<String> globalIds = collectAllPlayerMailIds(provider);
        Set<String> adminInboxIds = new LinkedHashSet<>();
        long baseTimestamp = System.currentTimeMillis() - Math.max(0, beforeCount) * 1000L;
        // The admin inbox size defaults to 0, with no 54-slot fallback.
        int size = Math.max(0, adminInbox.getInt("admin-inbox.size", 0));
        for (int index = 0; index < size; index++) {
            ItemStack original = adminInbox.getItemStack("admin-inbox.items." + index);
            if (original == null || original.getType().isAir()) {
                continue;
            }
            ItemStack upgraded = upgradeMailItemToCurrentVersion(original, baseTimestamp + (index * 1000L),
                    stats, adminInboxIds, globalIds, version);
            adminInbox.set("admin-inbox.items." + index, upgraded);
        }
        int afterCount = countAdminInboxItems(adminInbox);
        if (afterCount != beforeCount) {
            // As with player records, a count change aborts before the inbox is saved.
            throw new IllegalStateException("Shared Admin Inbox mail item count changed during migration.");
        }
        adminInbox.set("mailboxgui.data-version", CURRENT_MAILBOX_DATA_VERSION);
        provider.saveAdminInboxData(adminInbox);
        stats.adminInboxRecordsProcessed++;
        writeState(MigrationStatus.MIGRATION_IN_PROGRESS, sourceVersion, provider.getStorageType(), stats, "");
    }

    /**
     * Reloads every dataset. One globalIds set spans all players and the admin inbox, so any ID
     * that appears twice anywhere fails validation. Per-record problems come back as thrown
     * IllegalStateExceptions and are turned into failure results here.
     */
    private ValidationResult validateProvider(MailStorageProvider provider, MigrationStats stats) {
        int playerCount = 0;
        int mailCount = 0;
        Set<String> globalIds = new HashSet<>();
        for (UUID uuid : provider.listPlayerUuids()) {
            YamlConfiguration config = provider.loadPlayerData(uuid);
            if (config.getInt("mailboxgui.data-version", 1) < CURRENT_MAILBOX_DATA_VERSION) {
                return ValidationResult.failure("Player record still below data version "
                        + CURRENT_MAILBOX_DATA_VERSION + ": " + uuid);
            }
            int recordMailCount = countAllPlayerMailItems(config);
            try {
                validatePlayerRecord(uuid, config, recordMailCount, globalIds);
                playerCount++;
                mailCount += recordMailCount;
            } catch (IllegalStateException exception) {
                return ValidationResult.failure(exception.getMessage());
            }
        }

        YamlConfiguration adminInbox = provider.loadAdminInboxData();
        if (adminInbox != null && !adminInbox.getKeys(true).isEmpty()) {
            int adminInboxCount = countAdminInboxItems(adminInbox);
            if (adminInbox.getInt("mailboxgui.data-version", 1) < CURRENT_MAILBOX_DATA_VERSION) {
                return ValidationResult.failure("Shared Admin Inbox still below data version "
                        + CURRENT_MAILBOX_DATA_VERSION + ".");
            }
            try {
                validateAdminInboxRecord(adminInbox, adminInboxCount, globalIds);
                mailCount += adminInboxCount;
            } catch (IllegalStateException exception) {
                return ValidationResult.failure(exception.getMessage());
            }
        }

        // Compares against a fresh listing, so a player record added or removed during the run
        // fails validation.
        if (playerCount != provider.listPlayerUuids().size()) {
            return ValidationResult.failure("Player record count changed during validation.");
        }
        // The validated count may exceed the processed count because records already at version 7
        // are counted here but were never processed. For example, 10 processed items plus 4 in a
        // current record give 14, which passes.
        if (mailCount < stats.mailItemsProcessed) {
            return ValidationResult.failure("Mail item count decreased during validation.");
        }
        ValidationResult delayedValidation = validateDelayedMail(provider.loadDelayedMailData());
        if (!delayedValidation.successful) {
            return delayedValidation;
        }
        ValidationResult templateValidation = validateItemTemplates(provider.loadItemTemplateData());
        if (!templateValidation.successful) {
            return templateValidation;
        }
        return ValidationResult.success();
    }

    /**
     * Missing or empty data passes. Otherwise the version must be current, and each delayed
     * package must either have current serialization or be marked as a legacy package without a
     * manifest.
     */
    private ValidationResult validateDelayedMail(YamlConfiguration delayed) {
        if (delayed == null || delayed.getKeys(true).isEmpty()) {
            return ValidationResult.success();
        }
        if (delayed.getInt("data-version", 1) < CURRENT_MAILBOX_DATA_VERSION) {
            return ValidationResult.failure("Delayed mail data is still below data version "
                    + CURRENT_MAILBOX_DATA_VERSION + ".");
        }
        ConfigurationSection entries = delayed.getConfigurationSection("entries");
        if (entries == null) {
            return ValidationResult.success();
        }
        for (String queueId : entries.getKeys(false)) {
            ItemStack item = delayed.getItemStack("entries." + queueId + ".item");
            if (isLegacyOrCurrentPackage(item)
                    && !plugin.getPackageManager().isPackageContentSerializationCurrent(item)
                    && !plugin.getPackageManager().isLegacyPackageWithoutManifest(item)) {
                return ValidationResult.failure("Delayed package payload was not upgraded: " + queueId);
            }
        }
        return ValidationResult.success();
    }

    /**
     * Missing or empty data passes. Any non-air template whose exact bytes are non-empty must have
     * a string stored under template-bytes.<id>; templates with no bytes are not checked.
     */
    private ValidationResult validateItemTemplates(YamlConfiguration templates) {
        if (templates == null || templates.getKeys(true).isEmpty()) {
            return ValidationResult.success();
        }
        if (templates.getInt("data-version", 1) < CURRENT_MAILBOX_DATA_VERSION) {
            return ValidationResult.failure("Item template data is still below data version "
                    + CURRENT_MAILBOX_DATA_VERSION + ".");
        }
        ConfigurationSection section = templates.getConfigurationSection("templates");
        if (section == null) {
            return ValidationResult.success();
        }
        for (String templateId : section.getKeys(false)) {
            ItemStack item = section.getItemStack(templateId);
            if (item == null || item.getType().isAir()) {
                continue;
            }
            byte[] exactBytes = ItemTemplateManager.serializeExactItemBytes(item);
            if ((exactBytes != null && exactBytes.length > 0)
                    && !templates.isString("template-bytes." + templateId)) {
                return ValidationResult.failure("Item template exact-byte payload is missing: " + templateId);
            }
        }
        return ValidationResult.success();
    }

    /**
     * Uses a fresh global set, so duplicates are checked only within this one record.
     */
    private void validatePlayerRecord(UUID uuid, YamlConfiguration config, int expectedMailCount) {
        validatePlayerRecord(uuid, config, expectedMailCount, new HashSet<>());
    }

    /**
     * Throws IllegalStateException on failure. migratePlayerRecords lets it abort the run, and
     * validateProvider turns it into a failure result. The inbox and queued sections share one ID
     * set, so the same ID in both fails.
     */
    private void validatePlayerRecord(UUID uuid, YamlConfiguration config, int expectedMailCount, Set<String> globalIds) {
        int actualMailCount = countAllPlayerMailItems(config);
        if (actualMailCount != expectedMailCount) {
            throw new IllegalStateException("Mail item count mismatch for player record " + uuid);
        }
        Set<String> mailboxIds = new HashSet<>();
        validateItemsAtPath("player record " + uuid, config, "inbox", mailboxIds, globalIds);
        validateItemsAtPath("player record " + uuid, config, "queued-inbox", mailboxIds, globalIds);
    }

    private void validateAdminInboxRecord(YamlConfiguration config, int expectedMailCount, Set<String> globalIds) {
        int actualMailCount = countAdminInboxItems(config);
        if (actualMailCount != expectedMailCount) {
            throw new IllegalStateException("Mail item count mismatch for Shared Admin Inbox.");
        }
        validateItemsAtPath("Shared Admin Inbox", config, "admin-inbox", new HashSet<>(), globalIds);
    }

    /**
     * Slot ranges match the counters: admin and queued sections default to 0 slots, and the inbox
     * falls back to 54. Each filled slot needs an ID new to both sets, a positive sent-at, and a
     * package payload that is either current or marked as a legacy package without a manifest.
     */
    private void validateItemsAtPath(String recordName, YamlConfiguration config, String rootPath, Set<String> localIds, Set<String> globalIds) {
        int inboxSize = config.getInt("inbox.size", -1);
        if (rootPath.equals("admin-inbox")) {
            inboxSize = Math.max(0, config.getInt(rootPath + ".size", 0));
        } else if (rootPath.equals("queued-inbox")) {
            inboxSize = Math.max(0, config.getInt(rootPath + ".size", 0));
        } else if (inboxSize <= 0) {
            inboxSize = 54;
        }
        for (int i = 0; i < inboxSize; i++) {
            ItemStack item = config.getItemStack(rootPath + ".items." + i);
            if (item == null || item.getType().isAir()) {
                continue;
            }
            String mailId = plugin.getMailMetadataManager().getMailId(item);
            // Set.add returns false for an ID already present. Because of short-circuiting, an ID
            // that duplicates within the record fails before the global set is touched.
            if (mailId == null || !localIds.add(mailId) || !globalIds.add(mailId)) {
                throw new IllegalStateException("Duplicate or missing mail ID in " + recordName);
            }
            if (plugin.getMailMetadataManager().getSentAtMillis(item) <= 0L) {
                throw new IllegalStateException("Missing sent timestamp in " + recordName);
            }
            if (isLegacyOrCurrentPackage(item)
                    && !plugin.getPackageManager().isPackageContentSerializationCurrent(item)
                    && !plugin.getPackageManager().isLegacyPackageWithoutManifest(item)) {
                throw new IllegalStateException("Package payload is below data version "
                        + CURRENT_MAILBOX_DATA_VERSION + " in " + recordName);
            }
        }
    }

    /**
     * Counts non-air stacks over the same range that upgradeInboxItems walks, so the before and
     * after counts compare like for like.
     */
    private int countInboxItems(YamlConfiguration config) {
        int inboxSize = config.getInt("inbox.size", -1);
        if (inboxSize <= 0) {
            inboxSize = 54;
        }
        int count = 0;
        for (int i = 0; i < inboxSize; i++) {
            ItemStack item = config.getItemStack("inbox.items." + i);
            if (item != null && !item.getType().isAir()) {
                count++;
            }
        }
        return count;
    }

    /**
     * The total that migratePlayerRecords compares before and after upgrading a record.
     */
    private int countAllPlayerMailItems(YamlConfiguration config) {
        return countInboxItems(config) + countQueuedInboxItems(config);
    }

    private int countQueuedInboxItems(YamlConfiguration config) {
        int queuedSize = Math.max(0, config.getInt("queued-inbox.size", 0));
        int count = 0;
        for (int i = 0; i < queuedSize; i++) {
            ItemStack item = config.getItemStack("queued-inbox.items." + i);
            if (item != null && !item.getType().isAir()) {
                count++;
            }
        }
        return count;
    }

    private int countAdminInboxItems(YamlConfiguration config) {
        int size = Math.max(0, config.getInt("admin-inbox.size", 0));
        int count = 0;
        for (int i = 0; i < size; i++) {
            ItemStack item = config.getItemStack("admin-inbox.items." + i);
            if (item != null && !item.getType().isAir()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Adds IDs from the inbox (with the 54-slot fallback) and the queued section to the caller's
     * set. Each slot, empty or not, is passed to getMailId, and only non-null results are kept.
     */
    private void collectExistingMailIds(YamlConfiguration config, Set<String> globalMailIds) {
        int inboxSize = config.getInt("inbox.size", -1);
        if (inboxSize <= 0) {
            inboxSize = 54;
        }
        for (int i = 0; i < inboxSize; i++) {
            String mailId = plugin.getMailMetadataManager().getMailId(config.getItemStack("inbox.items." + i));
            if (mailId != null) {
                globalMailIds.add(mailId);
            }
        }
        collectExistingMailIdsAtPath(config, "queued-inbox", globalMailIds);
    }

    /**
     * Inbox only, returned in a new ordered set that seeds queued-mail uniqueness in
     * upgradeQueuedInboxItems.
     */
    private Set<String> collectInboxMailIds(YamlConfiguration config) {
        Set<String> ids = new LinkedHashSet<>();
        int inboxSize = config.getInt("inbox.size", -1);
        if (inboxSize <= 0) {
            inboxSize = 54;
        }
        for (int i = 0; i < inboxSize; i++) {
            String mailId = plugin.getMailMetadataManager().getMailId(config.getItemStack("inbox.items." + i));
            if (mailId != null) {
                ids.add(mailId);
            }
        }
        return ids;
    }

    /**
     * Walks rootPath.items.0 up to size - 1, with a missing or negative size giving 0 slots.
     */
    private void collectExistingMailIdsAtPath(YamlConfiguration config, String rootPath, Set<String> globalMailIds) {
        int size = Math.max(0, config.getInt(rootPath + ".size", 0));
        for (int i = 0; i < size; i++) {
            String mailId = plugin.getMailMetadataManager().getMailId(config.getItemStack(rootPath + ".items." + i));
            if (mailId != null) {
                globalMailIds.add(mailId);
            }
        }
    }

    private void collectExistingAdminInboxMailIds(YamlConfiguration config, Set<String> globalMailIds) {
        collectExistingMailIdsAtPath(config, "admin-inbox", globalMailIds);
    }

    /**
     * Loads every player record from storage. It is called after the player records are saved, so
     * the upgraded IDs are included.
     */
    private Set<String> collectAllPlayerMailIds(MailStorageProvider provider) {
        Set<String> ids = new LinkedHashSet<>();
        for (UUID uuid : provider.listPlayerUuids()) {
            collectExistingMailIds(provider.loadPlayerData(uuid), ids);
        }
        return ids;
    }

    /**
     * Starts at 7 and takes the minimum. Player and admin records without a key count as 1.
     * Delayed data counts only if an entries section exists, templates only if a templates or
     * template-bytes section exists, and both default to 6. For example, all players at 7 with
     * delayed entries lacking a version give 6, so the pre-6.0.0 backup is not required.
     */
    private int findLowestProviderVersion(MailStorageProvider provider, Set<UUID> playerUuids) {
        int lowest = CURRENT_MAILBOX_DATA_VERSION;
        for (UUID uuid : playerUuids) {
            YamlConfiguration config = provider.loadPlayerData(uuid);
            lowest = Math.min(lowest, config.getInt("mailboxgui.data-version", 1));
        }
        YamlConfiguration adminInbox = provider.loadAdminInboxData();
        if (adminInbox != null && !adminInbox.getKeys(true).isEmpty()) {
            lowest = Math.min(lowest, adminInbox.getInt("mailboxgui.data-version", 1));
        }
        YamlConfiguration delayed = provider.loadDelayedMailData();
        if (delayed != null && delayed.isConfigurationSection("entries")) {
            lowest = Math.min(lowest, delayed.getInt("data-version", 6));
        }
        YamlConfiguration templates = provider.loadItemTemplateData();
        if (templates != null && (templates.isConfigurationSection("templates")
                || templates.isConfigurationSection("template-bytes"))) {
            lowest = Math.min(lowest, templates.getInt("data-version", 6));
        }
        return lowest;
    }

    /**
     * Uses the same inclusion and default rules as findLowestProviderVersion, but returns false at
     * the first dataset below 7.
     */
    private boolean allProviderRecordsAtTargetVersion(MailStorageProvider provider) {
        for (UUID uuid : provider.listPlayerUuids()) {
            if (provider.loadPlayerData(uuid).getInt("mailboxgui.data-version", 1) < CURRENT_MAILBOX_DATA_VERSION) {
                return false;
            }
        }
        YamlConfiguration adminInbox = provider.loadAdminInboxData();
        if (adminInbox != null && !adminInbox.getKeys(true).isEmpty()
                && adminInbox.getInt("mailboxgui.data-version", 1) < CURRENT_MAILBOX_DATA_VERSION) {
            return false;
        }
        YamlConfiguration delayed = provider.loadDelayedMailData();
        if (delayed != null && delayed.isConfigurationSection("entries")
                && delayed.getInt("data-version", 6) < CURRENT_MAILBOX_DATA_VERSION) {
            return false;
        }
        YamlConfiguration templates = provider.loadItemTemplateData();
        if (templates != null && (templates.isConfigurationSection("templates")
                || templates.isConfigurationSection("template-bytes"))
                && templates.getInt("data-version", 6) < CURRENT_MAILBOX_DATA_VERSION) {
            return false;
        }
        return true;
    }

    /**
     * Writes to data/backups/data-version-7/<timestamp>. Every dataset is saved as a YAML file
     * whatever the active storage type, followed by a manifest and restore notes. An IOException
     * is logged and returns false, which aborts the migration.
     */
    private boolean createDataVersion7MigrationBackup(MailStorageProvider provider, Set<UUID> playerUuids,
            int sourceVersion) {
        File backupFolder = new File(new File(new File(plugin.getDataFolder(), "data"), "backups"),
                "data-version-" + CURRENT_MAILBOX_DATA_VERSION + File.separator + LocalDateTime.now()
                        .format(NETWORK_BACKUP_TIMESTAMP));
        // Two runs in the same second would share a folder name, so the current millis are
        // appended to keep the earlier snapshot intact.
        if (backupFolder.exists()) {
            backupFolder = new File(backupFolder.getParentFile(),
                    backupFolder.getName() + "-" + System.currentTimeMillis());
        }

        try {
            File playerFolder = new File(backupFolder, "playerdata");
            Files.createDirectories(playerFolder.toPath());
            for (UUID uuid : playerUuids) {
                provider.loadPlayerData(uuid).save(new File(playerFolder, uuid + ".yml"));
            }
            provider.loadAdminInboxData().save(new File(backupFolder, "admin-inbox.yml"));
            provider.loadDelayedMailData().save(new File(backupFolder, "delayed-mail.yml"));
            provider.loadItemTemplateData().save(new File(backupFolder, "item-templates.yml"));
            provider.loadScheduledMailData().save(new File(backupFolder, "scheduled-mail-data.yml"));
            provider.loadPostOfficeData().save(new File(backupFolder, "post-office-data.yml"));
            provider.loadNetworkPlayerIndexData().save(new File(backupFolder, "network-player-index.yml"));

            YamlConfiguration manifest = new YamlConfiguration();
            manifest.set("backup-purpose", "mailbox-data-version-7-migration");
            manifest.set("created-at", LocalDateTime.now().toString());
            manifest.set("mailboxgui-version", plugin.getDescription().getVersion());
            manifest.set("storage-type", provider.getStorageType().name());
            manifest.set("source-data-version", sourceVersion);
            manifest.set("target-data-version", CURRENT_MAILBOX_DATA_VERSION);
            manifest.set("player-record-count", playerUuids.size());
            // Reloads the admin inbox to count its non-air slots for the manifest.
            manifest.set("shared-admin-inbox-mail-count", countAdminInboxItems(provider.loadAdminInboxData()));
            manifest.save(new File(backupFolder, "manifest.yml"));

            String notes = "MailboxGUI data version 7 migration backup" + System.lineSeparator()
                    + "Backup folder: " + backupFolder.getPath() + System.lineSeparator()
                    + System.lineSeparator()
                    + "This snapshot was created before package payloads and item templates were upgraded to exact item-byte storage." + System.lineSeparator()
                    + "It includes player mail, queued mail, Shared Admin Inbox mail, delayed mail, item templates, scheduled mail data, Public Access Mailbox data, and the network player index." + System.lineSeparator()
                    + System.lineSeparator()
                    + "Stop every affected backend before restoring. Restore all matching datasets from this same snapshot so mailbox data versions are not mixed." + System.lineSeparator()
                    + "For MySQL or MariaDB storage, contact support if you need help restoring the YAML snapshot into the active database." + System.lineSeparator();
            Files.writeString(new File(backupFolder, "DATA-VERSION-7-RESTORE-NOTES.txt").toPath(), notes);
            plugin.getLogger().info("[Migration] Data version " + CURRENT_MAILBOX_DATA_VERSION
                    + " backup created at: " + backupFolder.getPath());
            return true;
        } catch (IOException exception) {
            plugin.getLogger().severe("[Migration] Failed to create data version " + CURRENT_MAILBOX_DATA_VERSION
                    + " backup: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Same layout as the version 7 backup, but with fewer datasets under
     * network-metadata-migration. The manifest reads the bridge's id and name, which the caller
     * guarantees is non-null because this runs only when isNetworkMode is true.
     */
    private boolean createNetworkMetadataMigrationBackup(MailStorageProvider provider, Set<UUID> playerUuids, int sourceVersion) {
        File backupFolder = new File(new File(new File(plugin.getDataFolder(), "data"), "backups"), "network-metadata-migration" + File.separator + LocalDateTime.now().format(NETWORK_BACKUP_TIMESTAMP));
        if (backupFolder.exists()) {
            backupFolder = new File(backupFolder.getParentFile(), backupFolder.getName() + "-" + System.currentTimeMillis());
        }

        try {
            Files.createDirectories(new File(backupFolder, "playerdata").toPath());
            for (UUID uuid : playerUuids) {
                provider.loadPlayerData(uuid).save(new File(new File(backupFolder, "playerdata"), uuid + ".yml"));
            }
            provider.loadAdminInboxData().save(new File(backupFolder, "admin-inbox.yml"));
            provider.loadDelayedMailData().save(new File(backupFolder, "delayed-mail.yml"));
            provider.loadNetworkPlayerIndexData().save(new File(backupFolder, "network-player-index.yml"));

            YamlConfiguration manifest = new YamlConfiguration();
            manifest.set("backup-purpose", "network-metadata-migration");
            manifest.set("created-at", LocalDateTime.now().toString());
            manifest.set("mailboxgui-version", plugin.getDescription().getVersion());
            manifest.set("storage-type", provider.getStorageType().name());
            manifest.set("source-data-version", sourceVersion);
            manifest.set("target-data-version", CURRENT_MAILBOX_DATA_VERSION);
            manifest.set("backend-id", plugin.getNetworkBridge().getServerId());
            manifest.set("backend-display-name", plugin.getNetworkBridge().getServerDisplayName());
            manifest.set("player-record-count", playerUuids.size());
            manifest.set("shared-admin-inbox-mail-count", countAdminInboxItems(provider.loadAdminInboxData()));
            manifest.save(new File(backupFolder, "manifest.yml"));
            Files.writeString(new File(backupFolder, "NETWORK-METADATA-MIGRATION-RESTORE-NOTES.txt").toPath(), buildNetworkMigrationRestoreNotes(backupFolder));
            plugin.getLogger().info("[Migration] Network metadata migration backup created at: " + backupFolder.getPath());
            return true;
        } catch (IOException exception) {
            plugin.getLogger().severe("[Migration] Failed to create network metadata migration backup: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Plain text saved next to the network backup; it includes the folder path so the notes stay
     * meaningful if copied elsewhere.
     */
    private String buildNetworkMigrationRestoreNotes(File backupFolder) {
        return "MailboxGUI network metadata migration backup" + System.lineSeparator()
                + "Backup folder: " + backupFolder.getPath() + System.lineSeparator()
                + System.lineSeparator()
                + "Why this backup exists:" + System.lineSeparator()
                + "MailboxGUI Premium detected network mode while upgrading mail data to include stable mail IDs, origin backend metadata, and package compatibility metadata." + System.lineSeparator()
                + System.lineSeparator()
                + "What was backed up:" + System.lineSeparator()
                + "- Player mailbox data" + System.lineSeparator()
                + "- Shared Admin Inbox data" + System.lineSeparator()
                + "- Delayed mail routing data" + System.lineSeparator()
                + "- Network player index data" + System.lineSeparator()
                + System.lineSeparator()
                + "Restore guidance:" + System.lineSeparator()
                + "Stop the server before restoring. Restore the matching files from this folder back into the active MailboxGUI storage provider or contact support if the active storage provider is MySQL." + System.lineSeparator()
                + "Do not mix restored old network data with partially migrated live data. Restore all related files from the same backup snapshot." + System.lineSeparator()
                + "No mail is intentionally deleted by this migration; the backup exists so server owners have a clean rollback point if network metadata needs to be reviewed." + System.lineSeparator();
    }

    /**
     * Logs the message, records FAILED with it, and disables the plugin. It returns false so
     * callers can return the result directly.
     */
    private boolean failMigration(String message, int sourceVersion, StorageType storageType, MigrationStats stats) {
        plugin.getLogger().severe("[Migration] " + message);
        writeState(MigrationStatus.FAILED, sourceVersion, storageType, stats, message);
        plugin.getLogger().severe("[Migration] MailboxGUI has been disabled to prevent mixed old/new mailbox data.");
        plugin.getServer().getPluginManager().disablePlugin(plugin);
        return false;
    }

    /**
     * Returns null outside network mode or when the bridge is missing or unavailable. In network
     * mode that null makes the caller fail, so no migration proceeds without the lock.
     */
    private OperationLock acquireMigrationLockIfNeeded() {
        if (!isNetworkMode()) {
            return null;
        }
        if (plugin.getNetworkBridge() == null || !plugin.getNetworkBridge().isAvailable()) {
            return null;
        }
        return plugin.getNetworkBridge().acquire("pre-520-data-migration", "provider", 900);
    }

    private boolean isNetworkMode() {
        return plugin.getNetworkBridge() != null && plugin.getNetworkBridge().isEnabled();
    }

    /**
     * A missing file or an unrecognised status string reads as NOT_STARTED, so unreadable state
     * leads to a full version check instead of a skip.
     */
    private MigrationState readState() {
        File stateFile = getStateFile();
        if (!stateFile.exists()) {
            return new MigrationState(MigrationStatus.NOT_STARTED);
        }
        YamlConfiguration state = YamlConfiguration.loadConfiguration(stateFile);
        try {
            return new MigrationState(MigrationStatus.valueOf(state.getString("status", "NOT_STARTED")));
        } catch (IllegalArgumentException ignored) {
            return new MigrationState(MigrationStatus.NOT_STARTED);
        }
    }

    /**
     * Rewrites the whole file from the current stats, saving to a .tmp sibling and then moving it
     * over the state file. An IOException is only logged, so a failed state write does not stop
     * the migration.
     */
    private void writeState(MigrationStatus status, int sourceVersion, StorageType storageType, MigrationStats stats, String failure) {
        YamlConfiguration state = new YamlConfiguration();
        state.set("status", status.name());
        state.set("source-data-version", sourceVersion);
        state.set("target-data-version", CURRENT_MAILBOX_DATA_VERSION);
        state.set("provider", storageType == null ? "" : storageType.name());
        state.set("updated-at", LocalDateTime.now().toString());
        state.set("last-completed-record", stats.lastCompletedRecord);
        state.set("records-processed", stats.recordsProcessed);
        state.set("admin-inbox-records-processed", stats.adminInboxRecordsProcessed);
        state.set("mail-items-processed", stats.mailItemsProcessed);
        state.set("delayed-records-processed", stats.delayedRecordsProcessed);
        state.set("new-ids-assigned", stats.newIdsAssigned);
        state.set("malformed-ids-repaired", stats.malformedIdsRepaired);
        state.set("duplicate-ids-repaired", stats.duplicateIdsRepaired);
        state.set("unknown-mail-types", stats.unknownMailTypes);
        state.set("unknown-origins", stats.unknownOrigins);
        state.set("synthetic-timestamps-assigned", stats.syntheticTimestampsAssigned);
        state.set("origin-backends-stamped", stats.originBackendsStamped);
        state.set("package-manifests-added", stats.packageManifestsAdded);
        state.set("legacy-packages-marked", stats.legacyPackagesMarked);
        state.set("package-payloads-upgraded", stats.packagePayloadsUpgraded);
        state.set("package-payloads-preserved", stats.packagePayloadsPreserved);
        state.set("item-templates-upgraded", stats.itemTemplatesUpgraded);
        state.set("failure", failure == null ? "" : failure);
        File stateFile = getStateFile();
        File tempFile = new File(stateFile.getParentFile(), stateFile.getName() + ".tmp");
        try {
            Files.createDirectories(stateFile.getParentFile().toPath());
            state.save(tempFile);
            atomicMove(tempFile.toPath(), stateFile.toPath());
        } catch (IOException exception) {
            plugin.getLogger().severe("[Migration] Failed to write migration state: " + exception.getMessage());
        }
    }

    private File getStateFile() {
        return new File(new File(new File(plugin.getDataFolder(), "data"), "backups"), STATE_FILE_NAME);
    }

    /**
     * Uses an atomic replace where the file system supports it, and otherwise falls back to a
     * plain replacing move.
     */
    private void atomicMove(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Reads the mail_id string directly from persistent data rather than through the metadata
     * manager, so the raw stored value, malformed or not, is what gets checked. Air or a stack
     * without meta gives null.
     */
    private String getRawMailId(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return null;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return null;
        }
        return meta.getPersistentDataContainer().get(new NamespacedKey(plugin, "mail_id"), PersistentDataType.STRING);
    }

    /**
     * Null or blank is invalid. Otherwise validity is whatever UUID.fromString accepts without
     * throwing.
     */
    private boolean isValidUuid(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        try {
            UUID.fromString(value);
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Null on a missing, blank or unparseable sender value, which inferCodReturnDestination maps
     * to NONE.
     */
    private UUID getPackageSenderUuid(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return null;
        }
        String raw = item.getItemMeta().getPersistentDataContainer().get(packageSenderUuidKey, PersistentDataType.STRING);
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Only an integer flag of exactly 1 marks admin origin; any other value or type does not.
     */
    private boolean isAdminOriginPackage(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        Integer value = item.getItemMeta().getPersistentDataContainer().get(packageAdminOriginKey, PersistentDataType.INTEGER);
        return value != null && value == 1;
    }

    /**
     * Any one of the three package markers is enough, so both older string payloads and byte-array
     * payloads are recognised.
     */
    private boolean isLegacyOrCurrentPackage(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }
        return MailItemMarker.has(meta.getPersistentDataContainer(), packageKey)
                || meta.getPersistentDataContainer().has(packageDataBytesKey, PersistentDataType.BYTE_ARRAY)
                || meta.getPersistentDataContainer().has(packageDataKey, PersistentDataType.STRING);
    }

    /**
     * Requires both the GOLD_NUGGET material and the money marker.
     */
    private boolean isLegacyOrCurrentMoney(ItemStack item) {
        if (item == null || item.getType() != Material.GOLD_NUGGET || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return meta != null && MailItemMarker.has(meta.getPersistentDataContainer(), moneyItemKey);
    }

    /**
     * Matches by material and display name only. A PAPER item whose name, after colour stripping,
     * trimming and lower-casing, equals one entry of this fixed set of localized words counts as a
     * letter.
     */
    private boolean isLegacyOrCurrentLetter(ItemStack item) {
        if (item == null || item.getType() != Material.PAPER || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasDisplayName()) {
            return false;
        }
        String normalized = normalizeItemName(meta.getDisplayName());
        return normalized.equals("letter")
                || normalized.equals("brief")
                || normalized.equals("carta")
                || normalized.equals("lettre")
                || normalized.equals("lettera")
                || normalized.equals("手紙")
                || normalized.equals("편지")
                || normalized.equals("list")
                || normalized.equals("письмо")
                || normalized.equals("brev")
                || normalized.equals("лист")
                || normalized.equals("信件");
    }

    /**
     * Any written book with meta counts as a book letter; no marker is checked.
     */
    private boolean isLegacyOrCurrentBookLetter(ItemStack item) {
        return item != null && item.getType() == Material.WRITTEN_BOOK && item.hasItemMeta();
    }

    /**
     * The name is run through the message manager's colorize and then ChatColor.stripColor, then
     * trimmed and lower-cased with Locale.ROOT so the comparison does not depend on the server
     * locale.
     */
    private String normalizeItemName(String input) {
        String colored = plugin.getMessageManager().colorize(input == null ? "" : input);
        String stripped = ChatColor.stripColor(colored);
        return stripped == null ? "" : stripped.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Written in order during a run. Only COMPLETE is consulted when reading the state back.
     */
    private enum MigrationStatus {
        NOT_STARTED,
        BACKUP_COMPLETE,
        MIGRATION_IN_PROGRESS,
        VALIDATION_IN_PROGRESS,
        COMPLETE,
        FAILED
    }

    /**
     * Holds just the status read from disk, with null normalised to NOT_STARTED.
     */
    private static final class MigrationState {
        private final MigrationStatus status;

        private MigrationState(MigrationStatus status) {
            this.status = status == null ? MigrationStatus.NOT_STARTED : status;
        }
    }

    /**
     * One instance per run, mutated in place by every step and written out in full by writeState.
     */
    private static final class MigrationStats {
        private int recordsProcessed;
        private int adminInboxRecordsProcessed;
        private int mailItemsProcessed;
        private int delayedRecordsProcessed;
        private int newIdsAssigned;
        private int malformedIdsRepaired;
        private int duplicateIdsRepaired;
        private int unknownMailTypes;
        private int unknownOrigins;
        private int syntheticTimestampsAssigned;
        private int originBackendsStamped;
        private int packageManifestsAdded;
        private int legacyPackagesMarked;
        private int packagePayloadsUpgraded;
        private int packagePayloadsPreserved;
        private int itemTemplatesUpgraded;
        /**
         * Starts empty so the state file has a value before the first player record is saved.
         */
        private String lastCompletedRecord = "";
    }

    /**
     * Carries a pass or fail flag and a message. Failure results carry the text that failMigration
     * appends after "Validation failed: ".
     */
    private record ValidationResult(boolean successful, String message) {
        private static ValidationResult success() {
            return new ValidationResult(true, "passed");
        }

        private static ValidationResult failure(String message) {
            return new ValidationResult(false, message);
        }
    }
}
