/*
 * Moves every mailbox dataset from the configured storage backend into an empty backend of another
 * type, then switches config.yml to the new type and reloads the live managers. convert runs a
 * chain of guards, flushes in-memory mailboxes, opens both providers, refuses a populated
 * destination and checks that the source is at data version 7. It then writes a timestamped backup
 * with a manifest, copies each dataset through prepareEmptyDestinationCopy, and compares
 * ConversionStats gathered from source and target before committing. A failure before the config
 * update returns a failure result and leaves the source as the configured backend.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.model.InternalMailType;
import com.telvetor.mailboxgui.storage.MailStorageProvider;
import com.telvetor.mailboxgui.storage.MailStorageProviderFactory;
import com.telvetor.mailboxgui.storage.MysqlMailStorageProvider;
import com.telvetor.mailboxgui.storage.StorageType;
import com.telvetor.mailboxgui.util.BackupMaintenance;
import com.telvetor.mailboxgui.util.ConfigurationFileUpdates;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Holds only the plugin reference. Providers, stats and snapshots are all locals built inside one
 * conversion, so separate convert calls share no state through this object.
 */
public class StorageConversionManager {

    private final MailboxGUIPlugin plugin;

    public StorageConversionManager(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Passes a null progress callback; inside the conversion the callback is forwarded only to the
     * MySQL connection check.
     */
    public StorageConversionResult convert(StorageType fromType, StorageType toType) {
        return convert(fromType, toType, null);
    }

    /**
     * Any RuntimeException, including IllegalStateException from the destination guards, becomes a
     * failure result carrying its message. A throw during the reload steps that follow the config
     * update also lands here, so a failure result does not by itself prove config.yml is
     * unchanged.
     */
    public StorageConversionResult convert(StorageType fromType, StorageType toType, Consumer<String> progress) {
        try {
            return convertInternal(fromType, toType, progress);
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.SEVERE, "Storage conversion failed before completion.", exception);
            return StorageConversionResult.failure(
                    "Storage conversion could not complete: " + exception.getMessage());
        }
    }

    /**
     * Guards run in order from cheapest to costliest, and all of them run before any provider is
     * opened or any data is read.
     */
    private StorageConversionResult convertInternal(StorageType fromType, StorageType toType, Consumer<String> progress) {
        if (plugin.getPre520UpgradeBackupManager() != null
                && plugin.getPre520UpgradeBackupManager().isMaintenanceActive()) {
            return StorageConversionResult.failure(
                    "MailboxGUI upgrade-maintenance is active. "
                            + "Storage conversion is temporarily blocked.");
        }
        // Null types reach here when the caller could not parse a name, so the message lists the
        // three accepted values.
        if (fromType == null || toType == null) {
            return StorageConversionResult.failure(
                    "Invalid storage type. Use YAML, SQLITE, or MYSQL.");
        }

        if (fromType == toType) {
            return StorageConversionResult.failure(
                    "Source and target storage types are the same.");
        }

        if (plugin.getStorageSettings() == null) {
            return StorageConversionResult.failure("Storage settings are not initialized.");
        }

        // Only an enabled bridge blocks conversion; a bridge that exists but is disabled lets it
        // continue.
        if (plugin.getNetworkBridge() != null && plugin.getNetworkBridge().isEnabled()) {
            return StorageConversionResult.failure(
                    "Storage conversion is disabled while network mode is active because "
                            + "distributed safety cannot be proven.");
        }

        // The source must be the backend that is live now. For example, with SQLITE configured,
        // convert(YAML, MYSQL) stops here even if YAML files exist.
        StorageType activeType = plugin.getStorageSettings().getStorageType();
        if (activeType != fromType) {
            return StorageConversionResult.failure(
                    "Configured active storage is " + activeType.name()
                            + ". Use that as the source type before converting.");
        }

        // A separate MySQL provider, held only in this local, is used to check connection and
        // tables before anything is flushed or written, so a bad connection leaves both data and
        // config untouched.
        if (toType == StorageType.MYSQL) {
            MysqlMailStorageProvider mysqlProvider =
                    new MysqlMailStorageProvider(plugin, plugin.getStorageSettings());
            MysqlMailStorageProvider.MysqlConnectionValidationResult validationResult =
                    mysqlProvider.validateConnectionAndTables(progress);

            if (!validationResult.isSuccessful()) {
                String failureMessage =
                        "Failed to connect to MYSQL. Config was not changed. "
                                + validationResult.getMessage();

                plugin.getLogger().severe(failureMessage);
                plugin.getServer().getConsoleSender().sendMessage(
                        ChatColor.RED + "[MailboxGUI ERROR] " + failureMessage
                );

                return StorageConversionResult.failure(failureMessage);
            }
        }

        // In-memory mailbox state is flushed to the source backend first, so the copy reads
        // current contents rather than whatever was last saved.
        if (plugin.getMailboxManager() != null) {
            plugin.getMailboxManager().saveAllMailboxes();
        }

        if (plugin.getPostOfficeMailboxManager() != null) {
            plugin.getPostOfficeMailboxManager().saveAllPostOfficeMailboxes();
        }

        // Both providers are built from the same settings but with explicit types, so neither
        // depends on the configured storage.type.
        MailStorageProvider sourceProvider =
                MailStorageProviderFactory.create(plugin, plugin.getStorageSettings(), fromType);
        MailStorageProvider targetProvider =
                MailStorageProviderFactory.create(plugin, plugin.getStorageSettings(), toType);

        sourceProvider.initialize();
        targetProvider.initialize();
        // Runs before any source data is read or any backup is made. A null destination dataset
        // makes hasMeaningfulData throw, and because this call sits outside the copy try block,
        // that exception reaches convert's catch.
        if (hasExistingDestinationData(targetProvider)) {
            return StorageConversionResult.failure(
                    "Destination storage already contains data. Ordinary conversion "
                            + "requires an empty dedicated destination; joining or merging "
                            + "a shared database is not supported. Config was not changed.");
        }

        Set<UUID> playerUuids = sourceProvider.listPlayerUuids();
        // The copy is taken before NPC filtering, so the backup keeps NPC player files while the
        // copy, the version check and the validation stats skip them.
        Set<UUID> backupPlayerUuids = new LinkedHashSet<>(playerUuids);
        playerUuids.removeIf(uuid -> PlayerIdentityManager.isNpc(plugin, uuid));

        // These six datasets are loaded once and are the exact objects later written to the
        // target. The validation stats, by contrast, reload from the provider.
        YamlConfiguration postOfficeData = sourceProvider.loadPostOfficeData();
        YamlConfiguration delayedMailData = sourceProvider.loadDelayedMailData();
        YamlConfiguration itemTemplateData = sourceProvider.loadItemTemplateData();
        YamlConfiguration scheduledMailData = sourceProvider.loadScheduledMailData();
        YamlConfiguration networkPlayerIndexData = sourceProvider.loadNetworkPlayerIndexData();
        YamlConfiguration adminInboxData = sourceProvider.loadAdminInboxData();
        // Every non-NPC player, and the admin inbox when it has keys, must be at exactly version
        // 7. The first mismatch ends the conversion.
        String versionFailure = validateSourceDataVersionCurrent(
                sourceProvider, playerUuids, adminInboxData);
        if (versionFailure != null) {
            return StorageConversionResult.failure(versionFailure);
        }

        // getKeys(true) also counts metadata keys, so a dataset holding only its storage-revision
        // key counts as non-empty here, unlike in hasMeaningfulData.
        if (playerUuids.isEmpty()
                && postOfficeData.getKeys(true).isEmpty()
                && delayedMailData.getKeys(true).isEmpty()
                && itemTemplateData.getKeys(true).isEmpty()
                && scheduledMailData.getKeys(true).isEmpty()
                && networkPlayerIndexData.getKeys(true).isEmpty()
                && adminInboxData.getKeys(true).isEmpty()) {
            return StorageConversionResult.failure(
                    "Source storage has no readable player data, Public Access Mailbox data, "
                            + "delayed mail data, item template data, scheduled mail data, "
                            + "network player index data, or Shared Admin Inbox data to convert."
            );
        }

        // Source stats are taken before the backup and the copy and use the NPC-free player set.
        // They are compared with the target read-back after the copy.
        ConversionStats sourceStats = collectStats(sourceProvider, playerUuids, adminInboxData);
        File backupFolder = createPreConversionBackup(
                fromType, toType, sourceProvider, targetProvider, backupPlayerUuids);
        if (backupFolder == null) {
            return StorageConversionResult.failure(
                    "Storage conversion backup failed. Conversion was cancelled before writing target data."
            );
        }

        // Counts only players for whom hasPlayerData is true, so it can be smaller than
        // playerUuids.size().
        int copiedPlayers = 0;
        try {
            // The destination is checked again because the backup can take time, and data may have
            // arrived in the meantime.
            if (hasExistingDestinationData(targetProvider)) {
                return StorageConversionResult.failure(
                        "Destination storage changed during backup. Conversion cancelled; source remains active.");
            }
            for (UUID uuid : playerUuids) {
                // A uuid listed by the source may still have no stored data; such players are
                // skipped and not counted.
                if (!sourceProvider.hasPlayerData(uuid)) {
                    continue;
                }

                YamlConfiguration playerData = sourceProvider.loadPlayerData(uuid);
                // Each destination slot is loaded so its storage revision can be carried over and
                // its emptiness checked. If the slot already holds data,
                // prepareEmptyDestinationCopy throws and the catch below reports it.
                targetProvider.savePlayerData(uuid, prepareEmptyDestinationCopy(
                        playerData, targetProvider.loadPlayerData(uuid)));
                copiedPlayers++;
            }

            // The five support datasets each follow the same load, check, copy and save pattern as
            // the player records.
            targetProvider.savePostOfficeData(prepareEmptyDestinationCopy(
                    postOfficeData, targetProvider.loadPostOfficeData()));
            targetProvider.saveDelayedMailData(prepareEmptyDestinationCopy(
                    delayedMailData, targetProvider.loadDelayedMailData()));
            targetProvider.saveItemTemplateData(prepareEmptyDestinationCopy(
                    itemTemplateData, targetProvider.loadItemTemplateData()));
            targetProvider.saveScheduledMailData(prepareEmptyDestinationCopy(
                    scheduledMailData, targetProvider.loadScheduledMailData()));
            targetProvider.saveNetworkPlayerIndexData(prepareEmptyDestinationCopy(
                    networkPlayerIndexData, targetProvider.loadNetworkPlayerIndexData()));
            // Admin inbox emptiness is judged by the provider's hasAdminInboxData rather than by a
            // key scan, so it uses its own helper.
            targetProvider.saveAdminInboxData(prepareEmptyAdminDestinationCopy(
                    adminInboxData, targetProvider));
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.SEVERE,
                    "Storage conversion copy failed. Source remains active; backup: "
                            + backupFolder.getPath(), exception);
            return StorageConversionResult.failure(
                    "Storage conversion copy failed: " + exception.getMessage()
                            + ". Source storage remains active. Backup created at: "
                            + backupFolder.getPath());
        }
        // Target stats are read back from the target itself, with a fresh player list and admin
        // data, so the comparison tests what was actually stored rather than what was sent.
        ConversionStats targetStats = collectStats(
                targetProvider, targetProvider.listPlayerUuids(), targetProvider.loadAdminInboxData());
        // A mismatch keeps the source active. The copied records stay in the target, and the
        // backup path is reported.
        String validationFailure = validateConvertedStats(sourceStats, targetStats);
        if (validationFailure != null) {
            return StorageConversionResult.failure(validationFailure
                    + " Source storage remains active. Backup created at: "
                    + backupFolder.getPath());
        }

        // Rewriting storage.type is the commit point. Only after it succeeds does the plugin
        // switch backends.
        if (!updateConfiguredStorageType(toType)) {
            return StorageConversionResult.failure(
                    "Data copied, but config.yml could not be updated to " + toType.name()
                            + ". Backup created at: " + backupFolder.getPath()
            );
        }

        // The config is reloaded before the provider is rebuilt, so the rebuild sees the new
        // storage.type. The provider is rebuilt before the managers below reload, so they read
        // from the target.
        plugin.reloadConfig();
        plugin.rebuildStorageProvider();

        if (plugin.getMailboxManager() != null) {
            plugin.getMailboxManager().loadAllMailboxes();
        }

        if (plugin.getPostOfficeMailboxManager() != null) {
            plugin.getPostOfficeMailboxManager().loadAllPostOfficeMailboxes();
        }

        if (plugin.getDelayedMailQueueManager() != null) {
            plugin.getDelayedMailQueueManager().reload();
        }

        if (plugin.getItemTemplateManager() != null) {
            plugin.getItemTemplateManager().reload();
        }

        if (plugin.getScheduledMailManager() != null) {
            plugin.getScheduledMailManager().reload();
        }

        // The admin inbox cache and open sessions may still hold content from the old backend, so
        // they are invalidated or marked stale rather than reloaded.
        if (plugin.getAdminInboxManager() != null) {
            plugin.getAdminInboxManager().invalidateCache();
        }

        if (plugin.getInboxSessionManager() != null) {
            plugin.getInboxSessionManager().invalidateAll();
        }

        if (plugin.getAdminInboxSessionManager() != null) {
            plugin.getAdminInboxSessionManager().markAllStale();
        }

        // Runs whenever a bridge object exists; an enabled bridge was already refused above.
        if (plugin.getNetworkBridge() != null) {
            plugin.getNetworkBridge().publishMailboxDataChanged("storage_conversion", null);
            plugin.getNetworkBridge().publishAdminInboxChanged(
                    "STORAGE_CONVERSION", 0L, System.currentTimeMillis(), "");
        }

        plugin.getLogger().info("Storage conversion backup created at: " + backupFolder.getPath());

        return StorageConversionResult.success(
                copiedPlayers,
                fromType,
                toType,
                backupFolder.getPath()
        );
    }

    /**
     * Reports true as soon as any check finds content, in the order written. Each dataset must
     * contain a leaf value or an empty section, because storage-revision metadata alone does not
     * count. A null dataset makes hasMeaningfulData throw instead of returning false.
     */
    static boolean hasExistingDestinationData(MailStorageProvider provider) {
        return provider.hasConversionHistory()
                || !provider.listPlayerUuids().isEmpty()
                || hasMeaningfulData(provider.loadPostOfficeData())
                || hasMeaningfulData(provider.loadDelayedMailData())
                || hasMeaningfulData(provider.loadItemTemplateData())
                || hasMeaningfulData(provider.loadScheduledMailData())
                || hasMeaningfulData(provider.loadNetworkPlayerIndexData())
                || provider.hasAdminInboxData();
    }

    /**
     * Walks every deep key and skips the storage-revision key and any non-empty section. For
     * example, {mailboxgui: {storage-revision: 3}} gives false, while {a: {}} gives true because
     * an empty section counts as content.
     */
    static boolean hasMeaningfulData(YamlConfiguration config) {
        if (config == null) {
            // A null snapshot means the destination could not be read, and treating that as empty
            // would allow a populated destination to be overwritten.
            throw new IllegalStateException("Cannot read destination data safely.");
        }
        for (String key : config.getKeys(true)) {
            if (key.equals("mailboxgui.storage-revision")) {
                continue;
            }
            Object value = config.get(key);
            // Non-empty sections are judged by their own child keys
            if (value instanceof ConfigurationSection section && !section.getKeys(false).isEmpty()) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Destination slots must be empty of real data. The copy still carries over the destination's
     * own storage revision.
     */
    static YamlConfiguration prepareEmptyDestinationCopy(
            YamlConfiguration source, YamlConfiguration destinationSnapshot) {
        if (hasMeaningfulData(destinationSnapshot)) {
            throw new IllegalStateException("Destination contains data; refusing replacement.");
        }
        return prepareDestinationCopy(source, destinationSnapshot);
    }

    /**
     * The admin inbox is checked before and again after loading its snapshot, so content that
     * appears while the snapshot is being read still blocks the write.
     */
    static YamlConfiguration prepareEmptyAdminDestinationCopy(
            YamlConfiguration source, MailStorageProvider provider) {
        if (provider.hasAdminInboxData()) {
            throw new IllegalStateException(
                    "Destination contains Shared Admin Inbox data; refusing replacement.");
        }
        YamlConfiguration snapshot = provider.loadAdminInboxData();
        if (snapshot == null) {
            throw new IllegalStateException("Cannot read destination admin data safely.");
        }
        if (provider.hasAdminInboxData()) {
            throw new IllegalStateException(
                    "Destination Shared Admin Inbox changed; refusing replacement.");
        }
        return prepareDestinationCopy(source, snapshot);
    }

    /**
     * Builds a fresh configuration from every deep value of the source. Non-empty sections are not
     * created directly because setting their child paths creates them. Empty sections are
     * recreated explicitly so they survive. Comments and inline comments are copied key by key.
     * Finally the source's storage-revision is replaced by the destination's value, so a source at
     * revision 12 written into a fresh slot gets 0.
     */
    static YamlConfiguration prepareDestinationCopy(
            YamlConfiguration source, YamlConfiguration destinationSnapshot) {
        YamlConfiguration copy = new YamlConfiguration();
        source.getValues(true).forEach((key, value) -> {
            if (value instanceof ConfigurationSection section) {
                if (section.getKeys(false).isEmpty()) {
                    copy.createSection(key);
                }
            } else {
                copy.set(key, copyPayloadValue(value));
            }
            copy.setComments(key, source.getComments(key));
            copy.setInlineComments(key, source.getInlineComments(key));
        });
        copy.set("mailboxgui.storage-revision",
                destinationSnapshot.getLong("mailboxgui.storage-revision", 0L));
        return copy;
    }

    /**
     * Recursively copies lists, maps, arrays, ItemStacks and Dates so the new configuration shares
     * none of these objects with the source. Map keys are reused as they are. Arrays keep their
     * component type, and primitive elements are boxed and unboxed by the reflective get and set
     * calls. Any other value is returned as the same reference.
     */
    private static Object copyPayloadValue(Object value) {
        if (value instanceof ItemStack item) return item.clone();
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>(list.size());
            for (Object entry : list) copy.add(copyPayloadValue(entry));
            return copy;
        }
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            map.forEach((key, entry) -> copy.put(key, copyPayloadValue(entry)));
            return copy;
        }
        if (value instanceof Date date) return date.clone();
        if (value != null && value.getClass().isArray()) {
            int length = java.lang.reflect.Array.getLength(value);
            Object copy = java.lang.reflect.Array.newInstance(
                    value.getClass().getComponentType(), length);
            for (int index = 0; index < length; index++) {
                java.lang.reflect.Array.set(copy, index, copyPayloadValue(
                        java.lang.reflect.Array.get(value, index)));
            }
            return copy;
        }
        return value;
    }

    /**
     * Returns the backup folder, or null if any step fails. The caller treats null as a reason to
     * cancel before writing to the target.
     */
    private File createPreConversionBackup(
            StorageType fromType,
            StorageType toType,
            MailStorageProvider sourceProvider,
            MailStorageProvider targetProvider,
            Set<UUID> sourcePlayerUuids
    ) {
        // Folder names have second resolution, for example "<yyyyMMdd-HHmmss>-YAML-to-MYSQL". Two
        // conversions in the same second therefore collide and the second one is refused.
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        File backupFolder = new File(
                BackupMaintenance.getBackupFolder(plugin, "storage-conversions"),
                timestamp + "-" + fromType.name() + "-to-" + toType.name()
        );
        // An existing folder is never reused, so an earlier backup cannot be overwritten.
        if (backupFolder.exists()) {
            plugin.getLogger().severe(
                    "Storage conversion backup folder already exists; refusing to overwrite: "
                            + backupFolder.getPath());
            return null;
        }

        if (!backupFolder.mkdirs()) {
            plugin.getLogger().severe(
                    "Could not create storage conversion backup folder: " + backupFolder.getPath()
            );
            return null;
        }

        // A missing config.yml is not an error, because copyFileIfExists returns true when the
        // source file is absent.
        if (!copyFileIfExists(new File(plugin.getDataFolder(), "config.yml"),
                new File(backupFolder, "config.yml"))) {
            return null;
        }

        // The source snapshot uses the full uuid set, so NPC players are backed up too.
        if (!exportProviderSnapshot(
                new File(backupFolder, "source-" + fromType.name()),
                sourceProvider,
                sourcePlayerUuids)) {
            return null;
        }

        Set<UUID> targetPlayerUuids = targetProvider.listPlayerUuids();
        YamlConfiguration targetPostOfficeData = targetProvider.loadPostOfficeData();
        YamlConfiguration targetDelayedMailData = targetProvider.loadDelayedMailData();
        YamlConfiguration targetItemTemplateData = targetProvider.loadItemTemplateData();
        YamlConfiguration targetScheduledMailData = targetProvider.loadScheduledMailData();
        YamlConfiguration targetNetworkPlayerIndexData =
                targetProvider.loadNetworkPlayerIndexData();
        YamlConfiguration targetAdminInboxData = targetProvider.loadAdminInboxData();
        // getKeys(true) counts metadata keys, so a target holding only its storage-revision keys
        // is still exported even though it passed the emptiness check.
        if ((!targetPlayerUuids.isEmpty()
                || !targetPostOfficeData.getKeys(true).isEmpty()
                || !targetDelayedMailData.getKeys(true).isEmpty()
                || !targetItemTemplateData.getKeys(true).isEmpty()
                || !targetScheduledMailData.getKeys(true).isEmpty()
                || !targetNetworkPlayerIndexData.getKeys(true).isEmpty()
                || !targetAdminInboxData.getKeys(true).isEmpty())
                && !exportProviderSnapshot(
                new File(backupFolder, "existing-target-" + toType.name()),
                targetProvider,
                targetPlayerUuids)) {
            return null;
        }
        // These manifest stats use the uuid set that includes NPCs, so they can differ from the
        // NPC-free stats used for validation in convertInternal.
        ConversionStats sourceStats = collectStats(sourceProvider, sourcePlayerUuids,
                sourceProvider.loadAdminInboxData());
        ConversionStats targetStats = collectStats(targetProvider, targetPlayerUuids,
                targetAdminInboxData);
        if (!writeConversionManifest(backupFolder, fromType, toType, sourceStats, targetStats)) {
            return null;
        }

        return backupFolder;
    }

    /**
     * Writes storage-type.txt, playerdata/<uuid>.yml, postofficedata/mailboxes.yml and five
     * support files at the snapshot root. Only IOException is turned into false; runtime errors
     * from the provider propagate to convert.
     */
    private boolean exportProviderSnapshot(File snapshotFolder,
                                           MailStorageProvider provider,
                                           Set<UUID> playerUuids) {
        if (snapshotFolder == null
                || provider == null
                || playerUuids == null) {
            return false;
        }

        File playerDataFolder = new File(snapshotFolder, "playerdata");
        File postOfficeFolder = new File(snapshotFolder, "postofficedata");

        // An existing folder is accepted, and mkdirs runs only when the folder is missing.
        if (!playerDataFolder.exists() && !playerDataFolder.mkdirs()) {
            plugin.getLogger().severe(
                    "Could not create storage conversion playerdata backup folder: "
                            + playerDataFolder.getPath()
            );
            return false;
        }

        if (!postOfficeFolder.exists() && !postOfficeFolder.mkdirs()) {
            plugin.getLogger().severe(
                    "Could not create storage conversion postofficedata backup folder: "
                            + postOfficeFolder.getPath()
            );
            return false;
        }

        try {
            Files.writeString(
                    new File(snapshotFolder, "storage-type.txt").toPath(),
                    provider.getStorageType().name() + System.lineSeparator()
            );

            for (UUID uuid : playerUuids) {
                YamlConfiguration playerData = provider.loadPlayerData(uuid);
                playerData.save(new File(playerDataFolder, uuid + ".yml"));
            }

            YamlConfiguration postOfficeData = provider.loadPostOfficeData();
            postOfficeData.save(new File(postOfficeFolder, "mailboxes.yml"));

            YamlConfiguration delayedMailData = provider.loadDelayedMailData();
            delayedMailData.save(new File(snapshotFolder, "delayed-mail.yml"));

            YamlConfiguration itemTemplateData = provider.loadItemTemplateData();
            itemTemplateData.save(new File(snapshotFolder, "itemtemplates.yml"));

            YamlConfiguration scheduledMailData = provider.loadScheduledMailData();
            scheduledMailData.save(new File(snapshotFolder, "scheduled-mail-data.yml"));

            YamlConfiguration networkPlayerIndexData = provider.loadNetworkPlayerIndexData();
            networkPlayerIndexData.save(new File(snapshotFolder, "network-player-index.yml"));

            YamlConfiguration adminInboxData = provider.loadAdminInboxData();
            adminInboxData.save(new File(snapshotFolder, "admin-inbox.yml"));

            return true;
        } catch (IOException e) {
            plugin.getLogger().severe(
                    "Failed to export storage conversion backup for "
                            + provider.getStorageType().name() + "."
            );
            plugin.getLogger().severe("Reason: " + e.getMessage());
            return false;
        }
    }

    /**
     * A missing data-version key reads as -1, so an unversioned player is reported as "version
     * -1". The first failing player in set iteration order is the one named. An admin inbox with
     * no keys is not checked.
     */
    private String validateSourceDataVersionCurrent(
            MailStorageProvider provider, Set<UUID> playerUuids, YamlConfiguration adminInboxData) {
        for (UUID uuid : playerUuids) {
            YamlConfiguration playerData = provider.loadPlayerData(uuid);
            int version = playerData.getInt("mailboxgui.data-version", -1);
            if (version != 7) {
                return "Source storage is not fully upgraded to MailboxGUI data version 7"
                        + ". Player " + uuid + " is version " + version + ".";
            }
        }
        if (adminInboxData != null
                && !adminInboxData.getKeys(true).isEmpty()) {
            int version = adminInboxData.getInt("mailboxgui.data-version", -1);
            if (version != 7) {
                return "Source Shared Admin Inbox is not fully upgraded to MailboxGUI data "
                        + "version 7"
                        + ". Found version " + version + ".";
            }
        }
        return null;
    }

    /**
     * Gathers the counts and mail-id sets that validateConvertedStats compares. Every listed uuid
     * is loaded, including those the copy skipped for having no data. Versions go into a set, so
     * 100 players all at 7 produce just {7}.
     */
    private ConversionStats collectStats(
        MailStorageProvider provider, Set<UUID> playerUuids, YamlConfiguration adminInboxData) {
        ConversionStats stats = new ConversionStats(provider.getStorageType());
        stats.playerCount = playerUuids.size();
        for (UUID uuid : playerUuids) {
            YamlConfiguration playerData = provider.loadPlayerData(uuid);
            stats.dataVersions.add(playerData.getInt("mailboxgui.data-version", -1));
            // A missing inbox.size falls back to 45 slots (0 to 44), and a negative size is
            // clamped to 0 so the loop does nothing.
            int inboxSize = Math.max(0, playerData.getInt("inbox.size", 45));
            for (int index = 0; index < inboxSize; index++) {
                stats.recordMail(playerData.getItemStack("inbox.items." + index), true);
            }
        }
        if (adminInboxData != null) {
            stats.adminInboxCount = countAdminInboxItems(adminInboxData);
            // The admin slot count defaults to 0, so an admin inbox without a size key contributes
            // no mail.
            int adminSize = Math.max(0, adminInboxData.getInt("admin-inbox.size", 0));
            for (int index = 0; index < adminSize; index++) {
                stats.recordMail(adminInboxData.getItemStack("admin-inbox.items." + index), false);
            }
            if (!adminInboxData.getKeys(true).isEmpty()) {
                stats.dataVersions.add(adminInboxData.getInt("mailboxgui.data-version", -1));
            }
        }
        stats.postOfficeRecordCount = countTopLevel(provider.loadPostOfficeData());
        stats.delayedMailRecordCount = countTopLevel(provider.loadDelayedMailData());
        stats.itemTemplateRecordCount = countTopLevel(provider.loadItemTemplateData());
        stats.scheduledMailRecordCount = countTopLevel(provider.loadScheduledMailData());
        stats.networkIndexRecordCount = countTopLevel(provider.loadNetworkPlayerIndexData());
        return stats;
    }

    /**
     * Counts non-air items in the same slots that collectStats scans, but without reading mail
     * metadata.
     */
    private int countAdminInboxItems(YamlConfiguration data) {
        int size = Math.max(0, data.getInt("admin-inbox.size", 0));
        int count = 0;
        for (int index = 0; index < size; index++) {
            ItemStack item = data.getItemStack("admin-inbox.items." + index);
            if (item != null && !item.getType().isAir()) count++;
        }
        return count;
    }

    /**
     * Counts root keys, but drops the mailboxgui root when its only child is storage-revision. {a,
     * b, mailboxgui: {storage-revision}} gives 2; if mailboxgui also held data-version it would
     * give 3. This cancels out the revision key that prepareDestinationCopy always adds to the
     * target.
     */
    static int countTopLevel(YamlConfiguration data) {
        if (data == null) return 0;
        Set<String> payloadRoots = new HashSet<>(data.getKeys(false));
        ConfigurationSection metadata = data.getConfigurationSection("mailboxgui");
        if (metadata != null
                && metadata.getKeys(false).equals(Set.of("storage-revision"))) {
            payloadRoots.remove("mailboxgui");
        }
        return payloadRoots.size();
    }

    /**
     * Returns the first mismatch found, in the order written, or null when all the checks agree.
     */
    private String validateConvertedStats(ConversionStats source, ConversionStats target) {
        if (source.playerCount != target.playerCount) {
            return "Storage conversion validation failed: player record count changed from "
                    + source.playerCount + " to " + target.playerCount + ".";
        }
        if (source.playerInboxMailCount != target.playerInboxMailCount) {
            return "Storage conversion validation failed: player inbox mail count changed from "
                    + source.playerInboxMailCount + " to " + target.playerInboxMailCount + ".";
        }
        if (source.adminInboxCount != target.adminInboxCount) {
            return "Storage conversion validation failed: Shared Admin Inbox count changed from "
                    + source.adminInboxCount + " to " + target.adminInboxCount + ".";
        }
        if (source.delayedMailRecordCount != target.delayedMailRecordCount
                || source.postOfficeRecordCount != target.postOfficeRecordCount
                || source.itemTemplateRecordCount != target.itemTemplateRecordCount
                || source.scheduledMailRecordCount != target.scheduledMailRecordCount
                || source.networkIndexRecordCount != target.networkIndexRecordCount) {
            return "Storage conversion validation failed: support data counts changed.";
        }
        // Set equality ignores how often an id appears, so duplicate ids are counted and checked
        // separately below.
        if (!source.mailIds.equals(target.mailIds)) {
            return "Storage conversion validation failed: permanent mail ID set changed.";
        }
        if (source.duplicateMailIdCount > 0) {
            return "Storage conversion validation failed: source contains "
                    + source.duplicateMailIdCount + " duplicate permanent mail ID(s).";
        }
        if (target.duplicateMailIdCount > 0) {
            return "Storage conversion validation failed: target contains "
                    + target.duplicateMailIdCount + " duplicate permanent mail ID(s).";
        }
        // Compares id-to-type maps. When an id repeats, the type recorded last is the one kept.
        if (!source.mailTypesById.equals(target.mailTypesById)) {
            return "Storage conversion validation failed: mail metadata type mapping changed.";
        }
        if (!source.dataVersions.equals(target.dataVersions)) {
            return "Storage conversion validation failed: data versions changed from "
                    + source.dataVersions + " to " + target.dataVersions + ".";
        }
        return null;
    }

    /**
     * created-at is a local date-time with no zone. The existing-target stats describe the target
     * before the copy.
     */
    private boolean writeConversionManifest(File backupFolder,
        StorageType fromType, StorageType toType, ConversionStats sourceStats,
        ConversionStats targetStats) {
        YamlConfiguration manifest = new YamlConfiguration();
        manifest.set("created-at", LocalDateTime.now().toString());
        manifest.set("from-provider", fromType.name());
        manifest.set("to-provider", toType.name());
        writeStats(manifest, "source", sourceStats);
        writeStats(manifest, "existing-target", targetStats);
        try {
            manifest.save(new File(backupFolder, "conversion-manifest.yml"));
            return true;
        } catch (IOException exception) {
            plugin.getLogger().severe(
                    "Failed to write storage conversion manifest: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Versions are sorted for stable output. Only mail types actually seen get a key, in enum
     * order.
     */
    private void writeStats(YamlConfiguration manifest, String path, ConversionStats stats) {
        manifest.set(path + ".provider", stats.providerType.name());
        manifest.set(path + ".player-record-count", stats.playerCount);
        manifest.set(path + ".player-inbox-mail-count", stats.playerInboxMailCount);
        manifest.set(path + ".shared-admin-inbox-mail-count", stats.adminInboxCount);
        manifest.set(path + ".post-office-record-count", stats.postOfficeRecordCount);
        manifest.set(path + ".delayed-mail-record-count", stats.delayedMailRecordCount);
        manifest.set(path + ".item-template-record-count", stats.itemTemplateRecordCount);
        manifest.set(path + ".scheduled-mail-record-count", stats.scheduledMailRecordCount);
        manifest.set(path + ".network-player-index-record-count", stats.networkIndexRecordCount);
        manifest.set(path + ".data-versions",
                stats.dataVersions.stream().sorted().toList());
        manifest.set(path + ".permanent-mail-id-count", stats.mailIds.size());
        manifest.set(path + ".duplicate-permanent-mail-id-count", stats.duplicateMailIdCount);
        for (Map.Entry<InternalMailType, Integer> entry : stats.mailTypeCounts.entrySet()) {
            manifest.set(path + ".mail-types." + entry.getKey().name(), entry.getValue());
        }
    }

    /**
     * An inner class rather than a static one, so recordMail can reach the plugin's metadata
     * manager.
     */
    private final class ConversionStats {

        private final StorageType providerType;
        /**
         * Holds distinct versions only; LinkedHashSet equality ignores insertion order.
         */
        private final Set<Integer> dataVersions = new LinkedHashSet<>();
        private final Set<String> mailIds = new LinkedHashSet<>();
        private final Map<String, InternalMailType> mailTypesById = new TreeMap<>();
        private final Map<InternalMailType, Integer> mailTypeCounts =
                new EnumMap<>(InternalMailType.class);
        /**
         * Ends up holding the same ids as mailIds; the false result from add marks a repeat.
         */
        private final Set<String> seenMailIds = new HashSet<>();
        private int playerCount;
        private int playerInboxMailCount;
        /**
         * Set once from countAdminInboxItems rather than incremented per item.
         */
        private int adminInboxCount;
        private int delayedMailRecordCount;
        private int postOfficeRecordCount;
        private int itemTemplateRecordCount;
        private int scheduledMailRecordCount;
        private int networkIndexRecordCount;
        private int duplicateMailIdCount;

        private ConversionStats(StorageType providerType) {
            this.providerType = providerType;
        }

        /**
         * Null and air items are ignored. Admin items count toward types and ids but not toward
         * playerInboxMailCount. Without a metadata manager, every item is typed LEGACY_UNKNOWN and
         * gets no id. Items with a blank id still count toward mailTypeCounts but are left out of
         * the id sets.
         */
        private void recordMail(ItemStack item, boolean playerInbox) {
            if (item == null || item.getType().isAir()) return;
            if (playerInbox) playerInboxMailCount++;
            InternalMailType type = plugin.getMailMetadataManager() == null
                    ? InternalMailType.LEGACY_UNKNOWN
                    : plugin.getMailMetadataManager().getMailType(item);
            mailTypeCounts.merge(type, 1, Integer::sum);
            String mailId = plugin.getMailMetadataManager() == null
                    ? null
                    : plugin.getMailMetadataManager().getMailId(item);
            if (mailId == null || mailId.isBlank()) return;
            if (!seenMailIds.add(mailId)) duplicateMailIdCount++;
            mailIds.add(mailId);
            mailTypesById.put(mailId, type);
        }
    }

    /**
     * A null argument or a missing source file counts as success. An existing target file is
     * replaced.
     */
    private boolean copyFileIfExists(File source, File target) {
        if (source == null || target == null) {
            return true;
        }

        if (!source.exists() || !source.isFile()) {
            return true;
        }

        File parent = target.getParentFile();

        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            plugin.getLogger().severe(
                    "Could not create storage conversion backup folder: " + parent.getPath()
            );
            return false;
        }

        try {
            Files.copy(
                    source.toPath(),
                    target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING
            );

            return true;
        } catch (IOException e) {
            plugin.getLogger().severe(
                    "Failed to copy storage conversion backup file: "
                            + source.getPath()
            );
            plugin.getLogger().severe("Reason: " + e.getMessage());

            return false;
        }
    }

    /**
     * Returns whatever ConfigurationFileUpdates reports; only storage.type is changed, through the
     * callback.
     */
    private boolean updateConfiguredStorageType(StorageType toType) {
        return ConfigurationFileUpdates.update(plugin,
                config -> config.set("storage.type", toType.name()));
    }

    /**
     * Failure results always carry 0 copied players and null types and backup path, so callers
     * must check isSuccessful before reading those values.
     */
    public static class StorageConversionResult {

        private final boolean successful;
        private final String message;
        private final int copiedPlayers;
        private final StorageType fromType;
        private final StorageType toType;
        private final String backupPath;

        private StorageConversionResult(
                boolean successful,
                String message,
                int copiedPlayers,
                StorageType fromType,
                StorageType toType,
                String backupPath
        ) {
            this.successful = successful;
            this.message = message;
            this.copiedPlayers = copiedPlayers;
            this.fromType = fromType;
            this.toType = toType;
            this.backupPath = backupPath;
        }

        public static StorageConversionResult success(
                int copiedPlayers,
                StorageType fromType,
                StorageType toType,
                String backupPath
        ) {
            return new StorageConversionResult(
                    true,
                    "Storage conversion completed.",
                    copiedPlayers,
                    fromType,
                    toType,
                    backupPath
            );
        }

        public static StorageConversionResult failure(String message) {
            return new StorageConversionResult(
                    false,
                    message,
                    0,
                    null,
                    null,
                    null
            );
        }

        public boolean isSuccessful() {
            return successful;
        }

        public String getMessage() {
            return message;
        }

        public int getCopiedPlayers() {
            return copiedPlayers;
        }

        public StorageType getFromType() {
            return fromType;
        }

        public StorageType getToType() {
            return toType;
        }

        public String getBackupPath() {
            return backupPath;
        }
    }
}
