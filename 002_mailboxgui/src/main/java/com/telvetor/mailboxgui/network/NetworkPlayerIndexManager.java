/*
 * Keeps a network-wide player index as YAML, loaded and saved through the storage provider, with
 * one entry per player under players.<uuid> recording name, last server id and display name,
 * world, last-seen time, online flag and heartbeat. Every method reloads the whole index, and
 * indexPlayer reads, updates one entry and saves it back. A player counts as online only when the
 * stored flag is true and the heartbeat is newer than the presence-stale setting. On top of this
 * it offers lookups by UUID and by case-insensitive name, online and offline listings, and name
 * suggestions that rank prefix matches before substring matches.
 */
package com.telvetor.mailboxgui.network;

import com.telvetor.mailboxgui.MailboxGUIPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class NetworkPlayerIndexManager {

    private final MailboxGUIPlugin plugin;

    public NetworkPlayerIndexManager(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Only the network flag is checked; every public method returns early, empty or null when it
     * is false.
     */
    public boolean isEnabled() {
        return plugin.getNetworkSettings() != null && plugin.getNetworkSettings().isEnabled();
    }

    /**
     * Each player goes through indexPlayer separately, so n online players cause n load-and-save
     * cycles of the index.
     */
    public void indexOnlinePlayers() {
        if (!isEnabled()) {
            return;
        }
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            indexOnlinePlayer(player);
        }
    }

    public void indexOnlinePlayer(Player player) {
        if (player == null || !isEnabled()) {
            return;
        }
        indexPlayer(player.getUniqueId(), player.getName(), player.getWorld() == null ? "" : player.getWorld().getName(), true);
    }

    /**
     * Writes the same fields as the online case but with the flag false, which keeps the earlier
     * heartbeat instead of refreshing it.
     */
    public void indexOfflinePlayer(Player player) {
        if (player == null || !isEnabled()) {
            return;
        }
        indexPlayer(player.getUniqueId(), player.getName(), player.getWorld() == null ? "" : player.getWorld().getName(), false);
    }

    public void indexPlayer(UUID uuid, String playerName, String worldName, boolean online) {
        // Entries need a UUID key and a non-blank name; such calls are dropped without writing
        // anything.
        if (uuid == null || playerName == null || playerName.isBlank() || !isEnabled()) {
            return;
        }

        YamlConfiguration config = loadIndex();
        String path = "players." + uuid;
        long now = System.currentTimeMillis();
        NetworkSettings settings = plugin.getNetworkSettings();

        config.set(path + ".uuid", uuid.toString());
        config.set(path + ".last-known-name", playerName);
        // The server id and display name come from this server's settings, so the entry records
        // whichever server last indexed the player.
        config.set(path + ".last-seen-server-id", settings.getServerId());
        config.set(path + ".last-seen-server-display-name", settings.getServerDisplayName());
        config.set(path + ".last-seen-world", worldName == null ? "" : worldName);
        config.set(path + ".last-seen-at", now);
        config.set(path + ".online", online);
        // Online writes stamp the heartbeat with now; offline writes keep the stored heartbeat, or
        // use now when none exists yet, e.g. a first-ever offline record.
        config.set(path + ".heartbeat-at", online ? now : config.getLong(path + ".heartbeat-at", now));

        saveIndex(config);
    }

    public boolean isPlayerOnline(UUID uuid) {
        if (uuid == null || !isEnabled()) {
            return false;
        }
        YamlConfiguration config = loadIndex();
        String path = "players." + uuid;
        if (!config.contains(path)) {
            return false;
        }
        if (!config.getBoolean(path + ".online", false)) {
            return false;
        }
        long heartbeatAt = config.getLong(path + ".heartbeat-at", 0L);
        // Example: with a 90-second limit and a heartbeat 100 s old, 100000 > 90000, so the player
        // is reported offline even though the flag is true.
        int staleAfterSeconds = plugin.getNetworkSettings() == null ? 90 : plugin.getNetworkSettings().getPresenceStaleAfterSeconds();
        if (heartbeatAt <= 0L) {
            return false;
        }
        return System.currentTimeMillis() - heartbeatAt <= staleAfterSeconds * 1000L;
    }

    /**
     * The index is loaded once for the record fields, but isPlayerOnline loads it again for each
     * entry; result order follows the YAML key order.
     */
    public List<NetworkPlayerRecord> getOnlinePlayers() {
        List<NetworkPlayerRecord> records = new ArrayList<>();
        if (!isEnabled()) {
            return records;
        }
        YamlConfiguration config = loadIndex();
        ConfigurationSection players = config.getConfigurationSection("players");
        if (players == null) {
            return records;
        }
        for (String uuidText : players.getKeys(false)) {
            UUID uuid;
            try {
                uuid = UUID.fromString(uuidText);
            } catch (IllegalArgumentException ignored) {
                plugin.getLogger().warning("Skipping invalid network player index UUID: " + uuidText);
                continue;
            }
            if (!isPlayerOnline(uuid)) {
                continue;
            }
            String path = "players." + uuidText;
            records.add(new NetworkPlayerRecord(
                    uuid,
                    config.getString(path + ".last-known-name", ""),
                    config.getString(path + ".last-seen-server-id", ""),
                    config.getString(path + ".last-seen-server-display-name", ""),
                    config.getString(path + ".last-seen-world", ""),
                    config.getBoolean(path + ".online", false),
                    config.getLong(path + ".last-seen-at", 0L),
                    config.getLong(path + ".heartbeat-at", 0L)
            ));
        }
        return records;
    }

    /**
     * Entries with a true online flag but a stale heartbeat land here, and their records still
     * carry online = true; entries with blank names are left out.
     */
    public List<NetworkPlayerRecord> getOfflinePlayers() {
        List<NetworkPlayerRecord> records = new ArrayList<>();
        if (!isEnabled()) {
            return records;
        }
        YamlConfiguration config = loadIndex();
        ConfigurationSection players = config.getConfigurationSection("players");
        if (players == null) {
            return records;
        }
        for (String uuidText : players.getKeys(false)) {
            UUID uuid;
            try {
                uuid = UUID.fromString(uuidText);
            } catch (IllegalArgumentException ignored) {
                plugin.getLogger().warning("Skipping invalid network player index UUID: " + uuidText);
                continue;
            }
            if (isPlayerOnline(uuid)) {
                continue;
            }

            String path = "players." + uuidText;
            String playerName = config.getString(path + ".last-known-name", "");
            if (playerName == null || playerName.isBlank()) {
                continue;
            }
            records.add(new NetworkPlayerRecord(
                    uuid,
                    playerName,
                    config.getString(path + ".last-seen-server-id", ""),
                    config.getString(path + ".last-seen-server-display-name", ""),
                    config.getString(path + ".last-seen-world", ""),
                    config.getBoolean(path + ".online", false),
                    config.getLong(path + ".last-seen-at", 0L),
                    config.getLong(path + ".heartbeat-at", 0L)
            ));
        }
        return records;
    }

    /**
     * Returns the stored entry without a freshness check, so the online field is the raw flag, not
     * the result of isPlayerOnline.
     */
    public NetworkPlayerRecord findByUuid(UUID uuid) {
        if (uuid == null || !isEnabled()) {
            return null;
        }
        YamlConfiguration config = loadIndex();
        String path = "players." + uuid;
        if (!config.contains(path)) {
            return null;
        }
        return new NetworkPlayerRecord(
                uuid,
                config.getString(path + ".last-known-name", ""),
                config.getString(path + ".last-seen-server-id", ""),
                config.getString(path + ".last-seen-server-display-name", ""),
                config.getString(path + ".last-seen-world", ""),
                config.getBoolean(path + ".online", false),
                config.getLong(path + ".last-seen-at", 0L),
                config.getLong(path + ".heartbeat-at", 0L)
        );
    }

    /**
     * Matches the trimmed input exactly but ignoring case, and returns the first match in key
     * order; a matching entry with a malformed UUID key is logged and the search moves on.
     */
    public NetworkPlayerRecord findByName(String rawName) {
        if (rawName == null || rawName.isBlank() || !isEnabled()) {
            return null;
        }
        String requested = rawName.trim();
        YamlConfiguration config = loadIndex();
        ConfigurationSection players = config.getConfigurationSection("players");
        if (players == null) {
            return null;
        }
        for (String uuidText : players.getKeys(false)) {
            String path = "players." + uuidText;
            String storedName = config.getString(path + ".last-known-name", "");
            if (storedName == null || storedName.isBlank() || !storedName.equalsIgnoreCase(requested)) {
                continue;
            }
            try {
                return new NetworkPlayerRecord(
                        UUID.fromString(uuidText),
                        storedName,
                        config.getString(path + ".last-seen-server-id", ""),
                        config.getString(path + ".last-seen-server-display-name", ""),
                        config.getString(path + ".last-seen-world", ""),
                        config.getBoolean(path + ".online", false),
                        config.getLong(path + ".last-seen-at", 0L),
                        config.getLong(path + ".heartbeat-at", 0L)
                );
            } catch (IllegalArgumentException ignored) {
                plugin.getLogger().warning("Skipping invalid network player index UUID: " + uuidText);
            }
        }
        return null;
    }

    /**
     * Example: needle "ste", stored names Steve, Mystery, steve2, limit 2: the prefix pass adds
     * Steve and steve2, and the substring pass stops at once because the limit is reached.
     */
    public List<String> suggestPlayerNames(String rawName, int limit) {
        List<String> suggestions = new ArrayList<>();
        if (rawName == null || rawName.isBlank() || limit <= 0 || !isEnabled()) {
            return suggestions;
        }

        String needle = rawName.trim().toLowerCase(Locale.ROOT);
        YamlConfiguration config = loadIndex();
        ConfigurationSection players = config.getConfigurationSection("players");
        if (players == null) {
            return suggestions;
        }

        addSuggestions(config, players, suggestions, needle, limit, true);
        addSuggestions(config, players, suggestions, needle, limit, false);
        return suggestions;
    }

    private void addSuggestions(YamlConfiguration config, ConfigurationSection players, List<String> suggestions,
                                String needle, int limit, boolean startsWithOnly) {
        for (String uuidText : players.getKeys(false)) {
            // Checked before each key, so the list never grows past the limit.
            if (suggestions.size() >= limit) {
                return;
            }
            String storedName = config.getString("players." + uuidText + ".last-known-name", "");
            if (storedName == null || storedName.isBlank()) {
                continue;
            }
            String lowerName = storedName.toLowerCase(Locale.ROOT);
            boolean matches = startsWithOnly ? lowerName.startsWith(needle) : lowerName.contains(needle);
            if (!matches) {
                continue;
            }
            // The case-insensitive duplicate check also stops the substring pass from re-adding
            // names the prefix pass already took, since every prefix match also contains the
            // needle.
            boolean alreadyAdded = false;
            for (String suggestion : suggestions) {
                if (suggestion.equalsIgnoreCase(storedName)) {
                    alreadyAdded = true;
                    break;
                }
            }
            if (!alreadyAdded) {
                suggestions.add(storedName);
            }
        }
    }

    /**
     * With no storage provider, reads see an empty index and saveIndex drops writes, so the index
     * stays empty.
     */
    private YamlConfiguration loadIndex() {
        if (plugin.getStorageProvider() == null) {
            return new YamlConfiguration();
        }
        return plugin.getStorageProvider().loadNetworkPlayerIndexData();
    }

    private void saveIndex(YamlConfiguration config) {
        if (plugin.getStorageProvider() == null || config == null) {
            return;
        }
        plugin.getStorageProvider().saveNetworkPlayerIndexData(config);
    }

    /**
     * The online component is the stored flag, not checked against the heartbeat.
     */
    public record NetworkPlayerRecord(
            UUID uuid,
            String playerName,
            String lastSeenServerId,
            String lastSeenServerDisplayName,
            String lastSeenWorld,
            boolean online,
            long lastSeenAt,
            long heartbeatAt
    ) {}
}
