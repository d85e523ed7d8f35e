/*
 * Takes a validated snapshot of the plugin's configuration, language files and every provider
 * dataset before stored mailbox data below version 6 is rewritten.
 * ensureSafetyBackupBefore520Migration drives the flow. evaluateBackupDecision looks at the stored
 * data, and a state file skips repeat runs. Then the maintenance flag and, in network mode, a
 * network lock are taken, pending writes are flushed, and the data is exported into a
 * ".incomplete" folder, re-counted against the live provider, described by a manifest, renamed
 * into place and recorded in the state file. The volatile maintenanceActive flag is shared with
 * beginExternalMaintenance and ensureNotInMaintenance, so guarded operations are refused while a
 * backup or external maintenance holds it.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.edition.OperationLock;
import com.telvetor.mailboxgui.storage.MailStorageProvider;
import com.telvetor.mailboxgui.storage.StorageType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * The lock object is static, so every instance in the JVM serializes its check-and-set through one
 * monitor, while the maintenanceActive flag it protects belongs to each instance.
 */
public final class Pre520UpgradeBackupManager {

    /**
     * Written as backup-format-version into both the manifest and the state file;
     * hasCompletedBackupState does not compare it when deciding whether to skip.
     */
    public static final int BACKUP_FORMAT_VERSION = 1;
    /**
     * Threshold for player data: a "mailboxgui.data-version" below this value makes a backup
     * required. It is also the starting minimum in findLowestMailboxDataVersion and the default
     * admin inbox version in the storage metadata.
     */
    public static final int FUTURE_520_MAILBOX_DATA_VERSION = 6;
    /**
     * Folder under data/backups that holds one subfolder per snapshot; the state file sits one
     * level up, beside this folder, so it is not part of any snapshot.
     */
    public static final String BACKUP_CATEGORY = "pre-6.0.0-data-upgrade";
    public static final String STATE_FILE_NAME = "pre-6.0.0-data-upgrade-state.yml";

    /**
     * Resolution is one second, so two runs in the same second would produce the same id; the
     * caller handles that by appending the millisecond clock.
     */
    private static final DateTimeFormatter SNAPSHOT_TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
    /**
     * Held only around the test-and-set of maintenanceActive so two callers cannot both see false
     * and both claim maintenance.
     */
    private static final Object JVM_MAINTENANCE_LOCK = new Object();
    // Lets the backup's own provider flush pass the maintenance guard on this thread.
    private static final ThreadLocal<Boolean> PROVIDER_FLUSH_ALLOWED = ThreadLocal.withInitial(() -> false);

    private final MailboxGUIPlugin plugin;
    /**
     * Volatile so that ensureNotInMaintenance, which reads it without the lock, sees updates from
     * other threads. It is cleared in the finally block of the backup or by
     * MaintenanceHandle.close.
     */
    private volatile boolean maintenanceActive;

    public Pre520UpgradeBackupManager(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns success both when no backup is needed and when one finished; snapshotPath is then
     * null, the state file, or the final folder. A failure carries the incomplete folder when one
     * was created.
     */
    public BackupResult ensureSafetyBackupBefore520Migration() {
        BackupDecision decision = evaluateBackupDecision();
        if (!decision.required()) {
            plugin.getLogger().info("[Upgrade] Pre-6.0.0 data backup skipped: " + decision.reason());
            return BackupResult.success(decision.reason(), null);
        }

        // Checked before maintenance is claimed, so a repeat start with the same source version
        // and storage type only reads two YAML files and touches nothing else.
        if (hasCompletedBackupState(decision.sourceMailboxDataVersion(), decision.storageType())) {
            plugin.getLogger().info("[Upgrade] Pre-6.0.0 data backup skipped because a validated completion state exists.");
            return BackupResult.success("Validated completion state exists.", getStateFile());
        }

        // If the flag is already held, this returns before the try block, so the finally below
        // that clears the flag runs only for the caller that set it.
        synchronized (JVM_MAINTENANCE_LOCK) {
            if (maintenanceActive) {
                return failBackup("Another MailboxGUI upgrade-maintenance operation is already active.", null);
            }
            maintenanceActive = true;
        }

        OperationLock networkLock = null;
        try {
            networkLock = acquireNetworkMaintenanceLockIfNeeded();
            // In network mode, a null lock means the bridge was unavailable or only a local lock
            // could be had. In local mode null is the normal result, which is why the mode is
            // checked here.
            if (isNetworkMode() && (networkLock == null)) {
                return failBackup("Could not acquire network pre-6.0.0 upgrade backup lock.", null);
            }
            // A lock object can come back without being acquired, for example when another holder
            // has it; that is treated the same as getting no lock.
            if (networkLock != null && !networkLock.isAcquired()) {
                return failBackup("Could not acquire network pre-6.0.0 upgrade backup lock.", null);
            }

            plugin.getLogger().info("[Upgrade] Pre-6.0.0 data backup required. Source mailbox data version: "
                    + decision.sourceMailboxDataVersion() + ".");
            // Writes in-memory mailboxes out to the provider so the reads below see current
            // content. This happens while maintenance is active, which is why the flush goes
            // through the thread-local bypass.
            flushProviderWrites();

            String snapshotId = LocalDateTime.now().format(SNAPSHOT_TIMESTAMP);
            File incompleteFolder = new File(getSnapshotRoot(), snapshotId + ".incomplete");
            File finalFolder = new File(getSnapshotRoot(), snapshotId);
            // On a same-second collision with a finished snapshot, the id gains "-" plus the
            // current epoch milliseconds, and both folder paths are rebuilt from it.
            if (finalFolder.exists()) {
                snapshotId = snapshotId + "-" + System.currentTimeMillis();
                incompleteFolder = new File(getSnapshotRoot(), snapshotId + ".incomplete");
                finalFolder = new File(getSnapshotRoot(), snapshotId);
            }
            // mkdirs also returns false when the folder already exists, so a leftover
            // ".incomplete" folder with the same id fails the backup instead of being reused.
            if (!incompleteFolder.mkdirs()) {
                return failBackup("Could not create pre-6.0.0 backup folder: " + incompleteFolder.getPath(), incompleteFolder);
            }
            plugin.getLogger().info("[Upgrade] Started pre-6.0.0 data snapshot: " + snapshotId);

            BackupSnapshot snapshot = exportSnapshot(incompleteFolder, snapshotId, decision);
            plugin.getLogger().info("[Upgrade] Validating pre-6.0.0 data snapshot.");
            // Validation re-reads the live provider, so any write that slipped in between export
            // and validation shows up as a count mismatch.
            ValidationResult validation = validateSnapshot(incompleteFolder, snapshot);
            if (!validation.successful()) {
                // The failed manifest stays inside the ".incomplete" folder for diagnosis; no
                // rename happens and no state file is written, so the next start tries again.
                writeManifest(incompleteFolder, snapshot, "failed", validation);
                return failBackup("Pre-6.0.0 backup validation failed: " + validation.message(), incompleteFolder);
            }

            // The manifest is written before the rename, so the final folder is never without one.
            // The state file is written after the rename, so it never names a folder that is not
            // there yet.
            writeManifest(incompleteFolder, snapshot, "complete", validation);
            finalizeSnapshot(incompleteFolder, finalFolder);
            writeCompletionState(snapshot, finalFolder, validation);
            plugin.getLogger().info("[Upgrade] Completed pre-6.0.0 data snapshot: " + finalFolder.getPath());
            return BackupResult.success("Backup completed.", finalFolder);
        } catch (Exception exception) {
            // Exceptions from export, manifest writing or the moves all become a failure result;
            // the incomplete folder is not passed here, so its path is not logged on this path.
            return failBackup("Pre-6.0.0 backup failed: " + exception.getMessage(), null);
        } finally {
            // Runs for every outcome after the claim above, including the early lock failures, so
            // the flag and the network lock are both released.
            if (networkLock != null) {
                networkLock.release();
            }
            maintenanceActive = false;
        }
    }

    /**
     * A null provider gives version 0 and no backup. No data anywhere gives version 6 and no
     * backup. Otherwise the lowest player version decides. For example, players at 6 and 3 give 3
     * and a required backup, while data only in the post office, with no players, keeps 6 and is
     * not required.
     */
    public BackupDecision evaluateBackupDecision() {
        MailStorageProvider provider = plugin.getStorageProvider();
        if (provider == null) {
            return BackupDecision.notRequired("Storage provider is not initialized.", 0, null);
        }

        Set<UUID> playerUuids = provider.listPlayerUuids();
        YamlConfiguration postOfficeData = provider.loadPostOfficeData();
        YamlConfiguration delayedMailData = provider.loadDelayedMailData();
        YamlConfiguration itemTemplateData = provider.loadItemTemplateData();
        YamlConfiguration networkIndexData = provider.loadNetworkPlayerIndexData();

        // getKeys(true) counts nested keys, so any non-empty dataset marks existing data. The
        // provider's load methods must return non-null configurations, because getKeys is called
        // on them directly.
        boolean hasExistingData = !playerUuids.isEmpty()
                || !postOfficeData.getKeys(true).isEmpty()
                || !delayedMailData.getKeys(true).isEmpty()
                || !itemTemplateData.getKeys(true).isEmpty()
                || !networkIndexData.getKeys(true).isEmpty();
        if (!hasExistingData) {
            return BackupDecision.notRequired("No existing MailboxGUI data is present.", FUTURE_520_MAILBOX_DATA_VERSION, provider.getStorageType());
        }

        int sourceVersion = findLowestMailboxDataVersion(provider, playerUuids);
        if (!playerUuids.isEmpty() && sourceVersion < FUTURE_520_MAILBOX_DATA_VERSION) {
            return BackupDecision.required(sourceVersion, provider.getStorageType());
        }
        return BackupDecision.notRequired("No pre-6.0.0 mailbox data migration is required.", sourceVersion, provider.getStorageType());
    }

    public boolean isMaintenanceActive() {
        return maintenanceActive;
    }

    /**
     * The caller owns the returned handle and must close it, for example with try-with-resources,
     * to leave maintenance. A second call while any maintenance is active throws instead of
     * waiting.
     */
    public MaintenanceHandle beginExternalMaintenance(String operationName) {
        synchronized (JVM_MAINTENANCE_LOCK) {
            if (maintenanceActive) {
                throw new IllegalStateException("Another MailboxGUI upgrade-maintenance operation is already active.");
            }
            maintenanceActive = true;
            plugin.getLogger().info("[Upgrade] Entered upgrade-maintenance mode for " + operationName + ".");
            return new MaintenanceHandle(operationName);
        }
    }

    public void ensureNotInMaintenance(String operationName) {
        // Boolean.TRUE.equals treats the thread-local's default false and any unset value alike.
        // Only the thread inside flushProviderWrites passes while the flag is up.
        if (maintenanceActive && !Boolean.TRUE.equals(PROVIDER_FLUSH_ALLOWED.get())) {
            throw new IllegalStateException("MailboxGUI upgrade-maintenance is active; blocked operation: " + operationName);
        }
    }

    /**
     * The order is required: exportStorageMetadata reads the dataset entries that
     * exportProviderData put into the map, and the placeholder step runs last so it can only fill
     * a gap.
     */
    private BackupSnapshot exportSnapshot(File snapshotFolder, String snapshotId, BackupDecision decision)
            throws IOException {
        MailStorageProvider provider = plugin.getStorageProvider();
        BackupSnapshot snapshot = new BackupSnapshot(snapshotId, decision.sourceMailboxDataVersion(),
                provider.getStorageType());

        exportConfiguration(snapshotFolder, snapshot);
        exportLanguages(snapshotFolder, snapshot);
        exportProviderData(snapshotFolder, snapshot, provider);
        exportStorageMetadata(snapshotFolder, snapshot);
        addSharedAdminInboxPlaceholder(snapshot);
        return snapshot;
    }

    private void exportConfiguration(File snapshotFolder, BackupSnapshot snapshot) throws IOException {
        File configFolder = new File(snapshotFolder, "configuration");
        Files.createDirectories(configFolder.toPath());
        // present is always true here, while fileCount and byteCount count only the files that
        // actually existed, because copyActiveFile skips missing sources.
        DatasetStats stats = new DatasetStats(true, "configuration", 0, 0);
        copyActiveFile(new File(plugin.getDataFolder(), "config.yml"), new File(configFolder, "config.yml"), stats);
        copyActiveFile(new File(plugin.getDataFolder(), "sounds.yml"), new File(configFolder, "sounds.yml"), stats);
        copyActiveFile(new File(new File(plugin.getDataFolder(), "network"), "config.yml"),
                new File(new File(configFolder, "network"), "config.yml"), stats);
        stats.finish(configFolder);
        snapshot.datasets.put("configuration", stats);
    }

    private void exportLanguages(File snapshotFolder, BackupSnapshot snapshot) throws IOException {
        File sourceFolder = new File(plugin.getDataFolder(), "language");
        File languageFolder = new File(snapshotFolder, "language");
        Files.createDirectories(languageFolder.toPath());
        // present reflects whether the language folder exists. listFiles returns null for a
        // missing folder, which leaves an empty language folder in the snapshot with zero counts.
        DatasetStats stats = new DatasetStats(sourceFolder.exists(), "language", 0, 0);
        File[] languageFiles = sourceFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (languageFiles != null) {
            for (File languageFile : languageFiles) {
                copyActiveFile(languageFile, new File(languageFolder, languageFile.getName()), stats);
            }
        }
        stats.finish(languageFolder);
        snapshot.datasets.put("languages", stats);
    }

    private void exportProviderData(File snapshotFolder, BackupSnapshot snapshot, MailStorageProvider provider)
            throws IOException {
        plugin.getLogger().info("[Upgrade] Exporting " + provider.getStorageType().name() + " provider data.");
        File providerFolder = new File(snapshotFolder, "provider-export");
        File playerDataFolder = new File(providerFolder, "playerdata");
        Files.createDirectories(playerDataFolder.toPath());

        // The UUID set is listed again rather than reused from the decision, so recordCount
        // matches the provider at export time, and validation compares it against a third listing.
        Set<UUID> playerUuids = provider.listPlayerUuids();
        DatasetStats playerStats = new DatasetStats(true, "provider-export/playerdata", playerUuids.size(), 0);
        for (UUID uuid : playerUuids) {
            YamlConfiguration playerData = provider.loadPlayerData(uuid);
            // Adds the non-air inbox items of each player, so the dataset's mailItemCount is the
            // total across all exported players.
            playerStats.mailItemCount += countMailboxItems(playerData);
            saveYaml(playerData, new File(playerDataFolder, uuid + ".yml"));
        }
        playerStats.finish(playerDataFolder);
        snapshot.datasets.put("player-mailboxes", playerStats);

        YamlConfiguration postOfficeData = provider.loadPostOfficeData();
        // recordCount is the number of direct children of the named section. For example, a
        // "mailboxes" section with three keys records 3.
        DatasetStats postOfficeStats = saveDataset(providerFolder, "postoffice.yml",
                "provider-export/postoffice.yml", postOfficeData, countSection(postOfficeData, "mailboxes"));
        snapshot.datasets.put("post-office", postOfficeStats);

        YamlConfiguration delayedMailData = provider.loadDelayedMailData();
        DatasetStats delayedStats = saveDataset(providerFolder, "delayed-mail.yml",
                "provider-export/delayed-mail.yml", delayedMailData, countSection(delayedMailData, "entries"));
        snapshot.datasets.put("delayed-mail", delayedStats);

        YamlConfiguration itemTemplateData = provider.loadItemTemplateData();
        DatasetStats templateStats = saveDataset(providerFolder, "itemtemplates.yml",
                "provider-export/itemtemplates.yml", itemTemplateData, countSection(itemTemplateData, "templates"));
        snapshot.datasets.put("item-templates", templateStats);

        YamlConfiguration networkIndexData = provider.loadNetworkPlayerIndexData();
        DatasetStats networkStats = saveDataset(providerFolder, "network-player-index.yml",
                "provider-export/network-player-index.yml", networkIndexData, countSection(networkIndexData, "players"));
        snapshot.datasets.put("network-player-index", networkStats);

        YamlConfiguration adminInboxData = provider.loadAdminInboxData();
        // The admin inbox record count is only 1 or 0, taken from hasAdminInboxData rather than
        // from the configuration's keys.
        DatasetStats adminInboxStats = saveDataset(providerFolder, "admin-inbox.yml",
                "provider-export/admin-inbox.yml", adminInboxData, provider.hasAdminInboxData() ? 1 : 0);
        // mailItemCount is the only count set after construction; finish is called again, which
        // recomputes the same file's size, count and checksum.
        adminInboxStats.mailItemCount = countAdminInboxItems(adminInboxData);
        adminInboxStats.finish(new File(providerFolder, "admin-inbox.yml"));
        snapshot.datasets.put("shared-admin-inbox", adminInboxStats);

        // For SQLite, the raw database files are copied in addition to the YAML export, so
        // validation can later open the copy directly.
        if (provider.getStorageType() == StorageType.SQLITE) {
            exportSqliteFiles(snapshotFolder, snapshot);
        }
    }

    private void exportSqliteFiles(File snapshotFolder, BackupSnapshot snapshot) throws IOException {
        File sqliteFile = plugin.getStorageSettings() == null ? null : plugin.getStorageSettings().getSqliteFile();
        File sqliteFolder = new File(snapshotFolder, "sqlite-raw");
        Files.createDirectories(sqliteFolder.toPath());
        // present and recordCount depend only on the main database file; the side files never
        // change them.
        DatasetStats stats = new DatasetStats(sqliteFile != null && sqliteFile.exists(), "sqlite-raw",
                (sqliteFile != null && sqliteFile.exists()) ? 1 : 0, 0);
        if (sqliteFile != null) {
            copyActiveFile(sqliteFile, new File(sqliteFolder, sqliteFile.getName()), stats);
            // The "-wal" and "-shm" side files are copied when present. copyActiveFile skips
            // missing ones, so a database without them yields fileCount 1.
            copyActiveFile(new File(sqliteFile.getPath() + "-wal"), new File(sqliteFolder, sqliteFile.getName() + "-wal"), stats);
            copyActiveFile(new File(sqliteFile.getPath() + "-shm"), new File(sqliteFolder, sqliteFile.getName() + "-shm"), stats);
        }
        stats.finish(sqliteFolder);
        snapshot.datasets.put("sqlite-raw", stats);
    }

    /**
     * Requires the entries for player-mailboxes, post-office, delayed-mail, item-templates,
     * network-player-index and shared-admin-inbox to be in the map already, because get results
     * are dereferenced without checks.
     */
    private void exportStorageMetadata(File snapshotFolder, BackupSnapshot snapshot) throws IOException {
        YamlConfiguration metadata = new YamlConfiguration();
        metadata.set("active-provider", snapshot.storageType.name());
        metadata.set("provider-export-format", "mailboxgui-provider-yaml-v1");
        metadata.set("player-record-count", snapshot.datasets.get("player-mailboxes").recordCount);
        metadata.set("mail-item-count", snapshot.datasets.get("player-mailboxes").mailItemCount);
        metadata.set("post-office-record-count", snapshot.datasets.get("post-office").recordCount);
        metadata.set("delayed-mail-record-count", snapshot.datasets.get("delayed-mail").recordCount);
        metadata.set("item-template-record-count", snapshot.datasets.get("item-templates").recordCount);
        metadata.set("network-player-index-record-count", snapshot.datasets.get("network-player-index").recordCount);
        metadata.set("shared-admin-inbox-record-count", snapshot.datasets.get("shared-admin-inbox").recordCount);
        metadata.set("shared-admin-inbox-mail-item-count", snapshot.datasets.get("shared-admin-inbox").mailItemCount);
        // Reads the live admin inbox again rather than the exported file; a missing data-version
        // key is recorded as 6.
        metadata.set("shared-admin-inbox-data-version", plugin.getStorageProvider() == null ? 0 : plugin.getStorageProvider().loadAdminInboxData().getInt("mailboxgui.data-version", FUTURE_520_MAILBOX_DATA_VERSION));
        metadata.set("sqlite-active", snapshot.storageType == StorageType.SQLITE);
        metadata.set("mysql-active", snapshot.storageType == StorageType.MYSQL);
        // Table names are listed only when MySQL is active; every other storage type records an
        // empty string.
        metadata.set("mysql-tables", snapshot.storageType == StorageType.MYSQL
                ? "mailboxgui_playerdata,mailboxgui_postoffice,mailboxgui_delayedmail,mailboxgui_itemtemplates,mailboxgui_networkdata,mailboxgui_admin_inbox_meta,mailboxgui_admin_inbox"
                : "");
        File metadataFile = new File(snapshotFolder, "storage-metadata.yml");
        saveYaml(metadata, metadataFile);
        DatasetStats stats = new DatasetStats(true, "storage-metadata.yml", 1, 0);
        stats.finish(metadataFile);
        snapshot.datasets.put("storage-metadata", stats);
    }

    private void addSharedAdminInboxPlaceholder(BackupSnapshot snapshot) {
        // putIfAbsent keeps the real entry from exportProviderData; the placeholder only appears
        // when no entry exists, so validation's required-dataset check can still pass.
        snapshot.datasets.putIfAbsent("shared-admin-inbox", new DatasetStats(false, "", 0, 0));
    }

    /**
     * The file is written even when the configuration is empty, and present is then false. Because
     * saveYaml calls config.save first, a null config fails there before the check below.
     */
    private DatasetStats saveDataset(File folder, String fileName, String exportPath, YamlConfiguration config, int recordCount)
            throws IOException {
        File file = new File(folder, fileName);
        saveYaml(config, file);
        DatasetStats stats = new DatasetStats(config != null && !config.getKeys(true).isEmpty(), exportPath, recordCount, 0);
        stats.finish(file);
        return stats;
    }

    /**
     * Checks run in a fixed order, and the first failure is returned with its message. A success
     * carries the message "passed".
     */
    private ValidationResult validateSnapshot(File snapshotFolder, BackupSnapshot snapshot) {
        String[] requiredDatasets = {
                "configuration",
                "languages",
                "player-mailboxes",
                "post-office",
                "delayed-mail",
                "item-templates",
                "network-player-index",
                "storage-metadata",
                "shared-admin-inbox"
        };
        // Every name listed here must have a map entry. The names must match the keys used by the
        // export methods, or validation fails before any count is compared.
        for (String dataset : requiredDatasets) {
            if (!snapshot.datasets.containsKey(dataset)) {
                return ValidationResult.failure("Missing manifest dataset entry: " + dataset);
            }
        }

        MailStorageProvider provider = plugin.getStorageProvider();
        if (provider == null) {
            return ValidationResult.failure("Storage provider became unavailable during validation.");
        }

        // Each comparison reloads data from the provider, so these checks confirm the snapshot
        // matches the source as it is now, not as it was during export.
        int sourcePlayerCount = provider.listPlayerUuids().size();
        if (snapshot.datasets.get("player-mailboxes").recordCount != sourcePlayerCount) {
            return ValidationResult.failure("Player record count mismatch.");
        }

        int sourceMailItemCount = countProviderMailboxItems(provider);
        if (snapshot.datasets.get("player-mailboxes").mailItemCount != sourceMailItemCount) {
            return ValidationResult.failure("Mailbox item count mismatch.");
        }

        if (snapshot.datasets.get("delayed-mail").recordCount != countSection(provider.loadDelayedMailData(), "entries")) {
            return ValidationResult.failure("Delayed mail count mismatch.");
        }
        if (snapshot.datasets.get("item-templates").recordCount != countSection(provider.loadItemTemplateData(), "templates")) {
            return ValidationResult.failure("Item template count mismatch.");
        }
        if (snapshot.datasets.get("network-player-index").recordCount != countSection(provider.loadNetworkPlayerIndexData(), "players")) {
            return ValidationResult.failure("Network player index count mismatch.");
        }
        if (snapshot.datasets.get("shared-admin-inbox").mailItemCount != countAdminInboxItems(provider.loadAdminInboxData())) {
            return ValidationResult.failure("Shared Admin Inbox item count mismatch.");
        }

        // The manifest is written only after validation, so it is not among the files parsed here.
        if (!validateYamlFiles(snapshotFolder)) {
            return ValidationResult.failure("One or more YAML files in the snapshot failed to parse.");
        }
        // The snapshot's own root ends in ".incomplete", so containsIncompleteDirectory excludes
        // the root path itself from the match.
        if (containsIncompleteDirectory(snapshotFolder)) {
            return ValidationResult.failure("Snapshot contains nested incomplete directories.");
        }
        // Only for SQLite; a failure to open the copied database marks the whole snapshot as
        // failed.
        if (snapshot.storageType == StorageType.SQLITE && !validateSqliteSnapshot(snapshotFolder)) {
            return ValidationResult.failure("SQLite raw snapshot failed to open.");
        }

        return ValidationResult.success();
    }

    /**
     * Each dataset's validation and error fields copy the overall result, so every dataset shows
     * "passed" or every one shows "failed" with the same message.
     */
    private void writeManifest(File folder, BackupSnapshot snapshot, String status, ValidationResult validation)
            throws IOException {
        YamlConfiguration manifest = new YamlConfiguration();
        manifest.set("backup-format-version", BACKUP_FORMAT_VERSION);
        manifest.set("status", status);
        manifest.set("created-at", snapshot.createdAt);
        // completed-at stays an empty string unless the status is "complete", so a failed manifest
        // has no completion time.
        manifest.set("completed-at", "complete".equals(status) ? nowIso() : "");
        manifest.set("mailboxgui-version", plugin.getDescription().getVersion());
        manifest.set("api-version", plugin.getDescription().getVersion());
        manifest.set("source-storage-type", snapshot.storageType.name());
        manifest.set("source-mailbox-data-version", snapshot.sourceMailboxDataVersion);
        manifest.set("source-config-version", plugin.getConfig().getInt("config-version", 0));
        manifest.set("source-language-file-version", findHighestLanguageFileVersion());
        manifest.set("local-or-network-mode", isNetworkMode() ? "NETWORK" : "LOCAL");
        manifest.set("backend-id", getBackendId());
        manifest.set("java-version", System.getProperty("java.version", ""));
        manifest.set("bukkit-version", Bukkit.getVersion());
        manifest.set("vault-detected", plugin.getServer().getPluginManager().getPlugin("Vault") != null);
        manifest.set("redis-enabled", isNetworkMode());
        manifest.set("mysql-active", snapshot.storageType == StorageType.MYSQL);

        // The map is a LinkedHashMap, so datasets appear in the manifest in the order they were
        // exported.
        for (Map.Entry<String, DatasetStats> entry : snapshot.datasets.entrySet()) {
            String path = "datasets." + entry.getKey();
            DatasetStats stats = entry.getValue();
            manifest.set(path + ".present", stats.present);
            manifest.set(path + ".export-path", stats.exportPath);
            manifest.set(path + ".record-count", stats.recordCount);
            manifest.set(path + ".mail-item-count", stats.mailItemCount);
            manifest.set(path + ".file-count", stats.fileCount);
            manifest.set(path + ".byte-count", stats.byteCount);
            manifest.set(path + ".checksum-sha256", stats.checksum);
            manifest.set(path + ".validation", validation.successful() ? "passed" : "failed");
            manifest.set(path + ".error", validation.successful() ? "" : validation.message());
        }

        manifest.set("validation.passed", validation.successful());
        manifest.set("validation.message", validation.message());
        saveYaml(manifest, new File(folder, "manifest.yml"));
    }

    /**
     * The state is written to a ".tmp" sibling and then moved over the real file, so a reader does
     * not see a half-written state file when the move is atomic.
     */
    private void writeCompletionState(BackupSnapshot snapshot, File finalFolder, ValidationResult validation)
            throws IOException {
        if (!validation.successful()) {
            throw new IOException("Refusing to write completion state for failed validation.");
        }
        YamlConfiguration state = new YamlConfiguration();
        state.set("completed", true);
        state.set("snapshot-id", snapshot.snapshotId);
        // Only the folder name is stored; hasCompletedBackupState resolves it against the snapshot
        // root.
        state.set("snapshot-path", finalFolder.getName());
        state.set("source-mailbox-data-version", snapshot.sourceMailboxDataVersion);
        state.set("active-storage-provider", snapshot.storageType.name());
        state.set("completed-at", nowIso());
        state.set("validation-passed", true);
        state.set("backup-format-version", BACKUP_FORMAT_VERSION);
        File stateFile = getStateFile();
        File tempFile = new File(stateFile.getParentFile(), stateFile.getName() + ".tmp");
        saveYaml(state, tempFile);
        atomicMove(tempFile.toPath(), stateFile.toPath());
    }

    /**
     * Every condition must hold for a skip. For example, a state recording version 3 and SQLITE
     * matches a current decision of 3 and SQLITE only if the named folder exists and its manifest
     * says "complete" with validation passed. The storage name is compared without regard to case.
     */
    private boolean hasCompletedBackupState(int sourceVersion, StorageType storageType) {
        File stateFile = getStateFile();
        if (!stateFile.exists()) {
            return false;
        }
        YamlConfiguration state = YamlConfiguration.loadConfiguration(stateFile);
        String snapshotPath = state.getString("snapshot-path", "");
        File snapshotFolder = new File(getSnapshotRoot(), snapshotPath);
        File manifestFile = new File(snapshotFolder, "manifest.yml");
        YamlConfiguration manifest = YamlConfiguration.loadConfiguration(manifestFile);
        return state.getBoolean("completed", false)
                && state.getBoolean("validation-passed", false)
                && state.getInt("source-mailbox-data-version", -1) == sourceVersion
                && storageType != null
                && storageType.name().equalsIgnoreCase(state.getString("active-storage-provider", ""))
                && snapshotFolder.exists()
                && manifestFile.exists()
                && "complete".equalsIgnoreCase(manifest.getString("status", ""))
                && manifest.getBoolean("validation.passed", false);
    }

    /**
     * Returns null in local mode, when the bridge is missing or unavailable, or when only a local
     * lock was granted. A local-only lock is released first, so nothing is left held.
     */
    private OperationLock acquireNetworkMaintenanceLockIfNeeded() {
        if (!isNetworkMode()) {
            return null;
        }
        if ((plugin.getNetworkBridge() == null) || !plugin.getNetworkBridge().isAvailable()) {
            plugin.getLogger().severe("[Upgrade] Network mode requires a Redis maintenance lock before pre-6.0.0 backup.");
            return null;
        }
        OperationLock lock = plugin.getNetworkBridge().acquire("pre-520-upgrade-backup", "provider", 300);
        if (lock != null && lock.isLocalOnly()) {
            lock.release();
            return null;
        }
        return lock;
    }

    /**
     * Sets the bypass only for this thread and only around the saves; the finally block removes it
     * even if a save throws.
     */
    private void flushProviderWrites() {
        PROVIDER_FLUSH_ALLOWED.set(true);
        try {
            if (plugin.getMailboxManager() != null) {
                plugin.getMailboxManager().saveAllMailboxes();
            }
            // The post office manager is flushed only once it reports loaded, so an unloaded
            // manager is not asked to save.
            if ((plugin.getPostOfficeMailboxManager() != null) && plugin.getPostOfficeMailboxManager().isLoaded()) {
                plugin.getPostOfficeMailboxManager().saveAllPostOfficeMailboxes();
            }
        } finally {
            PROVIDER_FLUSH_ALLOWED.remove();
        }
    }

    /**
     * Logs the reason and returns a failure; the incomplete folder is kept on disk, never deleted,
     * so its contents can be inspected.
     */
    private BackupResult failBackup(String message, File incompleteFolder) {
        plugin.getLogger().severe("[Upgrade] " + message);
        if (incompleteFolder != null) {
            plugin.getLogger().severe("[Upgrade] Incomplete pre-6.0.0 backup retained for diagnosis: " + incompleteFolder.getPath());
        }
        plugin.getLogger().severe("[Upgrade] Backup did not complete; mailbox data migration will stop before writing upgraded data.");
        return BackupResult.failure(message, incompleteFolder);
    }

    /**
     * Starts at 6 so an empty set yields 6. A missing data-version key counts as 1, so player
     * files without the key are treated as the oldest format. For example, versions {6, missing}
     * give 1.
     */
    private int findLowestMailboxDataVersion(MailStorageProvider provider, Set<UUID> playerUuids) {
        int lowest = FUTURE_520_MAILBOX_DATA_VERSION;
        for (UUID uuid : playerUuids) {
            YamlConfiguration playerData = provider.loadPlayerData(uuid);
            int version = playerData.getInt("mailboxgui.data-version", 1);
            lowest = Math.min(lowest, version);
        }
        return lowest;
    }

    /**
     * Uses the same per-player counting as the export, so the two totals are comparable only while
     * both read the same player set.
     */
    private int countProviderMailboxItems(MailStorageProvider provider) {
        int count = 0;
        for (UUID uuid : provider.listPlayerUuids()) {
            count += countMailboxItems(provider.loadPlayerData(uuid));
        }
        return count;
    }

    /**
     * Scans slots 0 to size-1 under "inbox.items" and skips null or air slots. For example, size 4
     * with items only at 0 and 2 gives 2; a null config or a missing size gives 0.
     */
    private int countMailboxItems(YamlConfiguration config) {
        int count = 0;
        int inboxSize = config == null ? 0 : config.getInt("inbox.size", 0);
        for (int i = 0; i < inboxSize; i++) {
            ItemStack item = config.getItemStack("inbox.items." + i);
            if ((item != null) && !item.getType().isAir()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Same slot scan as countMailboxItems, but under the "admin-inbox" path.
     */
    private int countAdminInboxItems(YamlConfiguration config) {
        int count = 0;
        int inboxSize = config == null ? 0 : config.getInt("admin-inbox.size", 0);
        for (int i = 0; i < inboxSize; i++) {
            ItemStack item = config.getItemStack("admin-inbox.items." + i);
            if ((item != null) && !item.getType().isAir()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts only direct children, because getKeys(false) is not recursive; a missing section or a
     * null config gives 0.
     */
    private int countSection(YamlConfiguration config, String path) {
        if (config == null) {
            return 0;
        }
        ConfigurationSection section = config.getConfigurationSection(path);
        return section == null ? 0 : section.getKeys(false).size();
    }

    /**
     * Takes the highest "file-version" across all language YAML files; a missing folder or missing
     * keys give 0.
     */
    private int findHighestLanguageFileVersion() {
        File languageFolder = new File(plugin.getDataFolder(), "language");
        File[] languageFiles = languageFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        int highest = 0;
        if (languageFiles == null) {
            return highest;
        }
        for (File languageFile : languageFiles) {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(languageFile);
            highest = Math.max(highest, config.getInt("file-version", 0));
        }
        return highest;
    }

    /**
     * A RuntimeException from save is wrapped in an IOException, so callers handle a single
     * checked type; an IOException passes through unchanged.
     */
    private void saveYaml(YamlConfiguration config, File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        try {
            config.save(file);
        } catch (IOException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw new IOException("Failed to write YAML file " + file.getPath(), exception);
        }
    }

    /**
     * A null, missing or non-regular source is skipped without error. Otherwise the parent folders
     * are created, and stats gains one file and the size of the copy.
     */
    private void copyActiveFile(File source, File target, DatasetStats stats) throws IOException {
        if ((source == null) || !source.exists() || !source.isFile()) {
            return;
        }
        File parent = target.getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        stats.fileCount++;
        stats.byteCount += Files.size(target.toPath());
    }

    /**
     * Refuses to merge into or overwrite an existing folder; the caller's exception handler turns
     * this into a failed backup.
     */
    private void finalizeSnapshot(File incompleteFolder, File finalFolder) throws IOException {
        if (finalFolder.exists()) {
            throw new IOException("Final snapshot folder already exists: " + finalFolder.getPath());
        }
        atomicMove(incompleteFolder.toPath(), finalFolder.toPath());
    }

    /**
     * Falls back to a plain move when the filesystem cannot move atomically, so the rename still
     * happens, without the atomic guarantee.
     */
    private void atomicMove(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source, target);
        }
    }

    /**
     * Walks every subfolder. The first file that fails to parse is logged and stops the scan with
     * false; a failure to walk the folder also gives false.
     */
    private boolean validateYamlFiles(File folder) {
        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            List<Path> yamlFiles = paths
                    .filter(path -> path.toString().endsWith(".yml"))
                    .toList();
            for (Path path : yamlFiles) {
                YamlConfiguration config = new YamlConfiguration();
                try {
                    config.load(path.toFile());
                } catch (IOException | InvalidConfigurationException exception) {
                    plugin.getLogger().severe("[Upgrade] Backup YAML validation failed for: " + path);
                    plugin.getLogger().severe("[Upgrade] Reason: " + exception.getMessage());
                    return false;
                }
            }
            return true;
        } catch (IOException exception) {
            plugin.getLogger().severe("[Upgrade] Failed to scan backup YAML files: " + exception.getMessage());
            return false;
        }
    }

    private boolean containsIncompleteDirectory(File folder) {
        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            // Any directory below the root whose name ends in ".incomplete" fails the check; an
            // IOException while walking is treated as a match.
            return paths.anyMatch(path -> Files.isDirectory(path)
                    && path.getFileName().toString().endsWith(".incomplete")
                    && !path.equals(folder.toPath()));
        } catch (IOException exception) {
            return true;
        }
    }

    /**
     * Opens the copy, not the live database, and runs a small query on sqlite_master so the driver
     * has to read the file's schema; the returned names are read and discarded.
     */
    private boolean validateSqliteSnapshot(File snapshotFolder) {
        File sqliteFile = plugin.getStorageSettings() == null ? null : plugin.getStorageSettings().getSqliteFile();
        if (sqliteFile == null) {
            return false;
        }
        File copiedSqliteFile = new File(new File(snapshotFolder, "sqlite-raw"), sqliteFile.getName());
        if (!copiedSqliteFile.exists() || !copiedSqliteFile.isFile()) {
            return false;
        }
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + copiedSqliteFile.getPath());
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT name FROM sqlite_master LIMIT 1")) {
            while (resultSet.next()) {
                resultSet.getString(1);
            }
            return true;
        } catch (SQLException exception) {
            plugin.getLogger().severe("[Upgrade] SQLite backup validation failed: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Snapshot folders live under data/backups/pre-6.0.0-data-upgrade inside the plugin data
     * folder.
     */
    private File getSnapshotRoot() {
        return new File(new File(new File(plugin.getDataFolder(), "data"), "backups"), BACKUP_CATEGORY);
    }

    private File getStateFile() {
        return new File(new File(new File(plugin.getDataFolder(), "data"), "backups"), STATE_FILE_NAME);
    }

    /**
     * In network mode, the bridge's server id identifies this backend in the manifest; in local
     * mode it is "local".
     */
    private String getBackendId() {
        return isNetworkMode() ? plugin.getNetworkBridge().getServerId() : "local";
    }

    private boolean isNetworkMode() {
        return (plugin.getNetworkBridge() != null) && plugin.getNetworkBridge().isEnabled();
    }

    /**
     * Local date-time without a zone in ISO-8601 form, used for manifest, state and snapshot
     * timestamps.
     */
    private String nowIso() {
        return LocalDateTime.now().toString();
    }

    /**
     * A missing file gives "". For a directory, regular files are sorted by path string, and each
     * file's relative path is hashed before its content, so a rename or an added file changes the
     * digest.
     */
    private static String sha256(File file) throws IOException {
        if ((file == null) || !file.exists()) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            if (file.isFile()) {
                updateDigest(digest, file.toPath());
            } else {
                try (Stream<Path> paths = Files.walk(file.toPath())) {
                    List<Path> files = paths
                            .filter(Files::isRegularFile)
                            .sorted(Comparator.comparing(Path::toString))
                            .toList();
                    for (Path path : files) {
                        digest.update(file.toPath().relativize(path).toString().getBytes());
                        updateDigest(digest, path);
                    }
                }
            }
            return toHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException("SHA-256 is unavailable.", exception);
        }
    }

    /**
     * Reading the stream through the DigestInputStream feeds every byte into the digest; the
     * buffer contents themselves are discarded.
     */
    private static void updateDigest(MessageDigest digest, Path path) throws IOException {
        try (InputStream input = Files.newInputStream(path);
             DigestInputStream digestInput = new DigestInputStream(input, digest)) {
            byte[] buffer = new byte[8192];
            while (digestInput.read(buffer) != -1) {
            }
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, so the 32-byte SHA-256 result becomes a
     * 64-character string.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    /**
     * For a directory, sums the sizes of the visited files recursively. The AtomicLong serves as a
     * mutable holder that the anonymous visitor can update.
     */
    private static long byteCount(File file) throws IOException {
        if ((file == null) || !file.exists()) {
            return 0L;
        }
        if (file.isFile()) {
            return Files.size(file.toPath());
        }
        AtomicLong total = new AtomicLong();
        Files.walkFileTree(file.toPath(), new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                total.addAndGet(attrs.size());
                return FileVisitResult.CONTINUE;
            }
        });
        return total.get();
    }

    /**
     * A regular file counts as 1 and a directory counts its regular files at every depth; a
     * missing path gives 0.
     */
    private static long fileCount(File file) throws IOException {
        if ((file == null) || !file.exists()) {
            return 0L;
        }
        if (file.isFile()) {
            return 1L;
        }
        try (Stream<Path> paths = Files.walk(file.toPath())) {
            return paths.filter(Files::isRegularFile).count();
        }
    }

    /**
     * The factories are private, so only this class builds decisions; storageType is null only
     * when the provider was not initialized.
     */
    public record BackupDecision(boolean required, String reason, int sourceMailboxDataVersion, StorageType storageType) {
        private static BackupDecision required(int sourceMailboxDataVersion, StorageType storageType) {
            return new BackupDecision(true, "Pre-6.0.0 mailbox data migration requires a safety backup.", sourceMailboxDataVersion, storageType);
        }

        private static BackupDecision notRequired(String reason, int sourceMailboxDataVersion, StorageType storageType) {
            return new BackupDecision(false, reason, sourceMailboxDataVersion, storageType);
        }
    }

    /**
     * snapshotPath may be null, the state file, the final folder or the incomplete folder,
     * depending on which path produced the result.
     */
    public record BackupResult(boolean successful, String message, File snapshotPath) {
        private static BackupResult success(String message, File snapshotPath) {
            return new BackupResult(true, message, snapshotPath);
        }

        private static BackupResult failure(String message, File snapshotPath) {
            return new BackupResult(false, message, snapshotPath);
        }
    }

    private record ValidationResult(boolean successful, String message) {
        private static ValidationResult success() {
            return new ValidationResult(true, "passed");
        }

        private static ValidationResult failure(String message) {
            return new ValidationResult(false, message);
        }
    }

    /**
     * Non-static so that createdAt can call nowIso when the snapshot is constructed, which happens
     * at the start of the export.
     */
    private final class BackupSnapshot {
        private final String snapshotId;
        private final String createdAt = nowIso();
        private final int sourceMailboxDataVersion;
        private final StorageType storageType;
        /**
         * Keys such as "player-mailboxes" and "shared-admin-inbox" are looked up by name in the
         * storage metadata, the validation and the manifest, so they must stay in sync.
         */
        private final Map<String, DatasetStats> datasets = new LinkedHashMap<>();

        private BackupSnapshot(String snapshotId, int sourceMailboxDataVersion, StorageType storageType) {
            this.snapshotId = snapshotId;
            this.sourceMailboxDataVersion = sourceMailboxDataVersion;
            this.storageType = storageType;
        }
    }

    /**
     * recordCount is fixed at construction, while mailItemCount and the file fields can change
     * afterwards; finish fills the file fields from disk.
     */
    private static final class DatasetStats {
        private final boolean present;
        private final String exportPath;
        private final int recordCount;
        private int mailItemCount;
        private long fileCount;
        private long byteCount;
        private String checksum = "";

        private DatasetStats(boolean present, String exportPath, int recordCount, int mailItemCount) {
            this.present = present;
            this.exportPath = exportPath;
            this.recordCount = recordCount;
            this.mailItemCount = mailItemCount;
        }

        /**
         * Must run after the dataset's files are written. Calling it again recomputes all three
         * values from the current disk contents.
         */
        private void finish(File file) throws IOException {
            this.fileCount = fileCount(file);
            this.byteCount = byteCount(file);
            this.checksum = sha256(file);
        }
    }

    /**
     * Closing leaves maintenance mode; the closed flag makes a second close a no-op, so the flag
     * is cleared at most once per handle.
     */
    public final class MaintenanceHandle implements AutoCloseable {
        private final String operationName;
        private boolean closed;

        private MaintenanceHandle(String operationName) {
            this.operationName = operationName == null || operationName.isBlank() ? "unknown" : operationName;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            // Cleared without taking the maintenance lock; the volatile write makes the release
            // visible to ensureNotInMaintenance on other threads.
            maintenanceActive = false;
            plugin.getLogger().info("[Upgrade] Released upgrade-maintenance mode for " + operationName + ".");
        }
    }
}
