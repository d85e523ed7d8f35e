package com.telvetor.mailboxgui.storage;

import com.telvetor.mailboxgui.MailboxGUIPlugin;

import java.io.File;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Snapshot of the storage section of config.yml; values are only replaced by reload(), so a
 * changed config is not seen until the plugin reloads its config and then these settings.
 */
public class StorageSettings {

    private final MailboxGUIPlugin plugin;
    /** Set only for reload validation, which must not read the live config. */
    private final YamlConfiguration stagedConfig;

    private StorageType storageType;
    private File sqliteFile;
    private File yamlPlayerDataFolder;
    private File yamlPostOfficeDataFolder;

    private String mysqlHost;
    private int mysqlPort;
    private String mysqlDatabase;
    private String mysqlUsername;
    private String mysqlPassword;
    private boolean mysqlUseSsl;

    public StorageSettings(MailboxGUIPlugin plugin) {
        this(plugin, null);
    }

    /**
     * Reads a staged copy of config.yml instead of the live config, so a reload can be checked
     * before anything is applied.
     */
    public StorageSettings(MailboxGUIPlugin plugin, YamlConfiguration stagedConfig) {
        this.plugin = plugin;
        this.stagedConfig = stagedConfig;
        // Runs in the constructor, so no getter returns null once the object exists.
        reload();
    }

    public void reload() {
        // The staged copy always wins when present, so validating a reload never reads the live
        // config.
        ConfigurationSection config = stagedConfig != null ? stagedConfig : plugin.getConfig();

        // Blank or unknown types become SQLITE.
        storageType = StorageType.fromConfig(config.getString("storage.type", "SQLITE"));
        // Paths are relative to the plugin folder; a blank path falls back to the default.
        sqliteFile = dataFile(config.getString("storage.sqlite.file", "data/data.db"), "data/data.db");
        // YAML storage folders follow the same rule: relative to the plugin folder, with a blank
        // value replaced by the default.
        yamlPlayerDataFolder = dataFile(config.getString("storage.yaml.player-data-folder", "data/playerdata"),
                "data/playerdata");
        yamlPostOfficeDataFolder = dataFile(config.getString("storage.yaml.post-office-data-folder", "data/postofficedata"),
                "data/postofficedata");

        // Host, database and username are trimmed, and a blank value falls back to its default.
        mysqlHost = normalizeText(config.getString("storage.mysql.host", "127.0.0.1"), "127.0.0.1");
        // A configured 0 or a negative port becomes 3306.
        mysqlPort = positiveInt(config.getInt("storage.mysql.port", 3306), 3306);
        mysqlDatabase = normalizeText(config.getString("storage.mysql.database", "mailboxgui"), "mailboxgui");
        mysqlUsername = normalizeText(config.getString("storage.mysql.username", "root"), "root");
        // Not normalized: a password may contain spaces, and an empty one is valid.
        mysqlPassword = config.getString("storage.mysql.password", "");
        mysqlUseSsl = config.getBoolean("storage.mysql.use-ssl", false);
    }

    private File dataFile(String path, String fallback) {
        // The trimmed path is resolved against the plugin data folder, e.g. " data/x.db " gives
        // <dataFolder>/data/x.db.
        return new File(plugin.getDataFolder(), normalizeText(path, fallback));
    }

    /**
     * Keeps only strictly positive values; 0 and negatives return the fallback.
     */
    private int positiveInt(int value, int fallback) {
        if (value > 0) {
            return value;
        }
        return fallback;
    }

    /**
     * Null or whitespace-only input returns the fallback; otherwise the value is trimmed.
     */
    private String normalizeText(String value, String fallback) {
        if (value != null && !value.isBlank()) {
            // Surrounding spaces are removed, so "  root " is read as "root".
            return value.trim();
        }
        return fallback;
    }

    public StorageType getStorageType() {
        return storageType;
    }

    public File getSqliteFile() {
        return sqliteFile;
    }

    public File getYamlPlayerDataFolder() {
        return yamlPlayerDataFolder;
    }

    public File getYamlPostOfficeDataFolder() {
        return yamlPostOfficeDataFolder;
    }

    public String getMysqlHost() {
        return mysqlHost;
    }

    public int getMysqlPort() {
        return mysqlPort;
    }

    public String getMysqlDatabase() {
        return mysqlDatabase;
    }

    public String getMysqlUsername() {
        return mysqlUsername;
    }

    public String getMysqlPassword() {
        return mysqlPassword;
    }

    public boolean isMysqlUseSsl() {
        return mysqlUseSsl;
    }
}
