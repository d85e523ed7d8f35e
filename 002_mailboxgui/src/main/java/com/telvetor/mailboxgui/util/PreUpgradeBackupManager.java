/*
 * Makes one-time safety copies of the plugin's data before two storage upgrades, started from
 * runIfNeeded at startup. After old generated backups are pruned, each of the two passes first
 * checks its own .completed marker. If a marker exists only in the older backups folder, the pass
 * writes a new marker and makes no copy. Otherwise it copies config and data folders into a
 * timestamped folder, but only when its need check passes. The marker is written only after every
 * copy in the pass succeeds, so a failed pass is tried again on the next start; failures are
 * logged and startup goes on.
 */
package com.telvetor.mailboxgui.util;

import com.telvetor.mailboxgui.MailboxGUIPlugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class PreUpgradeBackupManager {

    /**
     * A config-version above zero but below this value counts as older and calls for the pre-3.0.0
     * backup.
     */
    private static final int CURRENT_CONFIG_VERSION = 11;
    private static final int CURRENT_SOUNDS_CONFIG_VERSION = 2;
    /**
     * Backup roots are relative to the data folder. The legacy roots are only checked for an
     * existing marker and are never written to.
     */
    private static final String BACKUP_ROOT_FOLDER = "data/backups/pre-3.0.0-upgrade";
    private static final String STORAGE_LAYOUT_BACKUP_ROOT_FOLDER = "data/backups/pre-4.0.0-storage-upgrade";
    private static final String LEGACY_BACKUP_ROOT_FOLDER = "backups/pre-3.0.0-upgrade";
    private static final String LEGACY_STORAGE_LAYOUT_BACKUP_ROOT_FOLDER = "backups/pre-4.0.0-storage-upgrade";
    private static final String COMPLETED_MARKER_NAME = ".completed";
    /**
     * Backup folders are named by this second-resolution timestamp. The two passes use different
     * roots, so names made in the same second do not collide.
     */
    private static final DateTimeFormatter BACKUP_TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private PreUpgradeBackupManager() {
    }

    /**
     * Does nothing on a fresh install where the data folder is missing. The pre-3.0.0 pass runs
     * before the pre-4.0.0 pass, and each decides on its own.
     */
    public static void runIfNeeded(MailboxGUIPlugin plugin) {
        File dataFolder = plugin.getDataFolder();
        if (!dataFolder.exists()) {
            return;
        }

        BackupMaintenance.cleanupOldGeneratedBackups(plugin);

        runPre3UpgradeBackupIfNeeded(plugin, dataFolder);
        runPre4StorageLayoutBackupIfNeeded(plugin, dataFolder);
    }

    /**
     * Once its marker exists the pass is skipped, so it succeeds at most once per data folder
     * unless the marker is deleted.
     */
    private static void runPre3UpgradeBackupIfNeeded(MailboxGUIPlugin plugin, File dataFolder) {
        File backupRoot = new File(dataFolder, BACKUP_ROOT_FOLDER);
        File completedMarker = new File(backupRoot, COMPLETED_MARKER_NAME);
        File legacyCompletedMarker = new File(new File(dataFolder, LEGACY_BACKUP_ROOT_FOLDER), COMPLETED_MARKER_NAME);
        if (completedMarker.exists()) {
            return;
        }

        // A legacy marker means this backup already happened. Writing it forward under the new
        // root stops this check from repeating, and no new copy is made.
        if (legacyCompletedMarker.exists()) {
            markLegacyBackupCompleted(plugin, backupRoot, completedMarker, "pre-3.0.0 upgrade");
            return;
        }

        if (!isUpgradeBackupNeeded(dataFolder)) {
            return;
        }

        // exists is checked first because mkdirs returns false for a folder that is already there.
        if (!backupRoot.exists() && !backupRoot.mkdirs()) {
            plugin.getLogger().severe("Could not create pre-3.0.0 upgrade backup folder.");
            return;
        }

        // Each attempt gets a new timestamp folder, so a retried pass does not overwrite an
        // earlier partial copy unless it runs within the same second.
        String timestamp = LocalDateTime.now().format(BACKUP_TIMESTAMP_FORMAT);
        File backupFolder = new File(backupRoot, timestamp);
        if (!backupFolder.exists() && !backupFolder.mkdirs()) {
            plugin.getLogger().severe("Could not create pre-3.0.0 upgrade backup timestamp folder.");
            return;
        }

        // Each copy runs even after an earlier one fails, because the call sits before && success;
        // the flag only records whether any copy failed.
        boolean success = true;
        success = copyFileIfExists(plugin, new File(dataFolder, "config.yml"), new File(backupFolder, "config.yml")) && success;
        success = copyDirectoryIfExists(plugin, new File(dataFolder, "mailboxdata"), new File(backupFolder, "mailboxdata")) && success;
        success = copyDirectoryIfExists(plugin, new File(dataFolder, "language"), new File(backupFolder, "language")) && success;
        success = copyDirectoryIfExists(plugin, new File(dataFolder, "mailboxsounds"), new File(backupFolder, "mailboxsounds")) && success;
        success = copyDirectoryIfExists(plugin, new File(dataFolder, "postofficedata"), new File(backupFolder, "postofficedata")) && success;

        // No marker is written unless every copy succeeds, so the next start tries again; partial
        // copies stay on disk.
        if (!success) {
            plugin.getLogger().severe("Pre-3.0.0 upgrade backup failed. Startup will continue, but review the backup logs.");
            return;
        }

        // The marker text records the timestamp and folder name for a human reader; only the
        // file's existence is ever checked.
        try {
            Files.writeString(
                    completedMarker.toPath(),
                    "MailboxGUI pre-3.0.0 upgrade backup completed at " + timestamp + System.lineSeparator()
                            + "Backup folder: " + backupFolder.getName() + System.lineSeparator()
            );
        } catch (IOException e) {
            plugin.getLogger().severe("Could not write pre-3.0.0 upgrade backup completion marker.");
            plugin.getLogger().severe("Reason: " + e.getMessage());
            return;
        }

        // The notice is added only after the marker is written.
        plugin.addStartupNotice("Created pre-3.0.0 safety backup: " + backupFolder.getPath());
    }

    /**
     * Same flow as the pre-3.0.0 pass, but with its own roots, need check and file set, which adds
     * sounds.yml and the newer data folder.
     */
    private static void runPre4StorageLayoutBackupIfNeeded(MailboxGUIPlugin plugin, File dataFolder) {
        File backupRoot = new File(dataFolder, STORAGE_LAYOUT_BACKUP_ROOT_FOLDER);
        File completedMarker = new File(backupRoot, COMPLETED_MARKER_NAME);
        File legacyCompletedMarker = new File(new File(dataFolder, LEGACY_STORAGE_LAYOUT_BACKUP_ROOT_FOLDER), COMPLETED_MARKER_NAME);
        if (completedMarker.exists()) {
            return;
        }

        if (legacyCompletedMarker.exists()) {
            markLegacyBackupCompleted(plugin, backupRoot, completedMarker, "pre-4.0.0 storage layout upgrade");
            return;
        }

        if (!isStorageLayoutBackupNeeded(dataFolder)) {
            return;
        }

        if (!backupRoot.exists() && !backupRoot.mkdirs()) {
            plugin.getLogger().severe("Could not create pre-4.0.0 storage layout backup folder.");
            return;
        }

        String timestamp = LocalDateTime.now().format(BACKUP_TIMESTAMP_FORMAT);
        File backupFolder = new File(backupRoot, timestamp);
        if (!backupFolder.exists() && !backupFolder.mkdirs()) {
            plugin.getLogger().severe("Could not create pre-4.0.0 storage layout backup timestamp folder.");
            return;
        }

        boolean success = true;
        success = copyFileIfExists(plugin, new File(dataFolder, "config.yml"), new File(backupFolder, "config.yml")) && success;
        success = copyFileIfExists(plugin, new File(dataFolder, "sounds.yml"), new File(backupFolder, "sounds.yml")) && success;
        success = copyDirectoryIfExists(plugin, new File(dataFolder, "mailboxdata"), new File(backupFolder, "mailboxdata")) && success;
        success = copyDirectoryIfExists(plugin, new File(dataFolder, "postofficedata"), new File(backupFolder, "postofficedata")) && success;
        // Copying data also reaches data/backups. copyDirectoryIfExists skips a top-level backups
        // folder and anything under the target, so this backup does not nest into itself.
        success = copyDirectoryIfExists(plugin, new File(dataFolder, "data"), new File(backupFolder, "data")) && success;

        if (!success) {
            plugin.getLogger().severe("Pre-4.0.0 storage layout backup failed. Startup will continue, but review the backup logs.");
            return;
        }

        try {
            Files.writeString(
                    completedMarker.toPath(),
                    "MailboxGUI pre-4.0.0 storage layout backup completed at " + timestamp + System.lineSeparator()
                            + "Backup folder: " + backupFolder.getName() + System.lineSeparator()
            );
        } catch (IOException e) {
            plugin.getLogger().severe("Could not write pre-4.0.0 storage layout backup completion marker.");
            plugin.getLogger().severe("Reason: " + e.getMessage());
            return;
        }

        plugin.addStartupNotice("Created pre-4.0.0 storage layout safety backup: " + backupFolder.getPath());
    }

    /**
     * Failures here only warn and leave no marker, so the legacy check simply runs again on the
     * next start.
     */
    private static void markLegacyBackupCompleted(MailboxGUIPlugin plugin, File backupRoot, File completedMarker, String backupType) {
        if (!backupRoot.exists() && !backupRoot.mkdirs()) {
            plugin.getLogger().warning("Could not create backup marker folder for migrated " + backupType + " backup.");
            return;
        }

        try {
            Files.writeString(
                    completedMarker.toPath(),
                    "MailboxGUI " + backupType + " backup was already completed by an older MailboxGUI version."
                            + System.lineSeparator()
                            + "New backups now use plugins/MailboxGUI/data/backups."
                            + System.lineSeparator()
            );
        } catch (IOException e) {
            plugin.getLogger().warning("Could not write migrated backup completion marker for " + backupType + ".");
            plugin.getLogger().warning("Reason: " + e.getMessage());
        }
    }

    /**
     * Returns true on the first sign of an older setup: a config or sounds version above 0 but
     * below current, a listed language file without file-version, or mailbox data files with no
     * config.yml. A version of 0, whether missing or unreadable, does not trigger a backup by
     * itself.
     */
    private static boolean isUpgradeBackupNeeded(File dataFolder) {
        File configFile = new File(dataFolder, "config.yml");
        if (configFile.exists()) {
            int version = getYamlInt(configFile, "config-version", 0);
            if (version > 0 && version < CURRENT_CONFIG_VERSION) {
                return true;
            }
        }

        File soundsFile = new File(dataFolder, "sounds.yml");
        if (soundsFile.exists()) {
            int version = getYamlInt(soundsFile, "sounds-config-version", 0);
            if (version > 0 && version < CURRENT_SOUNDS_CONFIG_VERSION) {
                return true;
            }
        }

        File languageFolder = new File(dataFolder, "language");
        if (languageFolder.exists() && hasLegacyLanguageFiles(languageFolder)) {
            return true;
        }

        File mailboxDataFolder = new File(dataFolder, "mailboxdata");
        return containsAnyFile(mailboxDataFolder) && !configFile.exists();
    }

    /**
     * Any file in the older folders or in data/playerdata, or a regular file at
     * data/postofficedata/mailboxes.yml, triggers the backup. Trees holding only empty folders do
     * not count.
     */
    private static boolean isStorageLayoutBackupNeeded(File dataFolder) {
        if (containsAnyFile(new File(dataFolder, "mailboxdata"))) {
            return true;
        }

        if (containsAnyFile(new File(dataFolder, "postofficedata"))) {
            return true;
        }

        File newPlayerDataFolder = new File(new File(dataFolder, "data"), "playerdata");
        if (containsAnyFile(newPlayerDataFolder)) {
            return true;
        }

        File newPostOfficeDataFile = new File(new File(new File(dataFolder, "data"), "postofficedata"), "mailboxes.yml");
        return newPostOfficeDataFile.exists() && newPostOfficeDataFile.isFile();
    }

    /**
     * Only files from this fixed list are checked. A listed file that exists but lacks
     * file-version, or fails to parse, makes the folder count as legacy.
     */
    private static boolean hasLegacyLanguageFiles(File languageFolder) {
        List<String> fileNames = List.of(
                "messages_en.yml",
                "messages_de.yml",
                "messages_es.yml",
                "messages_fr.yml",
                "messages_sv.yml",
                "messages_nl.yml",
                "messages_it.yml",
                "messages_ja.yml",
                "messages_ko.yml",
                "messages_pl.yml",
                "messages_ru.yml",
                "messages_uk.yml",
                "messages_zh_cn.yml",
                "messages_zh_tw.yml",
                "messages_zh_hk.yml"
        );

        for (String fileName : fileNames) {
            File file = new File(languageFolder, fileName);
            if (!file.exists()) {
                continue;
            }

            if (!hasYamlPath(file, "file-version")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Unreadable or invalid YAML gives the fallback, which callers treat as no known version.
     */
    private static int getYamlInt(File file, String path, int fallback) {
        YamlConfiguration config = loadYaml(file);
        if (config == null) {
            return fallback;
        }
        return config.getInt(path, fallback);
    }

    private static boolean hasYamlPath(File file, String path) {
        YamlConfiguration config = loadYaml(file);
        return config != null && config.contains(path);
    }

    /**
     * Read and parse errors are caught and returned as null, so a broken file does not abort the
     * need checks.
     */
    private static YamlConfiguration loadYaml(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
            return config;
        } catch (IOException | InvalidConfigurationException ignored) {
            return null;
        }
    }

    /**
     * Recurses depth-first and returns on the first regular file. listFiles gives null on an I/O
     * error, which is treated as empty.
     */
    private static boolean containsAnyFile(File folder) {
        if (folder == null || !folder.exists() || !folder.isDirectory()) {
            return false;
        }

        File[] files = folder.listFiles();
        if (files == null || files.length == 0) {
            return false;
        }

        for (File file : files) {
            if (file.isFile()) {
                return true;
            }
            if (file.isDirectory() && containsAnyFile(file)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A missing source counts as success, so absent optional files such as sounds.yml do not fail
     * the pass. An existing target is overwritten.
     */
    private static boolean copyFileIfExists(MailboxGUIPlugin plugin, File source, File target) {
        if (source == null || !source.exists() || !source.isFile()) {
            return true;
        }

        try {
            File parent = target.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                plugin.getLogger().severe("Could not create backup folder: " + parent.getPath());
                return false;
            }

            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to back up file: " + source.getPath());
            plugin.getLogger().severe("Reason: " + e.getMessage());
            return false;
        }
    }

    /**
     * A missing source folder counts as success. The walk copies every entry under the source and
     * creates folders as it reaches them.
     */
    private static boolean copyDirectoryIfExists(MailboxGUIPlugin plugin, File sourceFolder, File targetFolder) {
        if (sourceFolder == null || !sourceFolder.exists() || !sourceFolder.isDirectory()) {
            return true;
        }

        try {
            if (!targetFolder.exists() && !targetFolder.mkdirs()) {
                plugin.getLogger().severe("Could not create backup folder: " + targetFolder.getPath());
                return false;
            }

            Path sourceRoot = sourceFolder.toPath().toAbsolutePath().normalize();
            Path targetRoot = targetFolder.toPath().toAbsolutePath().normalize();

            try (Stream<Path> stream = Files.walk(sourceRoot)) {
                // Sorting puts each directory before its contents, since a parent path compares
                // lower than any path below it.
                List<Path> paths = stream.sorted(Comparator.naturalOrder()).toList();
                for (Path sourcePath : paths) {
                    // Never copy the backup target into itself when it lies inside the source.
                    Path normalizedSourcePath = sourcePath.toAbsolutePath().normalize();
                    if (normalizedSourcePath.startsWith(targetRoot)) {
                        continue;
                    }

                    // Skip a top-level "backups" folder so earlier backups are not nested.
                    Path relativePath = sourceRoot.relativize(normalizedSourcePath);
                    if (relativePath.getNameCount() > 0 && "backups".equalsIgnoreCase(relativePath.getName(0).toString())) {
                        continue;
                    }

                    Path targetPath = targetRoot.resolve(relativePath);

                    // The source root itself is a directory, so it maps to targetRoot and is
                    // handled here.
                    if (Files.isDirectory(sourcePath)) {
                        if (!Files.exists(targetPath)) {
                            Files.createDirectories(targetPath);
                        }
                        continue;
                    }

                    File parent = targetPath.toFile().getParentFile();
                    if (parent != null && !parent.exists() && !parent.mkdirs()) {
                        plugin.getLogger().severe("Could not create backup folder: " + parent.getPath());
                        return false;
                    }

                    // An I/O failure partway through stops the whole walk and returns false,
                    // leaving files copied so far in place.
                    Files.copy(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
                }
            }

            return true;
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to back up folder: " + sourceFolder.getPath());
            plugin.getLogger().severe("Reason: " + e.getMessage());
            return false;
        }
    }
}
