package com.telvetor.mailboxgui.util;

import com.telvetor.mailboxgui.MailboxGUIPlugin;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Applies a change straight to config.yml on disk, so it also holds after a restart. The live
 * config is left alone; callers reload it afterwards. It reads the file itself because it runs
 * before the default config has been saved or loaded.
 */
public final class ConfigurationFileUpdates {

    private ConfigurationFileUpdates() {
    }

    /**
     * Returns true only when the changed file was written. A config.yml that cannot be read or
     * parsed is left untouched and reported as a failure, so a broken file is never replaced by
     * one holding just the change.
     */
    public static boolean update(MailboxGUIPlugin plugin, Consumer<? super YamlConfiguration> change) {
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        YamlConfiguration config = new YamlConfiguration();
        try {
            if (configFile.isFile()) {
                config.load(configFile);
            }
            change.accept(config);
            config.save(configFile);
            return true;
        } catch (IOException | InvalidConfigurationException exception) {
            plugin.getLogger().severe("Could not update config.yml.");
            plugin.getLogger().severe("Reason: " + exception.getMessage());
            return false;
        }
    }
}
