/*
 * Deletes backup files and folders generated inside the plugin data folder. It runs either once
 * they are older than 30 days (cleanupOldGeneratedBackups, which only logs) or at once
 * (cleanGeneratedBackupsNow, which tallies a CleanupResult). Both passes scan the listed
 * categories under data/backups and the legacy backups folder, then other generated-looking
 * entries at those roots, then stray ".backup-v" files in three folders, then two fixed-pattern
 * backups in network/backups and data. Every deletion goes through deleteRecursively. It first
 * checks isSafeGeneratedBackupPath, then walks the tree and skips whatever preservePath flags:
 * marker files, temporary or incomplete entries, symlinked paths and backups named by a pending
 * upgrade journal.
 */
package com.telvetor.mailboxgui.util;

import com.telvetor.mailboxgui.MailboxGUIPlugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

public final class BackupMaintenance {

    /**
     * Relative to the plugin data folder; getBackupFolder and both cleanup passes build the backup
     * root from it.
     */
    public static final String BACKUP_ROOT_PATH = "data/backups";

    private static final int BACKUP_RETENTION_DAYS = 30;

    /**
     * Category folders scanned under both backup roots; root entries with these names are left to
     * the category loops rather than judged by the unlisted scans.
     */
    private static final List<String> BACKUP_CATEGORIES = List.of(
            "pre-3.0.0-upgrade",
            "pre-4.0.0-storage-upgrade",
            "pre-6.0.0-data-upgrade",
            "yaml-sync",
            "config-sync",
            "language",
            "language-sync",
            "data-version-7",
            "network-metadata-migration",
            "citizens-npc-cleanup",
            "installation-upgrades",
            "network-activation",
            "storage-conversions"
    );

    /**
     * Names kept wherever they appear: the category and unlisted scans skip them, and preservePath
     * skips them during a walk, so a marker deep inside a folder keeps that folder alive through
     * the non-empty directory check.
     */
    private static final List<String> PRESERVED_BACKUP_ROOT_FILES = List.of(
            ".completed",
            "pre-6.0.0-data-upgrade-state.yml",
            "pre-6.0.0-data-migration-state.yml",
            "network-to-free-migration-state.yml"
    );

    /**
     * Empty, so no category is skipped; a name placed here, if also in BACKUP_CATEGORIES, is
     * passed over by the category loops and the unlisted scans alike.
     */
    private static final List<String> PRESERVED_BACKUP_CATEGORIES = List.of(
    );

    private BackupMaintenance() {
    }

    /**
     * Returns the backup root for a null or blank category, otherwise a subfolder of it; nothing
     * is created on disk.
     */
    public static File getBackupFolder(MailboxGUIPlugin plugin, String category) {
        if (category == null || category.isBlank()) {
            return new File(plugin.getDataFolder(), BACKUP_ROOT_PATH);
        }

        return new File(new File(plugin.getDataFolder(), BACKUP_ROOT_PATH), category);
    }

    /**
     * Retention pass run without a result: only entries whose own modification time is older than
     * the cutoff are deleted, and a folder's age is its own timestamp, not that of its contents.
     */
    public static void cleanupOldGeneratedBackups(MailboxGUIPlugin plugin) {
        File dataFolder = plugin.getDataFolder();

        if (dataFolder == null || !dataFolder.exists()) {
            return;
        }

        // E.g. run at instant T, anything last modified before T minus 30 days qualifies; an entry
        // exactly at the cutoff is kept because isBefore is strict.
        Instant cutoff = Instant.now().minus(BACKUP_RETENTION_DAYS, ChronoUnit.DAYS);

        File newBackupRoot = new File(dataFolder, BACKUP_ROOT_PATH);
        // Legacy location directly under the data folder; each category and the unlisted scan are
        // applied to both roots.
        File legacyBackupRoot = new File(dataFolder, "backups");

        for (String category : BACKUP_CATEGORIES) {
            if (PRESERVED_BACKUP_CATEGORIES.contains(category)) {
                continue;
            }

            cleanupCategory(plugin, new File(newBackupRoot, category), cutoff);
            cleanupCategory(plugin, new File(legacyBackupRoot, category), cutoff);
        }

        cleanupUnlistedBackupCategories(plugin, newBackupRoot, cutoff);
        cleanupUnlistedBackupCategories(plugin, legacyBackupRoot, cutoff);

        // Stray .backup-v files are looked for only as direct children of the data, language and
        // mailboxsounds folders.
        cleanupMisplacedBackupFiles(plugin, dataFolder, cutoff);
        cleanupMisplacedBackupFiles(plugin, new File(dataFolder, "language"), cutoff);
        cleanupMisplacedBackupFiles(plugin, new File(dataFolder, "mailboxsounds"), cutoff);
        // A null result selects the log-only deleteRecursively overload.
        cleanupAdditionalBackups(plugin, cutoff, null);
    }

    /**
     * Manual pass: deletes every generated backup regardless of age, tallying deletions, preserved
     * entries and refusals in the returned result; a missing data folder yields an all-zero
     * result.
     */
    public static CleanupResult cleanGeneratedBackupsNow(MailboxGUIPlugin plugin) {
        CleanupResult result = new CleanupResult();
        File dataFolder = plugin.getDataFolder();

        if (dataFolder == null || !dataFolder.exists()) {
            return result;
        }

        File newBackupRoot = new File(dataFolder, BACKUP_ROOT_PATH);
        File legacyBackupRoot = new File(dataFolder, "backups");

        for (String category : BACKUP_CATEGORIES) {
            if (PRESERVED_BACKUP_CATEGORIES.contains(category)) {
                continue;
            }

            cleanCategoryNow(plugin, new File(newBackupRoot, category), result);
            cleanCategoryNow(plugin, new File(legacyBackupRoot, category), result);
        }

        cleanUnlistedBackupCategoriesNow(plugin, newBackupRoot, result);
        cleanUnlistedBackupCategoriesNow(plugin, legacyBackupRoot, result);
        cleanMisplacedBackupFilesNow(plugin, dataFolder, result);
        cleanMisplacedBackupFilesNow(plugin, new File(dataFolder, "language"), result);
        cleanMisplacedBackupFilesNow(plugin, new File(dataFolder, "mailboxsounds"), result);
        cleanupAdditionalBackups(plugin, null, result);

        // Runs last so roots emptied by the steps above are removed too; roots still holding
        // anything, such as preserved markers, stay.
        deleteIfEmpty(plugin, newBackupRoot, result);
        deleteIfEmpty(plugin, legacyBackupRoot, result);

        return result;
    }

    /**
     * Deletes each direct child of a category folder older than the cutoff, leaving the category
     * folder itself; marker names are skipped before any age check.
     */
    private static void cleanupCategory(MailboxGUIPlugin plugin, File categoryFolder, Instant cutoff) {
        if (categoryFolder == null || !categoryFolder.exists() || !categoryFolder.isDirectory()) {
            return;
        }

        File[] files = categoryFolder.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (PRESERVED_BACKUP_ROOT_FILES.contains(file.getName())) {
                continue;
            }

            if (isOlderThan(file, cutoff)) {
                deleteRecursively(plugin, file);
            }
        }
    }

    private static void cleanupMisplacedBackupFiles(MailboxGUIPlugin plugin, File folder, Instant cutoff) {
        if (folder == null || !folder.exists() || !folder.isDirectory()) {
            return;
        }

        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (!file.isFile()) {
                continue;
            }

            if (!file.getName().contains(".backup-v")) {
                continue;
            }

            if (isOlderThan(file, cutoff)) {
                deleteRecursively(plugin, file);
            }
        }
    }

    /**
     * Handles root entries not named in BACKUP_CATEGORIES: markers are kept, names failing
     * isRecognizedGeneratedBackupName are only warned about, and recognised ones are deleted once
     * old.
     */
    private static void cleanupUnlistedBackupCategories(MailboxGUIPlugin plugin, File backupRoot, Instant cutoff) {
        if (backupRoot == null || !backupRoot.exists() || !backupRoot.isDirectory()) {
            return;
        }

        File[] files = backupRoot.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (BACKUP_CATEGORIES.contains(file.getName())) {
                continue;
            }

            if (PRESERVED_BACKUP_ROOT_FILES.contains(file.getName())) {
                continue;
            }

            // Unrecognized names are never deleted here and are warned about on every retention
            // run.
            if (!isRecognizedGeneratedBackupName(file.getName())) {
                plugin.getLogger().warning(
                        "Skipping unrecognized backup path during retention cleanup: "
                                + file.getPath());
                continue;
            }

            if (isOlderThan(file, cutoff)) {
                deleteRecursively(plugin, file);
            }
        }
    }

    /**
     * Like cleanupCategory but without an age test: every non-marker child is deleted and each
     * skipped marker is counted.
     */
    private static void cleanCategoryNow(MailboxGUIPlugin plugin, File categoryFolder, CleanupResult result) {
        if (categoryFolder == null || !categoryFolder.exists() || !categoryFolder.isDirectory()) {
            return;
        }

        File[] files = categoryFolder.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (PRESERVED_BACKUP_ROOT_FILES.contains(file.getName())) {
                result.incrementPreservedMarkers();
                continue;
            }

            deleteRecursively(plugin, file, result);
        }
    }

    /**
     * Age-free counterpart of cleanupMisplacedBackupFiles: every direct file whose name contains
     * .backup-v is deleted.
     */
    private static void cleanMisplacedBackupFilesNow(MailboxGUIPlugin plugin, File folder, CleanupResult result) {
        if (folder == null || !folder.exists() || !folder.isDirectory()) {
            return;
        }

        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (!file.isFile()) {
                continue;
            }

            if (file.getName().contains(".backup-v")) {
                deleteRecursively(plugin, file, result);
            }
        }
    }

    /**
     * Age-free counterpart of the unlisted scan; unrecognized names count as failures so a manual
     * run reports what it left behind.
     */
    private static void cleanUnlistedBackupCategoriesNow(MailboxGUIPlugin plugin, File backupRoot, CleanupResult result) {
        if (backupRoot == null || !backupRoot.exists() || !backupRoot.isDirectory()) {
            return;
        }

        File[] files = backupRoot.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (BACKUP_CATEGORIES.contains(file.getName())) {
                continue;
            }

            if (".completed".equals(file.getName())) {
                result.incrementPreservedMarkers();
                continue;
            }

            if (PRESERVED_BACKUP_ROOT_FILES.contains(file.getName())) {
                result.incrementPreservedMarkers();
                continue;
            }

            if (!isRecognizedGeneratedBackupName(file.getName())) {
                result.incrementFailures();
                plugin.getLogger().warning(
                        "Skipping unrecognized backup path during manual cleanup: "
                                + file.getPath());
                continue;
            }

            deleteRecursively(plugin, file, result);
        }
    }

    /**
     * Removes a backup root only when it has no entries at all; an unreadable listing (null)
     * leaves it alone.
     */
    private static void deleteIfEmpty(MailboxGUIPlugin plugin, File folder, CleanupResult result) {
        if (folder == null || !folder.exists() || !folder.isDirectory()) {
            return;
        }

        File[] files = folder.listFiles();
        if (files == null || files.length > 0) {
            return;
        }

        deleteRecursively(plugin, folder, result);
    }

    /**
     * File.lastModified returns 0 when the file is missing or its time can't be read, so such
     * entries count as not old and survive retention cleanup.
     */
    private static boolean isOlderThan(File file, Instant cutoff) {
        if (file.lastModified() <= 0L) {
            return false;
        }

        return Instant.ofEpochMilli(file.lastModified()).isBefore(cutoff);
    }

    /**
     * Log-only deletion used by the retention pass: refuses unsafe targets, then deletes the
     * walked tree bottom-up, keeping preserved entries and any directory still holding them. An
     * IOException stops the walk and is logged; entries already removed stay removed.
     */
    private static void deleteRecursively(MailboxGUIPlugin plugin, File file) {
        if (file == null || !file.exists()) {
            return;
        }

        if (!isSafeGeneratedBackupPath(plugin, file, null)) {
            return;
        }

        try (Stream<Path> stream = Files.walk(file.toPath())) {
            // Reverse lexicographic order puts children before parents, e.g. backups/x/a.yml sorts
            // after backups/x and so is deleted first, letting the emptied directory go next.
            List<Path> paths = stream
                    .sorted(Comparator.reverseOrder())
                    .toList();

            for (Path path : paths) {
                if (preservePath(plugin, path, null)) {
                    continue;
                }

                // Directories still holding preserved entries are kept
                if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                    try (Stream<Path> children = Files.list(path)) {
                        if (children.findAny().isPresent()) {
                            continue;
                        }
                    }
                }

                Files.deleteIfExists(path);
            }

            // Logged once the walk finishes, even if preserved entries were left behind.
            plugin.getLogger().info("Deleted old MailboxGUI backup: " + file.getPath());
        } catch (IOException exception) {
            plugin.getLogger().warning("Failed to delete old MailboxGUI backup: " + file.getPath());
            plugin.getLogger().warning("Reason: " + exception.getMessage());
        }
    }

    /**
     * Counting twin of the method above; it differs only in passing result to the checks and
     * tallying each actual deletion and each IOException.
     */
    private static void deleteRecursively(MailboxGUIPlugin plugin, File file, CleanupResult result) {
        if (file == null || !file.exists()) {
            return;
        }

        if (!isSafeGeneratedBackupPath(plugin, file, result)) {
            return;
        }

        try (Stream<Path> stream = Files.walk(file.toPath())) {
            List<Path> paths = stream
                    .sorted(Comparator.reverseOrder())
                    .toList();

            for (Path path : paths) {
                if (preservePath(plugin, path, result)) {
                    continue;
                }

                // Directories still holding preserved entries are kept
                if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                    try (Stream<Path> children = Files.list(path)) {
                        if (children.findAny().isPresent()) {
                            continue;
                        }
                    }
                }

                File pathFile = path.toFile();
                // Captured before the delete, since once the path is gone isDirectory returns
                // false and a folder would be counted as a file.
                boolean directory = pathFile.isDirectory();

                // deleteIfExists returns false when the entry was already gone, in which case
                // nothing is counted.
                if (Files.deleteIfExists(path)) {
                    if (directory) {
                        result.incrementFoldersDeleted();
                    } else {
                        result.incrementFilesDeleted();
                    }
                }
            }

            plugin.getLogger().info("Deleted MailboxGUI backup: " + file.getPath());
        } catch (IOException exception) {
            result.incrementFailures();
            plugin.getLogger().warning("Failed to delete MailboxGUI backup: " + file.getPath());
            plugin.getLogger().warning("Reason: " + exception.getMessage());
        }
    }

    /**
     * Heuristic for names at a backup root: e.g. pre-7.0.0, config-sync or a name starting with
     * eight digits, a dash and six digits passes, while playerdata fails.
     */
    private static boolean isRecognizedGeneratedBackupName(String name) {
        if (name == null || name.isBlank()) {
            return false;
        }

        String lower = name.toLowerCase();

        return lower.contains("backup")
                || lower.contains(".backup-v")
                || lower.startsWith("pre-")
                || lower.contains("sync")
                || lower.matches("\\d{8}-\\d{6}.*");
    }

    /**
     * Gatekeeper for every deletion: the target must be a non-symlinked strict descendant of the
     * real data folder, not preserved, and not overlapping any protected live path; any
     * IOException while resolving counts as unsafe.
     */
    private static boolean isSafeGeneratedBackupPath(MailboxGUIPlugin plugin, File file, CleanupResult result) {
        try {
            Path dataRoot = plugin.getDataFolder().toPath().toRealPath();
            Path candidate = file.toPath();
            // The symlink check uses the unresolved data folder path, so a symlink anywhere from
            // the data folder down to the candidate, or a candidate outside it, rejects the path.
            if (hasSymlinkAncestor(plugin.getDataFolder().toPath(), candidate)) {
                markUnsafe(plugin, file, result, "path is a symbolic link");
                return false;
            }

            // NOFOLLOW_LINKS leaves the last element unresolved; a path that no longer exists
            // throws here and is reported through the catch.
            Path realCandidate = candidate.toRealPath(LinkOption.NOFOLLOW_LINKS);
            // Requiring a strict descendant of the real data folder stops a call on the data
            // folder itself from wiping everything.
            if (!realCandidate.startsWith(dataRoot) || realCandidate.equals(dataRoot)) {
                markUnsafe(plugin, file, result, "path is outside or equal to the plugin data folder");
                return false;
            }

            if (preservePath(plugin, candidate, result)) {
                return false;
            }

            // Three overlaps block deletion: the candidate is a protected path, contains one
            // (deleting data would take data/playerdata), or lies inside one.
            for (Path protectedPath : protectedActivePaths(plugin)) {
                if (realCandidate.equals(protectedPath)) {
                    markUnsafe(plugin, file, result, "path overlaps active MailboxGUI data");
                    return false;
                }

                if (protectedPath.startsWith(realCandidate)) {
                    markUnsafe(plugin, file, result, "path contains active MailboxGUI data");
                    return false;
                }

                if (realCandidate.startsWith(protectedPath)) {
                    markUnsafe(plugin, file, result, "path overlaps active MailboxGUI data");
                    return false;
                }
            }

            return true;
        } catch (IOException exception) {
            markUnsafe(plugin, file, result, "path could not be normalized: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Builds real paths of live configuration and storage that no cleanup may touch, adding the
     * configured YAML folders and SQLite file when storage settings exist.
     */
    private static List<Path> protectedActivePaths(MailboxGUIPlugin plugin) throws IOException {
        File dataFolder = plugin.getDataFolder();
        java.util.List<File> files = new java.util.ArrayList<>();
        files.add(new File(dataFolder, "config.yml"));
        files.add(new File(dataFolder, "sounds.yml"));
        files.add(new File(dataFolder, "network/config.yml"));
        files.add(new File(dataFolder, "data/gui-resource-pack-preferences.yml"));
        files.add(new File(dataFolder, "data/playerdata"));
        files.add(new File(dataFolder, "data/postofficedata"));
        files.add(new File(dataFolder, "data/admin-inbox.yml"));
        files.add(new File(dataFolder, "data/delayed-mail.yml"));
        files.add(new File(dataFolder, "data/itemtemplates.yml"));
        files.add(new File(dataFolder, "data/network-player-index.yml"));
        // When storage settings are null, only the fixed default paths are protected.
        if (plugin.getStorageSettings() != null) {
            files.add(plugin.getStorageSettings().getYamlPlayerDataFolder());
            files.add(plugin.getStorageSettings().getYamlPostOfficeDataFolder());
            java.io.File sqliteFile = plugin.getStorageSettings().getSqliteFile();
            if (sqliteFile != null) {
                files.add(sqliteFile);
                // SQLite keeps write-ahead-log and shared-memory companions beside the database as
                // name-wal and name-shm, so these are protected too.
                files.add(new File(sqliteFile.getPath() + "-wal"));
                files.add(new File(sqliteFile.getPath() + "-shm"));
            }
        }
        java.util.List<Path> paths = new java.util.ArrayList<>();
        for (File protectedFile : files) {
            // Only existing entries are resolved, because toRealPath throws on a missing path; a
            // missing entry cannot overlap anything on disk.
            if (protectedFile != null && protectedFile.exists()) {
                paths.add(protectedFile.toPath().toRealPath(LinkOption.NOFOLLOW_LINKS));
            }
        }
        return paths;
    }

    /**
     * Handles two backup kinds outside the category folders; a null cutoff deletes matches
     * regardless of age, and a null result selects the log-only deleteRecursively overload.
     */
    private static void cleanupAdditionalBackups(MailboxGUIPlugin plugin, Instant cutoff,
                                                  CleanupResult result) {
        java.util.List<String> sources = java.util.List.of(
                "network/backups",
                "data");
        for (String source : sources) {
            File folder = new File(plugin.getDataFolder(), source);
            // listFiles returns null when the folder is missing or not a directory, so absent
            // sources are skipped.
            File[] files = folder.listFiles();
            if (files == null) {
                continue;
            }
            for (File file : files) {
                String name = file.getName();
                // Only direct children with exact names match: in network/backups e.g.
                // config-before-premium-upgrade-12.yml; in data, the preferences file with a
                // .network-import- suffix of 36 hex-or-dash characters, the length of a textual
                // UUID, then .bak.
                boolean generated = source.equals("network/backups")
                        ? name.matches("config-before-premium-upgrade-[0-9]+\\.yml")
                        : name.matches(
                                "gui-resource-pack-preferences\\.yml\\.network-import-"
                                        + "[0-9a-fA-F-]{36}\\.bak");
                if (generated && (cutoff == null || isOlderThan(file, cutoff))) {
                    if (result == null) {
                        deleteRecursively(plugin, file);
                    } else {
                        deleteRecursively(plugin, file, result);
                    }
                }
            }
        }
    }

    /**
     * Returns true when candidate lies outside root or when it or any ancestor up to and including
     * root is a symbolic link; both are made absolute and normalized first so ".." segments can't
     * slip past the prefix check.
     */
    private static boolean hasSymlinkAncestor(Path root, Path candidate) {
        root = root.toAbsolutePath().normalize();
        candidate = candidate.toAbsolutePath().normalize();
        if (!candidate.startsWith(root)) {
            return true;
        }
        for (Path path = candidate; path != null && path.startsWith(root); path = path.getParent()) {
            if (java.nio.file.Files.isSymbolicLink(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides whether a path must survive cleanup and, given a result, counts each hit. It runs
     * once per target in isSafeGeneratedBackupPath and again for each walked entry, so a preserved
     * target stops there, while preserved descendants spare themselves and, through the non-empty
     * check, their parent folders.
     */
    private static boolean preservePath(MailboxGUIPlugin plugin, Path path, CleanupResult result) {
        Path root = plugin.getDataFolder().toPath().toAbsolutePath().normalize();
        Path candidate = path.toAbsolutePath().normalize();
        boolean preserve = hasSymlinkAncestor(root, candidate)
                || PRESERVED_BACKUP_ROOT_FILES.contains(path.getFileName().toString());
        if (candidate.startsWith(root)) {
            // Every segment below the data folder is checked, so a temporary or incomplete folder
            // protects everything inside it; e.g. data/backups/yaml-sync/upload.tmp/a.yml is kept
            // because of upload.tmp.
            for (Path part : root.relativize(candidate)) {
                String name = part.toString().toLowerCase(java.util.Locale.ROOT);
                if (name.contains("incomplete")
                        || name.endsWith(".tmp")
                        || name.endsWith(".temp")
                        || name.equals("tmp")
                        || name.equals("temp")) {
                    preserve = true;
                }
            }
        }
        // Backups still referenced by a pending installation-upgrade or scheduled network-upgrade
        // journal at the data folder root are kept while that journal exists.
        preserve |= referencedBackup(
                root,
                candidate,
                ".installation-upgrade-pending.properties",
                "backup",
                "backups/installation-upgrades",
                true);
        preserve |= referencedBackup(
                root,
                candidate,
                ".scheduled-network-upgrade.yml",
                "definition-backup",
                "backups/network-activation",
                false);
        if (preserve && result != null) {
            result.incrementPreservedMarkers();
        }
        return preserve;
    }

    /**
     * Returns true if candidate, inside category, is or contains the backup the journal names
     * under key. Doubt preserves: a symlinked, unreadable or malformed journal, or a reference
     * that is not a regular file inside the category, protects the whole category. Candidates
     * outside the category, or with no journal, return false.
     */
    private static boolean referencedBackup(Path root, Path candidate, String journal, String key,
                                            String category, boolean properties) {
        // Category resolves against the data folder itself, so backups/installation-upgrades means
        // the legacy backups root, not data/backups.
        Path categoryPath = root.resolve(category);
        if (!candidate.startsWith(categoryPath)) {
            return false;
        }

        Path state = root.resolve(journal);
        if (!Files.exists(state, LinkOption.NOFOLLOW_LINKS)) {
            return false;
        }

        try {
            // A journal reached through a symlink is not read; the whole category is kept.
            if (hasSymlinkAncestor(root, state)) {
                return true;
            }
            String reference;
            if (properties) {
                java.util.Properties values = new java.util.Properties();
                try (java.io.InputStream input = Files.newInputStream(state)) {
                    values.load(input);
                }
                reference = values.getProperty(key);
                // For the properties journal a missing or blank key preserves everything in the
                // category.
                if (reference == null || reference.isBlank()) {
                    return true;
                }
            } else {
                org.bukkit.configuration.file.YamlConfiguration values =
                        new org.bukkit.configuration.file.YamlConfiguration();
                values.load(state.toFile());
                // The YAML journal needs both stage keys as strings or it is treated as malformed
                // and everything is kept; with them present, a blank reference ties up no backup,
                // so nothing is preserved through this journal.
                if (!values.isString("network-stage") || !values.isString("installation-stage")) {
                    return true;
                }
                reference = values.getString(key, "");
                if (reference.isBlank()) {
                    return false;
                }
            }

            // The reference is relative to the data folder; e.g.
            // backups/installation-upgrades/run1/a.zip protects that file, run1 and the category
            // folder, but not sibling entries.
            Path saved = root.resolve(reference).normalize();
            if (!saved.startsWith(categoryPath) || !Files.isRegularFile(saved)
                    || hasSymlinkAncestor(root, saved)) {
                return true;
            }
            return candidate.equals(saved) || saved.startsWith(candidate);
        } catch (Exception exception) {
            return true;
        }
    }

    /**
     * Logs why a path was refused and, in manual mode, counts it as a failure so the caller can
     * report it.
     */
    private static void markUnsafe(MailboxGUIPlugin plugin, File file, CleanupResult result, String reason) {
        if (result != null) {
            result.incrementFailures();
        }

        plugin.getLogger().warning(
                "Skipped unsafe MailboxGUI backup cleanup path: " + file.getPath() + " (" + reason + ")"
        );
    }

    /**
     * Counters filled only by the cleanGeneratedBackupsNow path; the increment methods are
     * private, so only the enclosing class changes them.
     */
    public static final class CleanupResult {
        private int filesDeleted;
        private int foldersDeleted;
        /**
         * Counts every preserved hit, not just marker files: temporary entries, symlinked paths
         * and journal-referenced backups too.
         */
        private int preservedMarkers;
        private int failures;

        private void incrementFilesDeleted() {
            filesDeleted++;
        }

        private void incrementFoldersDeleted() {
            foldersDeleted++;
        }

        private void incrementPreservedMarkers() {
            preservedMarkers++;
        }

        private void incrementFailures() {
            failures++;
        }

        public int getFilesDeleted() {
            return filesDeleted;
        }

        public int getFoldersDeleted() {
            return foldersDeleted;
        }

        public int getPreservedMarkers() {
            return preservedMarkers;
        }

        public int getFailures() {
            return failures;
        }

        /**
         * Ignores failures and preserved entries; true once any file or folder was removed.
         */
        public boolean hasDeletedAnything() {
            return filesDeleted > 0 || foldersDeleted > 0;
        }
    }
}
