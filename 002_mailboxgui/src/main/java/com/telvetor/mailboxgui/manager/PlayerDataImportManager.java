/*
 * Resolves mail recipient names to mailbox records, and creates records for players that have none
 * yet. A lookup tries an existing record by name first, then the network player index when network
 * mode is on, and then a scan of the main world's playerdata folder. The folder scan is skipped
 * when network mode forbids local fallback. The scan turns each UUID-named .dat file into the name
 * the server reports for that offline player, and PlayerIdentityManager filters out Citizens NPCs
 * at every source. The same sources feed name suggestions and the admin bulk import, and every
 * record found or created here is saved through the plugin's mail data manager.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.edition.NetworkPlayerRecord;
import com.telvetor.mailboxgui.model.MailboxData;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class PlayerDataImportManager {

    private final MailboxGUIPlugin plugin;
    private final MailboxManager mailboxManager;

    public PlayerDataImportManager(MailboxGUIPlugin plugin, MailboxManager mailboxManager) {
        this.plugin = plugin;
        this.mailboxManager = mailboxManager;
    }

    /**
     * Returns null for blank input, for an NPC owner, when local fallback is disabled in network
     * mode, or when no source knows the name. Any record returned has been saved. If a playerdata
     * match's UUID already has a record under an older name, that record is reused rather than
     * duplicated, and it takes the server's current name.
     */
    public MailboxData resolveOrImportPlayerByName(String rawName) {
        if (rawName == null || rawName.isBlank()) {
            return null;
        }

        String requestedName = rawName.trim();
        MailboxData existingData = mailboxManager.getMailboxDataByPlayerName(requestedName);
        if (existingData != null) {
            // An existing record owned by an NPC ends the lookup with null instead of falling
            // through to the network or the playerdata folder.
            return PlayerIdentityManager.isNpc(plugin, existingData.getOwnerUuid()) ? null : existingData;
        }

        MailboxData networkData = resolveOrImportFromNetworkIndex(requestedName);
        if (networkData != null) {
            return networkData;
        }

        // When the bridge is missing or disabled, isNetworkModeEnabled is false, so this never
        // blocks plain single-server setups.
        if (isNetworkModeEnabled()
                && plugin.getNetworkBridge() != null
                && !plugin.getNetworkBridge().isAllowLocalPlayerDataFallback()) {
            return null;
        }

        File playerDataFolder = getMainWorldPlayerDataFolder();
        if (playerDataFolder == null || !playerDataFolder.isDirectory()) {
            return null;
        }

        // Scans the whole folder on every call. An exact name match wins, otherwise a
        // case-insensitive one.
        ImportCandidate candidate = findPlayerDataCandidateByName(playerDataFolder, requestedName);
        if (candidate == null || PlayerIdentityManager.isNpc(plugin, candidate.uuid)) {
            return null;
        }

        // The name lookup missed, but this UUID may already own a record stored under a previous
        // name.
        MailboxData existingByUuid = mailboxManager.getMailboxData(candidate.uuid);
        if (existingByUuid != null) {
            existingByUuid.setLastKnownName(candidate.playerName);
            plugin.getMailDataManager().saveMailboxData(existingByUuid);
            return existingByUuid;
        }

        MailboxData importedData = mailboxManager.getOrCreateData(candidate.uuid, candidate.playerName);
        // A null from getOrCreateData is treated as a failed import, and nothing is saved or
        // logged.
        if (importedData == null) {
            return null;
        }
        plugin.getMailDataManager().saveMailboxData(importedData);
        plugin.getLogger().info("[MailboxGUI] Auto-imported server playerdata for mail recipient: "
                + candidate.playerName + " (" + candidate.uuid + ")");
        return importedData;
    }

    /**
     * Fills up to limit names: network index matches first, then local names that start with the
     * input, then local names that merely contain it. For example, with limit 3, if the network
     * returns 2 names, one local prefix match fills the list and the contains pass adds nothing.
     * Duplicates are detected case-insensitively across all sources.
     */
    public List<String> suggestPlayerNames(String rawName, int limit) {
        List<String> suggestions = new ArrayList<>();
        LinkedHashSet<String> seenNames = new LinkedHashSet<>();
        if (rawName == null || rawName.isBlank() || limit <= 0) {
            return suggestions;
        }

        addNetworkPlayerIndexSuggestions(suggestions, seenNames, rawName, limit);
        if (suggestions.size() >= limit) {
            return suggestions;
        }

        if (isNetworkModeEnabled()
                && plugin.getNetworkBridge() != null
                && !plugin.getNetworkBridge().isAllowLocalPlayerDataFallback()) {
            return suggestions;
        }

        File playerDataFolder = getMainWorldPlayerDataFolder();
        if (playerDataFolder == null || !playerDataFolder.isDirectory()) {
            return suggestions;
        }

        // Scanned once and shared by both passes below.
        Map<String, ImportCandidate> availablePlayers = scanPlayerDataByExactName(playerDataFolder);
        addMatchingPlayerDataSuggestions(suggestions, seenNames, availablePlayers, rawName, limit, true);
        // The contains pass would match every prefix name again, but seenNames already holds them,
        // so prefix matches keep their earlier position.
        addMatchingPlayerDataSuggestions(suggestions, seenNames, availablePlayers, rawName, limit, false);
        return suggestions;
    }

    /**
     * Walks the map in file-listing order and compares the trimmed, lower-cased input against each
     * lower-cased name. It stops as soon as the list reaches limit.
     */
    private void addMatchingPlayerDataSuggestions(List<String> suggestions,
                                                  LinkedHashSet<String> seenNames,
                                                  Map<String, ImportCandidate> availablePlayers,
                                                  String rawName,
                                                  int limit,
                                                  boolean startsWithOnly) {
        if (suggestions == null || seenNames == null || availablePlayers == null || rawName == null || rawName.isBlank()) {
            return;
        }

        String needle = rawName.trim().toLowerCase(Locale.ROOT);
        for (String playerName : availablePlayers.keySet()) {
            if (suggestions.size() >= limit) {
                return;
            }
            if (playerName == null || playerName.isBlank()) {
                continue;
            }
            String lowerName = playerName.toLowerCase(Locale.ROOT);
            boolean matches = startsWithOnly ? lowerName.startsWith(needle) : lowerName.contains(needle);
            // seenNames.add returns false for a lower-cased name that was already suggested by the
            // network or the earlier pass, so "Steve" and "steve" yield one entry.
            if (!matches || !seenNames.add(lowerName)) {
                continue;
            }
            suggestions.add(playerName);
        }
    }

    /**
     * Takes a comma- or space-separated name list and reports imported, already existing and skipped counts
     * to the admin. The folder is scanned once up front rather than per name.
     */
    public void importPlayersByNames(Player admin, String rawNames) {
        List<String> requestedNames = parseRequestedNames(rawNames);
        if (requestedNames.isEmpty()) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-import-playerdata-invalid-months"));
            return;
        }

        File playerDataFolder = getMainWorldPlayerDataFolder();
        // Local fallback is on unless network mode is active and the bridge disallows it.
        boolean allowLocalFallback = !isNetworkModeEnabled()
                || plugin.getNetworkBridge() == null
                || plugin.getNetworkBridge().isAllowLocalPlayerDataFallback();
        // A missing folder aborts only outside network mode. In network mode the index alone may
        // still resolve the names.
        if (!isNetworkModeEnabled() && (playerDataFolder == null || !playerDataFolder.isDirectory())) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-import-playerdata-folder-missing"));
            return;
        }

        // An empty map makes findLocalCandidate return null, so every name the network cannot
        // resolve lands in the skipped list.
        Map<String, ImportCandidate> availablePlayers = !allowLocalFallback || playerDataFolder == null || !playerDataFolder.isDirectory()
                ? new LinkedHashMap<>()
                : scanPlayerDataByExactName(playerDataFolder);
        int imported = 0;
        int existing = 0;
        List<String> missing = new ArrayList<>();

        // Each requested name lands in exactly one bucket: existing, imported, or skipped.
        for (String requestedName : requestedNames) {
            MailboxData existingData = mailboxManager.getMailboxDataByPlayerName(requestedName);
            if (existingData != null) {
                if (PlayerIdentityManager.isNpc(plugin, existingData.getOwnerUuid())) {
                    missing.add(requestedName);
                } else {
                    existing++;
                }
                continue;
            }

            // Counts as imported even when the network path only updated a record that already
            // existed for that UUID.
            MailboxData networkData = resolveOrImportFromNetworkIndex(requestedName);
            if (networkData != null) {
                imported++;
                continue;
            }

            ImportCandidate candidate = findLocalCandidate(availablePlayers, requestedName);
            if (candidate == null || PlayerIdentityManager.isNpc(plugin, candidate.uuid)) {
                missing.add(requestedName);
                continue;
            }

            // Unlike the single-name lookup, this branch leaves the existing record's stored name
            // untouched.
            if (mailboxManager.getMailboxData(candidate.uuid) != null) {
                existing++;
                continue;
            }

            MailboxData data = mailboxManager.getOrCreateData(candidate.uuid, candidate.playerName);
            if (data == null) {
                missing.add(requestedName);
                continue;
            }
            plugin.getMailDataManager().saveMailboxData(data);
            // A newly created local import is registered with the bridge's index whenever a bridge
            // object exists, whether or not network mode is enabled.
            if (plugin.getNetworkBridge() != null) {
                plugin.getNetworkBridge().indexPlayer(candidate.uuid, candidate.playerName, "", false);
            }
            imported++;
        }

        // %skipped% becomes "None" or a comma list. %source% lists the deduplicated requested
        // names.
        admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-import-playerdata-complete")
                .replace("%count%", String.valueOf(imported))
                .replace("%existing%", String.valueOf(existing))
                .replace("%skipped%", missing.isEmpty() ? "None" : String.join(", ", missing))
                .replace("%source%", String.join(", ", requestedNames)));
    }

    /**
     * Active only in network mode. Index records without a UUID, or belonging to an NPC, give
     * null. An existing record for the UUID takes the index's name and is saved. Otherwise a
     * record is created and saved, without the log line the local path writes.
     */
    private MailboxData resolveOrImportFromNetworkIndex(String requestedName) {
        if (!isNetworkModeEnabled() || plugin.getNetworkBridge() == null) {
            return null;
        }
        NetworkPlayerRecord record = plugin.getNetworkBridge().findByName(requestedName);
        if (record == null || record.uuid() == null || PlayerIdentityManager.isNpc(plugin, record.uuid())) {
            return null;
        }

        MailboxData existingByUuid = mailboxManager.getMailboxData(record.uuid());
        if (existingByUuid != null) {
            existingByUuid.setLastKnownName(record.playerName());
            plugin.getMailDataManager().saveMailboxData(existingByUuid);
            return existingByUuid;
        }

        MailboxData importedData = mailboxManager.getOrCreateData(record.uuid(), record.playerName());
        if (importedData == null) {
            return null;
        }
        plugin.getMailDataManager().saveMailboxData(importedData);
        return importedData;
    }

    private void addNetworkPlayerIndexSuggestions(List<String> suggestions,
                                                  LinkedHashSet<String> seenNames,
                                                  String rawName,
                                                  int limit) {
        if (!isNetworkModeEnabled() || plugin.getNetworkBridge() == null || suggestions == null || seenNames == null
                || suggestions.size() >= limit) {
            return;
        }
        // Asks the bridge only for the slots still free. Math.max keeps the request non-negative.
        List<String> networkSuggestions = plugin.getNetworkBridge().suggestPlayerNames(rawName, Math.max(0, limit - suggestions.size()));
        for (String suggestion : networkSuggestions) {
            if (suggestions.size() >= limit) {
                return;
            }
            if (suggestion == null || suggestion.isBlank()) {
                continue;
            }
            if (seenNames.add(suggestion.toLowerCase(Locale.ROOT))) {
                suggestions.add(suggestion);
            }
        }
    }

    /**
     * Tries a case-sensitive map lookup first, then a linear case-insensitive scan. When several
     * names differ only in case, the first in map order wins.
     */
    private ImportCandidate findLocalCandidate(Map<String, ImportCandidate> availablePlayers, String requestedName) {
        if (availablePlayers == null || availablePlayers.isEmpty() || requestedName == null || requestedName.isBlank()) {
            return null;
        }
        ImportCandidate exactMatch = availablePlayers.get(requestedName);
        if (exactMatch != null) {
            return exactMatch;
        }
        for (Map.Entry<String, ImportCandidate> entry : availablePlayers.entrySet()) {
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(requestedName)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Maps each non-NPC local playerdata UUID to its current name, or returns an immutable empty
     * map when the folder is absent. This does not consult the network fallback setting.
     */
    public Map<UUID, String> getLocalPlayerDataCandidates() {
        File folder = getMainWorldPlayerDataFolder();
        if (folder == null || !folder.isDirectory()) {
            return Map.of();
        }
        Map<UUID, String> candidates = new LinkedHashMap<>();
        for (ImportCandidate candidate : scanPlayerDataByExactName(folder).values()) {
            if (candidate != null && candidate.uuid != null && candidate.playerName != null && !candidate.playerName.isBlank()) {
                candidates.put(candidate.uuid, candidate.playerName);
            }
        }
        return candidates;
    }

    private boolean isNetworkModeEnabled() {
        return plugin.getNetworkBridge() != null && plugin.getNetworkBridge().isEnabled();
    }

    /**
     * Splits on runs of commas and whitespace, then deduplicates case-sensitively in input order.
     * For example, ",Alex alex, Alex" gives ["Alex", "alex"]. The empty leading piece is dropped
     * by the blank check.
     */
    private List<String> parseRequestedNames(String rawNames) {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        if (rawNames == null || rawNames.isBlank()) {
            return new ArrayList<>();
        }

        for (String part : rawNames.split("[,\\s]+")) {
            String trimmed = part == null ? "" : part.trim();
            if (!trimmed.isBlank()) {
                names.add(trimmed);
            }
        }
        return new ArrayList<>(names);
    }

    /**
     * Keys are the exact names the server reports. listFiles returns null if the folder cannot be
     * read, which gives an empty map.
     */
    private Map<String, ImportCandidate> scanPlayerDataByExactName(File playerDataFolder) {
        Map<String, ImportCandidate> playersByName = new LinkedHashMap<>();
        File[] files = playerDataFolder.listFiles((dir, name) -> name.endsWith(".dat"));
        if (files == null) {
            return playersByName;
        }

        for (File file : files) {
            if (file == null || !file.isFile()) {
                continue;
            }

            UUID uuid = parseUuidFromPlayerDataFile(file);
            if (uuid == null || PlayerIdentityManager.isNpc(plugin, uuid)) {
                continue;
            }

            // Files for UUIDs the server has no name for are skipped, because there is nothing to
            // match them by.
            OfflinePlayer offlinePlayer = plugin.getServer().getOfflinePlayer(uuid);
            String playerName = offlinePlayer == null ? null : offlinePlayer.getName();
            if (playerName == null || playerName.isBlank()) {
                continue;
            }
            // If two UUIDs report the same name, putIfAbsent keeps the first file listed.
            playersByName.putIfAbsent(playerName, new ImportCandidate(uuid, playerName));
        }

        return playersByName;
    }

    private ImportCandidate findPlayerDataCandidateByName(File playerDataFolder, String requestedName) {
        if (requestedName == null || requestedName.isBlank()) {
            return null;
        }
        Map<String, ImportCandidate> playersByName = scanPlayerDataByExactName(playerDataFolder);
        ImportCandidate exactMatch = playersByName.get(requestedName);
        if (exactMatch != null) {
            return exactMatch;
        }
        for (Map.Entry<String, ImportCandidate> entry : playersByName.entrySet()) {
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(requestedName)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Takes the first world in the server's list as the main world. The returned folder may not
     * exist, so callers check isDirectory.
     */
    private File getMainWorldPlayerDataFolder() {
        if (plugin.getServer().getWorlds().isEmpty()) {
            return null;
        }

        World mainWorld = plugin.getServer().getWorlds().get(0);
        if (mainWorld == null || mainWorld.getWorldFolder() == null) {
            return null;
        }

        return new File(mainWorld.getWorldFolder(), "playerdata");
    }

    private UUID parseUuidFromPlayerDataFile(File file) {
        String fileName = file.getName();
        if (!fileName.endsWith(".dat")) {
            return null;
        }

        // Everything before ".dat" must parse as a UUID. Any other .dat file gives null and is
        // skipped.
        String uuidText = fileName.substring(0, fileName.length() - ".dat".length());
        try {
            return UUID.fromString(uuidText);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Holds a playerdata UUID together with the name the server reported for it at scan time.
     */
    private static class ImportCandidate {
        private final UUID uuid;
        private final String playerName;

        private ImportCandidate(UUID uuid, String playerName) {
            this.uuid = uuid;
            this.playerName = playerName;
        }
    }
}
