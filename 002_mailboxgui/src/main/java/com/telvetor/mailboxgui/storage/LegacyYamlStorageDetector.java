/*
 * Stops unless legacy YAML data exists and config.yml lacks a readable storage.type key. Otherwise
 * it either writes a new config.yml from the bundled copy with the type switched to YAML, or adds
 * storage.type YAML to the existing file. Legacy data means any .yml file at any depth under
 * mailboxdata, or a regular file at postofficedata/mailboxes.yml. The new-file path always adds a
 * startup notice, while the update path adds one only when the update reports success.
 */
package com.telvetor.mailboxgui.storage;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.util.ConfigurationFileUpdates;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * When the {@code storage.type} key is missing but legacy YAML files already
 * exist, retain the YAML backend instead of silently opening a fresh SQLite
 * baseline.
 */
public final class LegacyYamlStorageDetector {
    private LegacyYamlStorageDetector() {
    }

    /**
     * Patches or pre-creates config.yml when legacy YAML data exists and
     * storage.type is missing.
     */
    public static void enforceYamlForLegacyDataBeforeSync(MailboxGUIPlugin plugin) {
        if (plugin == null) {
            return;
        }

        File dataFolder = plugin.getDataFolder();
        if (!hasLegacyYamlData(dataFolder)) {
            return;
        }

        File configFile = new File(dataFolder, "config.yml");
        // An unreadable or malformed config counts as lacking the key, so it goes down the update
        // path below.
        if (configFile.exists() && hasStorageType(configFile)) {
            return;
        }

        if (!dataFolder.exists() && !dataFolder.mkdirs()) {
            plugin.getLogger().severe("Could not create plugin data folder for legacy YAML storage detection.");
            return;
        }

        if (!configFile.exists()) {
            writeBundledConfigWithYamlStorage(plugin, configFile);
            // The notice is added even when the write inside the helper failed and was only
            // logged.
            plugin.addStartupNotice(
                "Legacy YAML mailbox data detected. New config.yml was created with YAML storage for this upgrade."
            );
            return;
        }

        // The update's boolean result decides whether the notice is shown.
        if (ConfigurationFileUpdates.update(plugin, config -> config.set("storage.type", StorageType.YAML.name()))) {
            plugin.addStartupNotice(
                "Legacy YAML mailbox data detected. Added storage.type YAML to keep this upgraded install on YAML storage."
            );
        }
    }

    private static boolean hasStorageType(File configFile) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(configFile);
            // Any value under the key counts, including one that is not YAML, so an explicit
            // choice is never overridden.
            return config.contains("storage.type");
        } catch (IOException | InvalidConfigurationException ignored) {
            return false;
        }
    }

    private static boolean hasLegacyYamlData(File dataFolder) {
        if (dataFolder == null || !dataFolder.exists() || !dataFolder.isDirectory()) {
            return false;
        }

        if (containsYamlFile(new File(dataFolder, "mailboxdata"))) {
            return true;
        }

        File legacyPostOfficeFile = new File(new File(dataFolder, "postofficedata"), "mailboxes.yml");
        // A directory with that name does not count as legacy data.
        return legacyPostOfficeFile.exists() && legacyPostOfficeFile.isFile();
    }

    private static boolean containsYamlFile(File folder) {
        if (folder == null || !folder.exists() || !folder.isDirectory()) {
            return false;
        }

        File[] files = folder.listFiles();
        // listFiles gives null on an I/O error; that case and an empty folder both count as having
        // no YAML.
        if (files == null || files.length == 0) {
            return false;
        }

        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(".yml")) {
                return true;
            }
            // Searches depth-first and returns on the first .yml found, so large trees are not
            // scanned in full.
            if (file.isDirectory() && containsYamlFile(file)) {
                return true;
            }
        }

        return false;
    }

    private static void writeBundledConfigWithYamlStorage(MailboxGUIPlugin plugin, File configFile) {
        try (InputStream inputStream = plugin.getResource("config.yml")) {
            if (inputStream == null) {
                // Without a readable bundled stream, it falls back to saving the resource and then
                // setting the key through the same update used for existing files.
                plugin.saveResource("config.yml", false);
                ConfigurationFileUpdates.update(plugin, config -> config.set("storage.type", StorageType.YAML.name()));
                return;
            }

            String bundledConfig = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
            // Changes only the first line that is exactly "  type: SQLITE"; (?m) makes ^ and $
            // match per line. If no such line exists, the bundled text is written unchanged.
            String yamlConfig = bundledConfig.replaceFirst("(?m)^  type: SQLITE$", "  type: YAML");
            Files.writeString(configFile.toPath(), yamlConfig, StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not write legacy YAML config.yml from bundled defaults.");
            plugin.getLogger().severe("Reason: " + e.getMessage());
        }
    }
}
