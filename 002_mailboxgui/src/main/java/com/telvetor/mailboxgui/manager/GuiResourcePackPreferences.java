package com.telvetor.mailboxgui.manager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Each player's choice of GUI custom icons (/mb settings resourcepack), kept in its own file so it
 * survives restarts whatever the mail storage is. Only ON and OFF are stored: AUTO is the default,
 * so choosing it removes the player's entry.
 */
public final class GuiResourcePackPreferences {
    /** ON and OFF force custom icons on or off; AUTO uses them once the client's pack has loaded. */
    public enum Mode {
        ON,
        OFF,
        AUTO
    }

    private final Path file;
    private final Consumer<String> warningSink;
    /**
     * Holds only ON and OFF, and a player with no entry is AUTO. Every access goes through a
     * synchronized method of this object.
     */
    private final Map<UUID, Mode> modes = new HashMap<>();

    public GuiResourcePackPreferences(Path file, Consumer<String> warningSink) {
        this.file = file;
        this.warningSink = warningSink;
    }

    /** Null for blank or unknown text, so a caller can keep its own value instead. */
    public static Mode parse(String value) {
        if (value == null || value.isBlank()) return null;
        try {
            return Mode.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    /** An unreadable file or entry is reported and skipped; those players fall back to AUTO. */
    public synchronized void reload() {
        // Cleared first, so a deleted file, a removed entry or an unreadable file drops players
        // back to AUTO instead of keeping old choices.
        modes.clear();
        if (!Files.exists(file)) return;
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file.toFile());
        } catch (IOException | InvalidConfigurationException failure) {
            warningSink.accept("Could not read " + file.getFileName() + "; GUI resource-pack preferences start as auto: "
                    + failure.getMessage());
            return;
        }
        ConfigurationSection players = yaml.getConfigurationSection("players");
        if (players == null) return;
        for (String key : players.getKeys(false)) {
            // Both the value and the key must parse. A bad UUID key or unknown mode skips only
            // that entry, and the rest still load.
            Mode mode = parse(players.getString(key));
            UUID playerId = parseUuid(key);
            if (mode == null || playerId == null) {
                warningSink.accept("Ignoring invalid GUI resource-pack preference '" + key + ": "
                        + players.getString(key) + "' in " + file.getFileName() + ".");
                continue;
            }
            modes.put(playerId, mode);
        }
    }

    public synchronized Mode get(UUID playerId) {
        return modes.getOrDefault(playerId, Mode.AUTO);
    }

    /**
     * The file is written through a temporary file and a move, so a crash never leaves it half
     * written. On failure the previous choice stays in effect and false is returned.
     */
    public synchronized boolean save(UUID playerId, Mode mode) {
        // previous is the displaced choice, or null when the player had none. For example, ON then
        // AUTO removes the entry with previous ON, and ON is put back if the write fails.
        Mode previous = mode == Mode.AUTO ? modes.remove(playerId) : modes.put(playerId, mode);
        try {
            write();
            return true;
        } catch (IOException failure) {
            // Undoes the in-memory change, so memory keeps matching the file that is still on
            // disk.
            if (previous == null) modes.remove(playerId);
            else modes.put(playerId, previous);
            warningSink.accept("Could not save GUI resource-pack preference to " + file.getFileName() + ": "
                    + failure.getMessage());
            return false;
        }
    }

    private static UUID parseUuid(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    private void write() throws IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        // The whole map is written each time, so one save rewrites every player's entry.
        modes.forEach((playerId, mode) -> yaml.set("players." + playerId, mode.name()));
        // The absolute path guarantees a parent directory to create, even for a bare file name.
        Files.createDirectories(file.toAbsolutePath().getParent());
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            Files.writeString(temp, yaml.saveToString(), StandardCharsets.UTF_8);
            try {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                // This fallback replaces the file but is not atomic.
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temporary file is already gone and this does nothing;
            // after a failure it removes the leftover.
            Files.deleteIfExists(temp);
        }
    }
}
