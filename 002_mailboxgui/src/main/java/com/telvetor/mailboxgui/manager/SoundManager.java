/*
 * Plays configured Bukkit sounds to a player, using a sounds.yml file in the plugin's data folder.
 * The constructor loads the file through reload, and play reads a global enabled switch plus
 * per-path sound, volume and pitch keys. A sound name is normalized to enum style, tried directly,
 * then tried through a short list of older names. A name that still does not resolve logs a
 * warning and plays nothing.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;

import java.io.File;
import java.util.Locale;

import org.bukkit.Sound;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class SoundManager {

    private final MailboxGUIPlugin plugin;
    private File soundsFile;
    private YamlConfiguration soundsConfig;

    public SoundManager(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        soundsFile = new File(plugin.getDataFolder(), "sounds.yml");
        // A missing or unreadable file yields an empty configuration rather than an exception, so
        // play then finds no sound name and does nothing.
        soundsConfig = YamlConfiguration.loadConfiguration(soundsFile);
    }

    public void play(Player player, String path) {
        if (player == null) {
            return;
        }
        if (soundsConfig == null) {
            reload();
        }
        // A missing enabled key counts as enabled.
        if (!soundsConfig.getBoolean("sounds.enabled", true)) {
            return;
        }

        String configuredName = soundsConfig.getString("sounds." + path + ".sound", "");
        float volume = (float) soundsConfig.getDouble("sounds." + path + ".volume", 1.0D);
        float pitch = (float) soundsConfig.getDouble("sounds." + path + ".pitch", 1.0D);
        // A missing or blank name returns quietly without a warning, unlike an unknown name.
        if (configuredName == null || configuredName.isBlank()) {
            return;
        }

        Sound sound = resolveSound(configuredName);
        if (sound == null) {
            plugin.getLogger().warning("Unknown sound configured at sounds.yml -> sounds." + path + ".sound: " + configuredName);
            return;
        }
        player.playSound(player.getLocation(), sound, volume, pitch);
    }

    private Sound resolveSound(String configuredName) {
        String normalized = normalizeSoundName(configuredName);
        if (normalized.isEmpty()) {
            return null;
        }

        Sound sound = findSoundByEnumName(normalized);
        if (sound != null) {
            return sound;
        }

        for (String alias : getFallbackSoundAliases(normalized)) {
            sound = findSoundByEnumName(alias);
            if (sound != null) {
                return sound;
            }
        }
        return null;
    }

    private String normalizeSoundName(String configuredName) {
        if (configuredName == null) {
            return "";
        }
        String normalized = configuredName.trim();
        // For example, "minecraft:ui.button.click" loses its prefix and becomes "UI_BUTTON_CLICK".
        if (normalized.startsWith("minecraft:")) {
            normalized = normalized.substring("minecraft:".length());
        }
        normalized = normalized.replace('.', '_').replace('-', '_').replace(':', '_').toUpperCase(Locale.ROOT);
        return normalized;
    }

    private Sound findSoundByEnumName(String name) {
        try {
            // valueOf throws for unknown names, and the null returned here lets resolveSound move
            // on to the aliases.
            return Sound.valueOf(name);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Aliases are tried in array order and the first match wins; names not listed get an empty
     * array, so resolveSound returns null.
     */
    private String[] getFallbackSoundAliases(String normalized) {
        return switch (normalized) {
            case "BLOCK_NOTE_BLOCK_PLING" -> new String[]{"NOTE_PLING"};
            case "BLOCK_NOTE_BLOCK_BASS" -> new String[]{"NOTE_BASS"};
            case "ENTITY_EXPERIENCE_ORB_PICKUP" -> new String[]{"ORB_PICKUP"};
            case "ENTITY_PLAYER_LEVELUP" -> new String[]{"LEVEL_UP"};
            case "ENTITY_ITEM_PICKUP" -> new String[]{"ITEM_PICKUP"};
            // CLICK is tried before BLOCK_NOTE_BLOCK_HAT.
            case "UI_BUTTON_CLICK" -> new String[]{"CLICK", "BLOCK_NOTE_BLOCK_HAT"};
            case "BLOCK_CHEST_OPEN" -> new String[]{"CHEST_OPEN"};
            case "BLOCK_CHEST_CLOSE" -> new String[]{"CHEST_CLOSE"};
            default -> new String[0];
        };
    }
}
