/*
 * Prepares the on-disk layout for the configured storage type and creates the active provider
 * through MailStorageProviderFactory. For YAML it creates the data folders and copies legacy
 * mailboxdata player files and postofficedata/mailboxes.yml into their new locations, never
 * overwriting an existing target and never deleting a legacy file. For other types it only posts
 * startup notices about legacy data found, and for SQLite it creates the database folder. Folder
 * and copy failures are logged instead of thrown, so startup continues.
 */
package com.telvetor.mailboxgui.storage;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.manager.PlayerIdentityManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

public class StorageBootstrapManager {
    private final MailboxGUIPlugin plugin;
    private final StorageSettings storageSettings;

    public StorageBootstrapManager(MailboxGUIPlugin plugin, StorageSettings storageSettings) {
        this.plugin = plugin;
        this.storageSettings = storageSettings;
    }

    public void initialize() {
        if (storageSettings.getStorageType() == StorageType.YAML) {
            createFolder(storageSettings.getYamlPlayerDataFolder(), "data/playerdata");
            createFolder(storageSettings.getYamlPostOfficeDataFolder(), "data/postofficedata");
            // Runs after the folders are created. The migration also creates its target folder if
            // that creation failed silently above.
            migrateLegacyYamlFolder(new File(plugin.getDataFolder(), "mailboxdata"), storageSettings.getYamlPlayerDataFolder(), "legacy mailboxdata", "data/playerdata");
            migrateLegacyPostOfficeFile();
            return;
        }

        // Legacy data is only reported for non-YAML storage; nothing is copied or imported into
        // the database.
        File legacyMailboxFolder = new File(plugin.getDataFolder(), "mailboxdata");
        if (legacyMailboxFolder.isDirectory()) {
            plugin.addStartupNotice("Legacy mailboxdata folder was found but storage.type is not YAML. It was left unchanged.");
        }
        File legacyPostOffice = new File(new File(plugin.getDataFolder(), "postofficedata"), "mailboxes.yml");
        if (legacyPostOffice.isFile()) {
            plugin.addStartupNotice("Legacy postofficedata/mailboxes.yml was found but storage.type is not YAML. It was left unchanged.");
        }

        // MySQL needs no local folders.
        if (storageSettings.getStorageType() == StorageType.MYSQL) {
            return;
        }

        if (storageSettings.getStorageType() == StorageType.SQLITE) {
            // A bare file name has no parent, in which case createFolder logs that the folder
            // could not be resolved.
            createFolder(storageSettings.getSqliteFile().getParentFile(), "SQLite data folder");
        }
    }

    public MailStorageProvider createActiveProvider() {
        return MailStorageProviderFactory.create(plugin, storageSettings, storageSettings.getStorageType());
    }

    /**
     * An existing path is left alone without checking that it is a directory.
     */
    private void createFolder(File folder, String label) {
        if (folder == null) {
            plugin.getLogger().severe("Could not resolve " + label + " folder.");
            return;
        }
        if (!folder.exists() && !folder.mkdirs()) {
            plugin.getLogger().severe("Could not create " + label + " folder: " + folder.getPath());
        }
    }

    /**
     * Copies rather than moves, so the legacy folder stays intact.
     */
    private void migrateLegacyYamlFolder(File legacyFolder, File targetFolder, String legacyLabel, String targetLabel) {
        if (legacyFolder == null || !legacyFolder.isDirectory()) {
            return;
        }
        if (targetFolder == null) {
            plugin.getLogger().severe("Could not resolve " + targetLabel + " folder for legacy data migration.");
            return;
        }
        if (!targetFolder.exists() && !targetFolder.mkdirs()) {
            plugin.getLogger().severe("Could not create " + targetLabel + " folder for legacy data migration: " + targetFolder.getPath());
            return;
        }

        // listFiles returns null when the folder cannot be read.
        File[] legacyFiles = legacyFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (legacyFiles == null || legacyFiles.length == 0) {
            return;
        }

        int copied = 0;
        for (File legacyFile : legacyFiles) {
            try {
                String fileName = legacyFile.getName();
                // Strips ".yml" and parses the rest as a UUID so that NPC files are skipped. A
                // name such as notes.yml fails to parse and is still copied.
                UUID uuid = UUID.fromString(fileName.substring(0, fileName.length() - ".yml".length()));
                if (PlayerIdentityManager.isNpc(plugin, uuid)) {
                    continue;
                }
            } catch (IllegalArgumentException ignored) {
            }

            File targetFile = new File(targetFolder, legacyFile.getName());
            // Skipping existing targets makes the migration repeatable; later runs copy only files
            // still missing.
            if (targetFile.exists()) {
                continue;
            }
            try {
                // COPY_ATTRIBUTES keeps timestamps. A failed copy is logged and the loop moves on
                // to the next file.
                Files.copy(legacyFile.toPath(), targetFile.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
                copied++;
            } catch (IOException exception) {
                plugin.getLogger().severe("Failed to copy " + legacyLabel + " file to " + targetLabel + ": " + legacyFile.getName());
                plugin.getLogger().severe("Reason: " + exception.getMessage());
            }
        }

        // The notice appears only when at least one file was copied.
        if (copied > 0) {
            plugin.addStartupNotice("Copied " + copied + " " + legacyLabel + " file(s) to " + targetLabel + ".");
        }
    }

    private void migrateLegacyPostOfficeFile() {
        File legacySource = new File(new File(plugin.getDataFolder(), "postofficedata"), "mailboxes.yml");
        File targetSource = new File(storageSettings.getYamlPostOfficeDataFolder(), "mailboxes.yml");
        // Copies only when a legacy file exists and no file is yet at the new location.
        if (!legacySource.exists() || targetSource.exists()) {
            return;
        }
        try {
            Files.copy(legacySource.toPath(), targetSource.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
            plugin.addStartupNotice("Copied legacy postofficedata/mailboxes.yml to data/postofficedata/mailboxes.yml.");
        } catch (IOException exception) {
            plugin.getLogger().severe("Failed to copy legacy postofficedata/mailboxes.yml to data/postofficedata/mailboxes.yml.");
            plugin.getLogger().severe("Reason: " + exception.getMessage());
        }
    }
}
