/*
 * Keeps a YAML index of player presence under "players.<uuid>" and answers lookups from it,
 * loading the whole index from the plugin's storage provider on every call. indexPlayer and its
 * online/offline wrappers write a player's name, server id and display name, world, timestamps and
 * an online flag, then save the full index back. isPlayerOnline counts a player as online only
 * while the flag is set and the heartbeat is within the configured stale window; getOnlinePlayers
 * filters through it. findByUuid, findByName and suggestPlayerNames read stored entries without
 * checking presence. Every public method returns early, or returns empty, null or false, when
 * network settings are missing or disabled.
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
     * Null network settings count as disabled, so no public method below reaches settings or
     * storage unless this returns true.
     */
    public boolean isEnabled() {
        return plugin.getNetworkSettings() != null && plugin.getNetworkSettings().isEnabled();
    }

    /**
     * Each call refreshes heartbeat-at for every online player, which keeps their entries from
     * going stale in isPlayerOnline.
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

        // A player with no world is stored with an empty world name.
        indexPlayer(
                player.getUniqueId(),
                player.getName(),
                player.getWorld() == null ? "" : player.getWorld().getName(),
                true
        );
    }

    /**
     * Marks the player offline but still records the current server and world as the last place
     * they were seen.
     */
    public void indexOfflinePlayer(Player player) {
        if (player == null || !isEnabled()) {
            return;
        }

        indexPlayer(
                player.getUniqueId(),
                player.getName(),
                player.getWorld() == null ? "" : player.getWorld().getName(),
                false
        );
    }

    /**
     * Blank names are ignored. The whole index is loaded, this one entry is overwritten and the
     * whole index is saved again.
     */
    public void indexPlayer(UUID uuid, String playerName, String worldName, boolean online) {
        if (uuid == null || playerName == null || playerName.isBlank() || !isEnabled()) {
            return;
        }

        YamlConfiguration config = loadIndex();
        String path = "players." + uuid;
        long now = System.currentTimeMillis();
        NetworkSettings settings = plugin.getNetworkSettings();

        config.set(path + ".uuid", uuid.toString());
        config.set(path + ".last-known-name", playerName);
        config.set(path + ".last-seen-server-id", settings.getServerId());
        config.set(path + ".last-seen-server-display-name", settings.getServerDisplayName());
        config.set(path + ".last-seen-world", worldName == null ? "" : worldName);
        // last-seen-at is refreshed on every call, online or not; for a first-ever offline entry
        // there is no earlier heartbeat, so the default stores now.
        config.set(path + ".last-seen-at", now);
        config.set(path + ".online", online);
        // Going offline keeps the previous heartbeat instead of refreshing it
        config.set(path + ".heartbeat-at", online ? now : config.getLong(path + ".heartbeat-at", now));

        saveIndex(config);
    }

    public boolean isPlayerOnline(UUID uuid) {
        if (uuid == null || !isEnabled()) {
            return false;
        }

        YamlConfiguration config = loadIndex();
        String path = "players." + uuid;
        // No entry or a false online flag means offline, whatever the heartbeat says.
        if (!config.contains(path) || !config.getBoolean(path + ".online", false)) {
            return false;
        }

        long heartbeatAt = config.getLong(path + ".heartbeat-at", 0);
        int staleAfterSeconds = plugin.getNetworkSettings() == null
                ? 90
                : plugin.getNetworkSettings().getPresenceStaleAfterSeconds();
        // A missing or zero heartbeat is treated as offline.
        if (heartbeatAt <= 0) {
            return false;
        }

        // The boundary is inclusive and 1000L keeps the product in long arithmetic. Example: a 90
        // s window allows 90,000 ms, so a heartbeat 60,000 ms ago is online and one 100,000 ms ago
        // is not.
        return System.currentTimeMillis() - heartbeatAt <= staleAfterSeconds * 1000L;
    }

    /**
     * The list holds only entries that pass isPlayerOnline, which loads the index again for each
     * candidate.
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
                // Keys that are not UUIDs are logged and skipped rather than failing the whole
                // listing.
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
                    config.getLong(path + ".last-seen-at", 0),
                    config.getLong(path + ".heartbeat-at", 0)
            ));
        }

        return records;
    }

    /**
     * Returns null when there is no entry; absent fields come back as empty strings, 0 or false.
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
                config.getLong(path + ".last-seen-at", 0),
                config.getLong(path + ".heartbeat-at", 0)
        );
    }

    /**
     * Matching is trimmed and case-insensitive, returns the first match in key order and ignores
     * presence, so an offline player is still found.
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
                        config.getLong(path + ".last-seen-at", 0),
                        config.getLong(path + ".heartbeat-at", 0)
                );
            } catch (IllegalArgumentException ignored) {
                // A matching name under a non-UUID key is logged and the search moves on to later
                // entries.
                plugin.getLogger().warning("Skipping invalid network player index UUID: " + uuidText);
            }
        }

        return null;
    }

    public List<String> suggestPlayerNames(String rawName, int limit) {
        List<String> suggestions = new ArrayList<>();
        if (rawName == null || rawName.isBlank() || limit <= 0 || !isEnabled()) {
            return suggestions;
        }

        // The ROOT locale keeps lowercasing independent of the server's default locale.
        String needle = rawName.trim().toLowerCase(java.util.Locale.ROOT);
        YamlConfiguration config = loadIndex();
        ConfigurationSection players = config.getConfigurationSection("players");
        if (players == null) {
            return suggestions;
        }

        // Prefix matches first, then any remaining substring matches
        addSuggestions(config, players, suggestions, needle, limit, true);
        // Example: needle "al", names Alex then Sal, limit 2. The prefix pass adds Alex; the
        // substring pass skips Alex as already added and adds Sal.
        addSuggestions(config, players, suggestions, needle, limit, false);
        return suggestions;
    }

    private void addSuggestions(
            YamlConfiguration config,
            ConfigurationSection players,
            List<String> suggestions,
            String needle,
            int limit,
            boolean startsWithOnly
    ) {
        for (String uuidText : players.getKeys(false)) {
            // The limit is checked before each entry, so the list never grows past it, even across
            // both passes.
            if (suggestions.size() >= limit) {
                return;
            }

            String storedName = config.getString("players." + uuidText + ".last-known-name", "");
            if (storedName == null || storedName.isBlank()) {
                continue;
            }

            String lowerName = storedName.toLowerCase(java.util.Locale.ROOT);
            boolean matches = startsWithOnly ? lowerName.startsWith(needle) : lowerName.contains(needle);
            if (!matches) {
                continue;
            }

            // The duplicate check ignores case, so two UUIDs whose stored names differ only in
            // case yield one suggestion.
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
     * Without a storage provider an empty configuration is returned, so every read sees no
     * players.
     */
    private YamlConfiguration loadIndex() {
        if (plugin.getStorageProvider() == null) {
            return new YamlConfiguration();
        }

        return plugin.getStorageProvider().loadNetworkPlayerIndexData();
    }

    /**
     * Writes are dropped without notice when there is no storage provider.
     */
    private void saveIndex(YamlConfiguration config) {
        if (plugin.getStorageProvider() == null || config == null) {
            return;
        }

        plugin.getStorageProvider().saveNetworkPlayerIndexData(config);
    }

    /**
     * Snapshot of one stored entry; lastSeenAt and heartbeatAt hold System.currentTimeMillis
     * values, or 0 when absent.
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
    ) {
    }
}
