/*
 * Runs a one-time startup safeguard for a free-edition server whose network config still has
 * network.enabled set. It copies the whole plugin data folder into a timestamped backup, and when
 * the active storage is MYSQL it also copies all mail data into a SQLite file inside that backup.
 * Only files inside the backup are edited: storage.type and network.enabled there are rewritten so
 * the backup can be restored as it is. A small YAML state file records completion so later
 * startups skip the work, and it also lists which admins have already seen the in-game notice. Any
 * failure records an incomplete state and disables the plugin, so the next startup tries again.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.api.text.MailTextFormatting;
import com.telvetor.mailboxgui.storage.MailStorageProvider;
import com.telvetor.mailboxgui.storage.MailStorageProviderFactory;
import com.telvetor.mailboxgui.storage.SqliteMailStorageProvider;
import com.telvetor.mailboxgui.storage.StorageType;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class NetworkToFreeMigrationManager {
    /**
     * Resolved under data/backups by getStateFile; that folder is not under the excluded backup
     * directory, so a state file from an earlier run is copied into each new backup.
     */
    private static final String STATE_FILE_NAME = "network-to-free-migration-state.yml";

    private final MailboxGUIPlugin plugin;
    /**
     * Set only by a successful run of handleAfterMailUpgradeIfNeeded in this process and read back
     * through the public getters. They stay false, null and empty when nothing ran or the run
     * failed.
     */
    private boolean completedThisStartup;
    private File completedBackupFolder;
    private String completedConversionBackupPath = "";

    public NetworkToFreeMigrationManager(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns false only when a failure path has disabled the plugin; every skip and both success
     * paths return true. It skips when there is no bridge or the edition is premium, when
     * network/config.yml is absent, when its network.enabled is false or missing, or when the
     * state file already says complete.
     */
    public boolean handleAfterMailUpgradeIfNeeded() {
        if (plugin.getNetworkBridge() == null || plugin.getNetworkBridge().isPremiumEdition()) {
            return true;
        }

        File networkConfigFile = getNetworkConfigFile();
        if (!networkConfigFile.isFile()) {
            return true;
        }

        YamlConfiguration networkConfig = YamlConfiguration.loadConfiguration(networkConfigFile);
        if (!networkConfig.getBoolean("network.enabled", false)) {
            return true;
        }

        MigrationState state = readState();
        if (state.complete) {
            return true;
        }

        // Missing storage settings are treated as SQLITE, which takes the non-MYSQL branch below.
        StorageType activeStorage = plugin.getStorageSettings() == null
                ? StorageType.SQLITE
                : plugin.getStorageSettings().getStorageType();

        // For any storage other than MYSQL no data is converted. The full folder copy is the whole
        // backup, and its config keeps the active storage type with storage.sqlite.file untouched.
        if (activeStorage != StorageType.MYSQL) {
            File backupFolder = createFullPluginFolderBackup();
            if (backupFolder == null) {
                return failAndDisable("Could not create required network-to-free backup before disabling network mode.");
            }

            if (!prepareBackupConfigForFreeRestore(backupFolder, activeStorage, false)) {
                return failAndDisable("Could not prepare backup config files for free restore.");
            }

            // On this path the failure field of the state holds an informational note rather than
            // an error.
            writeState(true, backupFolder.getPath(), "", activeStorage.name(), "Backup prepared; active storage was not MYSQL.");
            completedThisStartup = true;
            completedBackupFolder = backupFolder;
            logCompletionWarning(activeStorage, backupFolder.getPath(), "");
            return true;
        }

        // MYSQL path: the folder copy is taken first, then database rows are written into
        // data/data.db inside it. Only the copy is written to, and the live folder is never
        // changed.
        File backupFolder = createFullPluginFolderBackup();
        if (backupFolder == null) {
            return failAndDisable("Could not create required network-to-free backup before converting MYSQL to SQLITE.");
        }

        if (!copyMysqlDataToBackupSqlite(backupFolder)) {
            return failAndDisable("MYSQL to SQLITE hard-file backup conversion failed. Full backup remains at: " + backupFolder.getPath());
        }

        if (!prepareBackupConfigForFreeRestore(backupFolder, StorageType.SQLITE, true)) {
            return failAndDisable("MYSQL data was copied to backup SQLITE, but backup config files could not be prepared. Full backup: " + backupFolder.getPath());
        }

        completedThisStartup = true;
        completedBackupFolder = backupFolder;
        // This is the same file that copyMysqlDataToBackupSqlite fills and that
        // storage.sqlite.file in the backup config points at, relative to the backup root.
        completedConversionBackupPath = new File(new File(backupFolder, "data"), "data.db").getPath();
        writeState(true, backupFolder.getPath(), completedConversionBackupPath, StorageType.SQLITE.name(), "");
        logCompletionWarning(StorageType.MYSQL, backupFolder.getPath(), completedConversionBackupPath);
        return true;
    }

    /**
     * Shows the notice once per admin UUID across restarts: the UUID is added to the notified list
     * and the whole state is rewritten. Nothing is sent while the migration is incomplete or no
     * backup path is recorded, which covers every failure state because failAndDisable stores an
     * empty path.
     */
    public void notifyPlayerIfNeeded(Player player) {
        if (player == null || !canReceiveNotice(player)) {
            return;
        }

        MigrationState state = readState();
        if (!state.complete || state.backupPath.isBlank() || state.notifiedPlayers.contains(player.getUniqueId())) {
            return;
        }

        player.sendMessage(color("&6[MailboxGUI] &c&lNetwork Mode Disabled In Free Edition"));
        player.sendMessage(color("&eMailboxGUI Free 6.0.0+ is single-server only. Your live files were left intact."));
        player.sendMessage(color("&eRestore backup: &f" + state.backupPath));
        player.sendMessage(color("&eUse MailboxGUI Premium for 6.0.0+ network support, or restore the backup with MailboxGUI 5.0.0-5.1.1."));

        // Passing the full set to the six-argument writeState keeps earlier entries. The
        // five-argument overload used by the migration itself writes an empty list.
        state.notifiedPlayers.add(player.getUniqueId());
        writeState(state.complete, state.backupPath, state.conversionBackupPath, state.activeStorageAfter, state.failure, state.notifiedPlayers);
    }

    private boolean canReceiveNotice(Player player) {
        return player.isOp() || player.hasPermission("mailboxgui.admin");
    }

    /**
     * Builds backup/networktofreebackup/MailboxGUI/<yyyyMMdd-HHmmss> inside the data folder and
     * returns null on any failure. Because the timestamp has one-second resolution, two runs in
     * the same second hit an existing folder and fail instead of merging.
     */
    private File createFullPluginFolderBackup() {
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        File backupFolder = new File(new File(new File(plugin.getDataFolder(), "backup"), "networktofreebackup"), "MailboxGUI" + File.separator + timestamp);

        if (backupFolder.exists()) {
            plugin.getLogger().severe("Network-to-free backup folder already exists; refusing to overwrite: " + backupFolder.getPath());
            return null;
        }

        try {
            Files.createDirectories(backupFolder.toPath());
            // The backup directory at the data folder root is excluded, so earlier backups,
            // including this new folder, are not copied into themselves.
            copyPluginFolder(plugin.getDataFolder().toPath(), backupFolder.toPath(), new File(plugin.getDataFolder(), "backup").toPath());

            File restoreNotes = new File(backupFolder, "NETWORK-TO-FREE-RESTORE-NOTES.txt");
            // The notes are written after the copy, so this file always holds the notes for this
            // backup even if the source had a file with the same name.
            Files.writeString(restoreNotes.toPath(), buildRestoreNotes(backupFolder.getPath()));
            return backupFolder;
        } catch (IOException exception) {
            plugin.getLogger().severe("Failed to create network-to-free backup.");
            plugin.getLogger().severe("Reason: " + exception.getMessage());
            return null;
        }
    }

    /**
     * Mirrors sourceRoot into targetRoot, keeping relative paths and file attributes;
     * REPLACE_EXISTING lets a copied file overwrite anything already at the target. Comparisons
     * use absolute, normalized paths with Path.startsWith, which matches whole name components, so
     * a sibling such as backups is not excluded by backup.
     */
    private void copyPluginFolder(Path sourceRoot, Path targetRoot, Path excludedBackupRoot) throws IOException {
        Path normalizedExcluded = excludedBackupRoot.toAbsolutePath().normalize();

        Files.walkFileTree(sourceRoot, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Path normalizedDir = dir.toAbsolutePath().normalize();
                // The root itself is never skipped. Any other directory at or below the excluded
                // path is pruned together with its whole subtree.
                if (!normalizedDir.equals(sourceRoot.toAbsolutePath().normalize()) && normalizedDir.startsWith(normalizedExcluded)) {
                    return FileVisitResult.SKIP_SUBTREE;
                }

                Path relative = sourceRoot.relativize(dir);
                Files.createDirectories(targetRoot.resolve(relative));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Path normalizedFile = file.toAbsolutePath().normalize();
                // Covers an excluded path that is a plain file, which preVisitDirectory never
                // sees.
                if (normalizedFile.startsWith(normalizedExcluded)) {
                    return FileVisitResult.CONTINUE;
                }

                Path relative = sourceRoot.relativize(file);
                Path target = targetRoot.resolve(relative);
                Files.createDirectories(target.getParent());
                Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Sets storage.type to the given type. When a SQLite file was built, it also points
     * storage.sqlite.file at data/data.db relative to the backup, and it forces network.enabled to
     * false in the backup's network/config.yml. Missing files load as empty configurations and are
     * created on save, so only a write error returns false.
     */
    private boolean prepareBackupConfigForFreeRestore(File backupFolder, StorageType backupStorageType, boolean sqliteHardFileCreated) {
        if (backupFolder == null) {
            return false;
        }

        File backupConfigFile = new File(backupFolder, "config.yml");
        YamlConfiguration backupConfig = YamlConfiguration.loadConfiguration(backupConfigFile);
        backupConfig.set("storage.type", backupStorageType.name());
        if (sqliteHardFileCreated) {
            backupConfig.set("storage.sqlite.file", "data/data.db");
        }

        File backupNetworkConfigFile = new File(new File(backupFolder, "network"), "config.yml");
        YamlConfiguration networkConfig = YamlConfiguration.loadConfiguration(backupNetworkConfigFile);
        networkConfig.set("network.enabled", false);

        try {
            // Both saves share one try block; if the second save fails, the first file has already
            // been rewritten.
            backupConfig.save(backupConfigFile);
            networkConfig.save(backupNetworkConfigFile);
            return true;
        } catch (IOException exception) {
            plugin.getLogger().severe("Failed to prepare backup config files for network-to-free restore.");
            plugin.getLogger().severe("Reason: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Copies every data set from a fresh MYSQL provider into a SQLite provider bound to
     * data/data.db inside the backup. Returns false if storage settings are missing or any step
     * throws; the exception is logged, not rethrown.
     */
    private boolean copyMysqlDataToBackupSqlite(File backupFolder) {
        if (backupFolder == null || plugin.getStorageSettings() == null) {
            return false;
        }

        File sqliteFile = new File(new File(backupFolder, "data"), "data.db");
        MailStorageProvider sourceProvider = MailStorageProviderFactory.create(plugin, plugin.getStorageSettings(), StorageType.MYSQL);
        MailStorageProvider targetProvider = new SqliteMailStorageProvider(plugin, plugin.getStorageSettings(), sqliteFile);

        try {
            sourceProvider.initialize();
            targetProvider.initialize();
            // The backup may already hold a data.db copied from the live folder, so the target is
            // emptied before any rows from MYSQL are written.
            targetProvider.clearAllData();

            var playerUuids = sourceProvider.listPlayerUuids();
            for (UUID uuid : playerUuids) {
                // Only UUIDs that hasPlayerData confirms are copied. Each destination record is
                // built by StorageConversionManager.prepareDestinationCopy from the source value
                // and whatever the target currently holds.
                if (sourceProvider.hasPlayerData(uuid)) {
                    targetProvider.savePlayerData(uuid, StorageConversionManager.prepareDestinationCopy(sourceProvider.loadPlayerData(uuid), targetProvider.loadPlayerData(uuid)));
                }
            }

            // The shared data sets are copied one after another in this order. A failure partway
            // leaves the earlier sets written in the backup file, and the method returns false.
            targetProvider.savePostOfficeData(StorageConversionManager.prepareDestinationCopy(sourceProvider.loadPostOfficeData(), targetProvider.loadPostOfficeData()));
            targetProvider.saveDelayedMailData(StorageConversionManager.prepareDestinationCopy(sourceProvider.loadDelayedMailData(), targetProvider.loadDelayedMailData()));
            targetProvider.saveItemTemplateData(StorageConversionManager.prepareDestinationCopy(sourceProvider.loadItemTemplateData(), targetProvider.loadItemTemplateData()));
            targetProvider.saveScheduledMailData(StorageConversionManager.prepareDestinationCopy(sourceProvider.loadScheduledMailData(), targetProvider.loadScheduledMailData()));
            targetProvider.saveNetworkPlayerIndexData(StorageConversionManager.prepareDestinationCopy(sourceProvider.loadNetworkPlayerIndexData(), targetProvider.loadNetworkPlayerIndexData()));
            targetProvider.saveAdminInboxData(StorageConversionManager.prepareDestinationCopy(sourceProvider.loadAdminInboxData(), targetProvider.loadAdminInboxData()));
            plugin.getLogger().info("[NetworkToFree] Created backup-only SQLITE data file: " + sqliteFile.getPath());
            return true;
        } catch (Exception exception) {
            plugin.getLogger().severe("[NetworkToFree] Failed to copy MYSQL data into backup SQLITE file.");
            plugin.getLogger().severe("Reason: " + exception.getMessage());
            return false;
        }
    }

    /**
     * The line about conversion depends on the case: with a null or blank conversion path it says
     * no copy was needed for the given storage type, and otherwise it prints the SQLite backup
     * path.
     */
    private void logCompletionWarning(StorageType sourceStorage, String backupPath, String conversionBackupPath) {
        String conversionText = conversionBackupPath == null || conversionBackupPath.isBlank()
                ? "No MySQL-to-SQLite backup copy was needed because storage was " + sourceStorage.name() + "."
                : "MySQL mail data was copied to backup SQLite: " + conversionBackupPath;

        warn("============================================================");
        warn("MailboxGUI FREE 6.0.0 NETWORK MODE WARNING");
        warn("This server had old free network mode enabled, but MailboxGUI Free 6.0.0+ is single-server only.");
        warn("A full restore backup was created after the 6.0.0 mail data upgrade completed.");
        warn("Backup folder: " + backupPath);
        warn(conversionText);
        warn("Live config files were left intact; the free jar will ignore network/config.yml.");
        warn("Restore old free network mode by installing MailboxGUI 5.0.0-5.1.1, restoring the backup folder over plugins/MailboxGUI, converting back to MYSQL if needed, then enabling network.enabled.");
        warn("Use MailboxGUI Premium 6.0.0+ to continue network support with the existing network/config.yml.");
        warn("============================================================");
    }

    /**
     * Stores complete=false with empty paths and the message as the failure, so the next startup
     * runs the migration again, then disables the plugin. The false return value is passed on
     * unchanged by handleAfterMailUpgradeIfNeeded.
     */
    private boolean failAndDisable(String message) {
        plugin.getLogger().severe("[NetworkToFree] " + message);
        writeState(false, "", "", "", message);
        plugin.getLogger().severe("[NetworkToFree] MailboxGUI has been disabled to avoid starting a former network-mode server in an unsafe free-mode state.");
        plugin.getServer().getPluginManager().disablePlugin(plugin);
        return false;
    }

    /**
     * Plain text placed in the backup root; line endings follow the host platform through
     * System.lineSeparator.
     */
    private String buildRestoreNotes(String backupPath) {
        return "MailboxGUI network-to-free backup" + System.lineSeparator()
                + "Backup folder: " + backupPath + System.lineSeparator()
                + System.lineSeparator()
                + "Why this backup exists:" + System.lineSeparator()
                + "This server had network.enabled: true in plugins/MailboxGUI/network/config.yml while starting MailboxGUI Free 6.0.0." + System.lineSeparator()
                + "The free 6.0.0+ jar does not support network mode." + System.lineSeparator()
                + System.lineSeparator()
                + "What MailboxGUI changed inside this backup copy only:" + System.lineSeparator()
                + "1. backup config.yml storage.type was changed to SQLITE after MYSQL data was copied to a SQLite hard-file." + System.lineSeparator()
                + "2. MySQL connection settings in backup config.yml were left intact." + System.lineSeparator()
                + "3. backup network/config.yml was left in place but network.enabled was changed to false." + System.lineSeparator()
                + System.lineSeparator()
                + "The live plugins/MailboxGUI folder was left intact. Its config.yml and network/config.yml settings were not changed by this free-edition safeguard." + System.lineSeparator()
                + "This backup also includes MailboxGUI's normal pre-6.0.0 safety backups under data/backups when those backups were created during the mail data upgrade." + System.lineSeparator()
                + System.lineSeparator()
                + "Restore path for old free network mode:" + System.lineSeparator()
                + "Stop the server, install MailboxGUI 5.0.0-5.1.1, and restore this folder over plugins/MailboxGUI." + System.lineSeparator()
                + "If you need to move the SQLite hard-file backup data back into MySQL, keep network.enabled false, start the server, run /mba convert MYSQL, then stop the server again." + System.lineSeparator()
                + "After the conversion is finished, set network.enabled back to true in plugins/MailboxGUI/network/config.yml and start the server with MailboxGUI 5.0.0-5.1.1." + System.lineSeparator()
                + System.lineSeparator()
                + "Premium path:" + System.lineSeparator()
                + "Install MailboxGUI Premium 6.0.0+ and review network/config.yml. Premium will recognize the existing network config file." + System.lineSeparator();
    }

    private void warn(String message) {
        plugin.getLogger().warning(message);
    }

    private String color(String message) {
        return MailTextFormatting.legacy(message);
    }

    private File getNetworkConfigFile() {
        return new File(new File(plugin.getDataFolder(), "network"), "config.yml");
    }

    private File getStateFile() {
        return new File(new File(new File(plugin.getDataFolder(), "data"), "backups"), STATE_FILE_NAME);
    }

    /**
     * A missing file yields a default state with complete set to false and empty strings, so the
     * migration runs. Entries in notified-admins that are not valid UUIDs are silently dropped.
     */
    private MigrationState readState() {
        File stateFile = getStateFile();
        if (!stateFile.isFile()) {
            return new MigrationState();
        }

        YamlConfiguration state = YamlConfiguration.loadConfiguration(stateFile);
        MigrationState result = new MigrationState();
        result.complete = state.getBoolean("complete", false);
        result.backupPath = state.getString("backup-path", "");
        result.conversionBackupPath = state.getString("conversion-backup-path", "");
        result.activeStorageAfter = state.getString("active-storage-after", "");
        result.failure = state.getString("failure", "");
        for (String rawUuid : state.getStringList("notified-admins")) {
            try {
                result.notifiedPlayers.add(UUID.fromString(rawUuid));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return result;
    }

    private void writeState(boolean complete, String backupPath, String conversionBackupPath, String activeStorageAfter, String failure) {
        writeState(complete, backupPath, conversionBackupPath, activeStorageAfter, failure, Set.of());
    }

    /**
     * Replaces the whole file on each call: every field, including the notified list, comes from
     * the arguments, and created-at is refreshed to now. Null strings and a null set become empty
     * values, and UUIDs are sorted so the list order is stable. A save error is only logged, so a
     * completed migration may run again on the next startup.
     */
    private void writeState(boolean complete, String backupPath, String conversionBackupPath, String activeStorageAfter, String failure, Set<UUID> notifiedPlayers) {
        YamlConfiguration state = new YamlConfiguration();
        state.set("complete", complete);
        state.set("created-at", LocalDateTime.now().toString());
        state.set("backup-path", backupPath == null ? "" : backupPath);
        state.set("conversion-backup-path", conversionBackupPath == null ? "" : conversionBackupPath);
        state.set("active-storage-after", activeStorageAfter == null ? "" : activeStorageAfter);
        state.set("failure", failure == null ? "" : failure);
        state.set("notified-admins", notifiedPlayers == null ? List.of() : notifiedPlayers.stream().map(UUID::toString).sorted().toList());

        File stateFile = getStateFile();
        try {
            Files.createDirectories(stateFile.getParentFile().toPath());
            state.save(stateFile);
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not save network-to-free migration state: " + exception.getMessage());
        }
    }

    public boolean isCompletedThisStartup() {
        return completedThisStartup;
    }

    public File getCompletedBackupFolder() {
        return completedBackupFolder;
    }

    public String getCompletedConversionBackupPath() {
        return completedConversionBackupPath;
    }

    /**
     * In-memory form of the state file. String fields default to empty so callers can test isBlank
     * without null checks.
     */
    private static final class MigrationState {
        private boolean complete;
        private String backupPath = "";
        private String conversionBackupPath = "";
        private String activeStorageAfter = "";
        private String failure = "";
        private final Set<UUID> notifiedPlayers = new HashSet<>();
    }
}
