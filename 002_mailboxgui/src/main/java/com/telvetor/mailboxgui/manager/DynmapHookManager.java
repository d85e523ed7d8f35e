/*
 * Keeps Dynmap map markers in step with the plugin's player mailboxes, public access mailboxes and
 * public access NPCs. enable registers this object with Dynmap once the dynmap plugin is present,
 * and Dynmap then calls apiEnabled and apiDisabled to hand over or withdraw its marker API.
 * refreshMarkers is the one rebuild path: it fetches or creates the configured marker set, deletes
 * this class's own markers by id prefix, and adds a fresh marker for each mailbox or NPC whose
 * world is loaded. Each marker gets a plain-text label and an HTML description, both filled from
 * configurable templates with placeholder values. The marker API fields are shared state, and they
 * are null until apiEnabled runs and again after apiDisabled or shutdown.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.api.text.MailTextFormatting;
import com.telvetor.mailboxgui.hook.DynmapHook;
import com.telvetor.mailboxgui.model.MailboxData;
import com.telvetor.mailboxgui.model.PostOfficeMailbox;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.dynmap.DynmapCommonAPI;
import org.dynmap.DynmapCommonAPIListener;
import org.dynmap.markers.Marker;
import org.dynmap.markers.MarkerAPI;
import org.dynmap.markers.MarkerIcon;
import org.dynmap.markers.MarkerSet;

/**
 * Dynmap integration manager responsible for registering listener and managing marker lifecycle.
 */
public class DynmapHookManager extends DynmapCommonAPIListener implements DynmapHook {

    /**
     * Every marker this class creates has an id starting with one of these prefixes, so
     * clearMarkers can delete only its own markers and leave others in a shared set. The NPC
     * prefix itself begins with the post office prefix, so a prefix check for post office ids also
     * matches NPC ids.
     */
    private static final String PLAYER_MARKER_PREFIX = "mailboxgui_player_";
    private static final String POST_OFFICE_MARKER_PREFIX = "mailboxgui_postoffice_";
    private static final String POST_OFFICE_NPC_MARKER_PREFIX = "mailboxgui_postoffice_npc_";
    /**
     * An existing set with exactly this label counts as legacy in hasLegacyPublicAccessMarkers.
     */
    private static final String LEGACY_MARKER_SET_LABEL = "Mailboxes/PO Boxes/NPC";

    private final MailboxGUIPlugin plugin;

    /**
     * These three are set from apiEnabled and refreshMarkers and are nulled by apiDisabled and
     * shutdown; markerSet is the set that clearMarkers and createMarker act on.
     */
    private DynmapCommonAPI dynmapApi;
    private MarkerAPI markerApi;
    private MarkerSet markerSet;
    /**
     * Guards against registering the listener with Dynmap twice when enable is reached again
     * through reload.
     */
    private boolean registered;
    /**
     * Assigned only inside enable, after the config check passes, so it stays false if the hook
     * was disabled when enable ran.
     */
    private boolean dynmapPluginAvailable;

    public DynmapHookManager(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void enable() {
        // A disabled hook never registers, so Dynmap never calls apiEnabled and no markers are
        // drawn.
        if (!plugin.getConfig().getBoolean("dynmap.enabled", true)) {
            return;
        }

        // The plugin is looked up under both capitalisations of its name; either one being loaded
        // is enough.
        dynmapPluginAvailable = Bukkit.getPluginManager().getPlugin("dynmap") != null
                || Bukkit.getPluginManager().getPlugin("Dynmap") != null;
        if (!dynmapPluginAvailable) {
            return;
        }

        if (!registered) {
            DynmapCommonAPIListener.register(this);
            registered = true;
        }

        if (plugin.getConfig().getBoolean("dynmap.update.refresh-on-startup", true)) {
            // A delay of 40 ticks, about two seconds at the normal 20 ticks per second, gives
            // Dynmap time to call apiEnabled first; if markerApi is still null then,
            // refreshMarkers just returns.
            Bukkit.getScheduler().runTaskLater(plugin, this::refreshMarkers, 40L);
        }
    }

    @Override
    public void reload() {
        // Turning the hook off in config removes the existing markers but keeps the listener
        // registered.
        if (!plugin.getConfig().getBoolean("dynmap.enabled", true)) {
            clearMarkers();
            return;
        }

        // A hook that never registered, for example because it was disabled at startup, goes
        // through the full enable path instead of only refreshing.
        if (!registered) {
            enable();
            return;
        }

        refreshMarkers();
    }

    @Override
    public void shutdown() {
        // The listener is unregistered before the API references are dropped so that Dynmap stops
        // calling back into this object.
        if (registered) {
            DynmapCommonAPIListener.unregister(this);
            registered = false;
        }

        dynmapApi = null;
        markerApi = null;
        markerSet = null;
    }

    /**
     * Dynmap callback that hands over its API. With no marker API every refresh stays a no-op,
     * because refreshMarkers returns while markerApi is null.
     */
    public void apiEnabled(DynmapCommonAPI api) {
        this.dynmapApi = api;
        this.markerApi = api.getMarkerAPI();

        if (markerApi == null) {
            plugin.getLogger().warning("Dynmap marker API is not available. Mailbox markers will not be used.");
            return;
        }

        // The legacy check must run before refreshMarkers, because the refresh rewrites the set
        // label and replaces the old markers, which removes the signs being looked for.
        boolean legacyMarkers = hasLegacyPublicAccessMarkers();

        // Legacy markers force one rebuild even when refresh-on-startup is off, so old labels are
        // replaced at once.
        if (plugin.getConfig().getBoolean("dynmap.update.refresh-on-startup", true) || legacyMarkers) {
            refreshMarkers();

            if (legacyMarkers) {
                plugin.getLogger().info("Migrated legacy Dynmap markers to the Public Access Mailbox/NPC marker format.");
            }
        }
    }

    /**
     * Dropping the references makes isMarkerApiReady false and turns refreshMarkers into a no-op
     * until Dynmap enables the API again.
     */
    public void apiDisabled(DynmapCommonAPI api) {
        this.dynmapApi = null;
        this.markerApi = null;
        this.markerSet = null;
    }

    @Override
    public boolean isHookEnabled() {
        // True only when config allows the hook and enable found the dynmap plugin.
        return plugin.getConfig().getBoolean("dynmap.enabled", true) && dynmapPluginAvailable;
    }

    @Override
    public boolean isMarkerApiReady() {
        return markerApi != null;
    }

    @Override
    public void refreshMarkersAfterRegister() {
        if (!plugin.getConfig().getBoolean("dynmap.update.refresh-on-register", true)) {
            return;
        }

        refreshMarkers();
    }

    @Override
    public void refreshMarkersAfterUnregister() {
        if (!plugin.getConfig().getBoolean("dynmap.update.refresh-on-unregister", true)) {
            return;
        }

        refreshMarkers();
    }

    @Override
    public void refreshMarkers() {
        // Here clearMarkers works on whatever set the last refresh cached; if none was cached,
        // nothing is removed.
        if (!plugin.getConfig().getBoolean("dynmap.enabled", true)) {
            clearMarkers();
            return;
        }

        if (markerApi == null) {
            return;
        }

        // The set is assigned to the field before clearMarkers runs, because clearMarkers and
        // createMarker read the field and not a local.
        markerSet = getOrCreateMarkerSet();
        if (markerSet == null) {
            plugin.getLogger().warning("Could not create or access Dynmap marker set.");
            return;
        }

        // Deleting before adding rebuilds from scratch, so a removed mailbox loses its marker and
        // a re-added id does not clash with a stale one.
        clearMarkers();

        if (plugin.getConfig().getBoolean("dynmap.markers.player-mailboxes.enabled", true)) {
            addPlayerMailboxMarkers();
        }

        if (plugin.getConfig().getBoolean("dynmap.markers.public-mailboxes.enabled", true)) {
            addPostOfficeMailboxMarkers();
        }

        if (plugin.getConfig().getBoolean("dynmap.markers.public-access-npcs.enabled", true)) {
            addPostOfficeNpcMarkers();
        }
    }

    /**
     * Detects markers in the old format by the old set label, or by a post office or NPC marker
     * whose label or description contains "po box" or "post office npc", ignoring case. Returns
     * false when the API or the set is missing.
     */
    private boolean hasLegacyPublicAccessMarkers() {
        if (markerApi == null) {
            return false;
        }

        String setId = plugin.getConfig().getString("dynmap.marker-set.id", "mailboxgui-mailboxes");
        MarkerSet existingSet = markerApi.getMarkerSet(setId);
        if (existingSet == null) {
            return false;
        }

        if (LEGACY_MARKER_SET_LABEL.equals(existingSet.getMarkerSetLabel())) {
            return true;
        }

        for (Marker marker : existingSet.getMarkers()) {
            String markerId = marker.getMarkerID();
            // Markers without an id, or with an id outside the two public access prefixes, cannot
            // be legacy public access markers.
            if (markerId == null || (!markerId.startsWith(POST_OFFICE_MARKER_PREFIX) && !markerId.startsWith(POST_OFFICE_NPC_MARKER_PREFIX))) {
                continue;
            }

            String label = marker.getLabel();
            if (label != null) {
                String normalizedLabel = label.toLowerCase(Locale.ROOT);
                if (normalizedLabel.contains("po box") || normalizedLabel.contains("post office npc")) {
                    return true;
                }
            }

            String description = marker.getDescription();
            if (description != null) {
                String normalizedDescription = description.toLowerCase(Locale.ROOT);
                if (normalizedDescription.contains("po box") || normalizedDescription.contains("post office npc")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Reads the set id, label, visibility and layer priority from config and falls back to
     * defaults when keys are missing.
     */
    private MarkerSet getOrCreateMarkerSet() {
        String setId = plugin.getConfig().getString("dynmap.marker-set.id", "mailboxgui-mailboxes");
        String label = plugin.getConfig().getString("dynmap.marker-set.label", "Mailboxes/NPCs");
        boolean hideByDefault = plugin.getConfig().getBoolean("dynmap.marker-set.hide-by-default", false);
        int layerPriority = plugin.getConfig().getInt("dynmap.marker-set.layer-priority", 10);

        MarkerSet set = markerApi.getMarkerSet(setId);
        if (set == null) {
            // In Dynmap's API the null means no icon limit, and false makes the set
            // non-persistent, so it is rebuilt from plugin data rather than saved by Dynmap.
            set = markerApi.createMarkerSet(setId, label, null, false);
        }

        // Settings are applied to an existing set as well, so edited config values take effect on
        // refresh and the legacy label is overwritten.
        if (set != null) {
            set.setMarkerSetLabel(label);
            set.setHideByDefault(hideByDefault);
            set.setLayerPriority(layerPriority);
        }

        return set;
    }

    /**
     * Only markers with one of this class's prefixes are deleted; a null id is skipped.
     */
    private void clearMarkers() {
        if (markerSet == null) {
            return;
        }

        for (Marker marker : markerSet.getMarkers()) {
            String markerId = marker.getMarkerID();
            if (markerId != null
                    && (markerId.startsWith(PLAYER_MARKER_PREFIX)
                    || markerId.startsWith(POST_OFFICE_MARKER_PREFIX)
                    || markerId.startsWith(POST_OFFICE_NPC_MARKER_PREFIX))) {
                marker.deleteMarker();
            }
        }
    }

    private void addPlayerMailboxMarkers() {
        if (plugin.getMailboxManager() == null) {
            return;
        }

        MarkerIcon icon = getMarkerIcon("dynmap.markers.player-mailboxes.icon-id");

        for (MailboxData data : plugin.getMailboxManager().getRegisteredMailboxes()) {
            // Null entries and mailboxes that are not registered get no markers.
            if (data == null || !data.isRegistered()) {
                continue;
            }

            String playerName = data.getLastKnownName();
            // A missing or blank name falls back to the owner's UUID text, so the label never
            // shows an empty name.
            if (playerName == null || playerName.isBlank()) {
                playerName = data.getOwnerUuid().toString();
            }

            List<MailboxData.PhysicalMailbox> mailboxes = data.getMailboxes();
            for (int i = 0; i < mailboxes.size(); i++) {
                MailboxData.PhysicalMailbox mailbox = mailboxes.get(i);
                // Numbers follow list order starting at 1, so the third chest gets "#3" and an id
                // ending in "_3"; removing an earlier chest renumbers the later ones.
                int number = i + 1;
                addPlayerMailboxMarker(data, mailbox, playerName, number, icon);
            }
        }
    }

    private void addPlayerMailboxMarker(
            MailboxData data,
            MailboxData.PhysicalMailbox mailbox,
            String playerName,
            int number,
            MarkerIcon icon
    ) {
        // A mailbox with no world name cannot be placed, so it is skipped without a marker.
        if (mailbox == null || mailbox.getChestWorldName() == null || mailbox.getChestWorldName().isBlank()) {
            return;
        }

        // Bukkit returns null for a world that is not loaded, and no marker is drawn there.
        World world = Bukkit.getWorld(mailbox.getChestWorldName());
        if (world == null) {
            return;
        }

        String markerId = PLAYER_MARKER_PREFIX + data.getOwnerUuid() + "_" + number;
        String status = getStatusText(plugin.getMailboxManager().getPhysicalStatus(mailbox));

        // The label receives raw values because createMarker passes false for markup, so Dynmap
        // shows it as plain text.
        String label = plugin.getConfig().getString("dynmap.markers.player-mailboxes.label-format", "%player% Mailbox #%number%");
        label = replacePlayerPlaceholders(label, playerName, number, mailbox.getChestWorldName(), status);

        // Values are escaped only for the description, which Dynmap renders as HTML.
        String htmlPlayerName = escapeHtml(playerName);
        String htmlWorldName = escapeHtml(mailbox.getChestWorldName());
        String htmlStatus = escapeHtml(status);
        // The fallback template is filled before it is passed in; configured lines come back still
        // holding placeholders, and the next line fills those.
        String description = buildDescription(
                "dynmap.markers.player-mailboxes.description",
                replacePlayerPlaceholders(getDefaultPlayerDescription(), htmlPlayerName, number, htmlWorldName, htmlStatus)
        );
        description = replacePlayerPlaceholders(description, htmlPlayerName, number, htmlWorldName, htmlStatus);

        createMarker(
                markerId,
                label,
                mailbox.getChestWorldName(),
                mailbox.getChestX() + 0.5,
                mailbox.getChestY() + 0.5,
                mailbox.getChestZ() + 0.5,
                icon,
                description
        );
    }

    private void addPostOfficeMailboxMarkers() {
        if (plugin.getPostOfficeMailboxManager() == null) {
            return;
        }

        MarkerIcon icon = getMarkerIcon("dynmap.markers.public-mailboxes.icon-id");

        for (PostOfficeMailbox mailbox : plugin.getPostOfficeMailboxManager().getRegisteredMailboxesSorted()) {
            addPostOfficeMailboxMarker(mailbox, icon);
        }
    }

    private void addPostOfficeMailboxMarker(PostOfficeMailbox mailbox, MarkerIcon icon) {
        if (mailbox == null || mailbox.getChestWorldName() == null || mailbox.getChestWorldName().isBlank()) {
            return;
        }

        World world = Bukkit.getWorld(mailbox.getChestWorldName());
        if (world == null) {
            return;
        }

        // The public mailbox number comes from its manager instead of a list position.
        int number = plugin.getPostOfficeMailboxManager().getMailboxNumber(mailbox);
        String status = getStatusText(plugin.getPostOfficeMailboxManager().getPhysicalStatus(mailbox));

        // The mailbox id is sanitized so that it fits marker id rules.
        String markerId = POST_OFFICE_MARKER_PREFIX + sanitizeMarkerId(mailbox.getId());
        String label = plugin.getConfig().getString("dynmap.markers.public-mailboxes.label-format", "Public Access Mailbox: %publicmailboxname%");
        label = replacePostOfficePlaceholders(label, mailbox.getPostOfficeName(), number, mailbox.getChestWorldName(), status);

        String htmlPostOfficeName = escapeHtml(mailbox.getPostOfficeName());
        String htmlWorldName = escapeHtml(mailbox.getChestWorldName());
        String htmlStatus = escapeHtml(status);
        String description = buildDescription(
                "dynmap.markers.public-mailboxes.description",
                replacePostOfficePlaceholders(getDefaultPostOfficeDescription(), htmlPostOfficeName, number, htmlWorldName, htmlStatus)
        );
        description = replacePostOfficePlaceholders(description, htmlPostOfficeName, number, htmlWorldName, htmlStatus);

        createMarker(
                markerId,
                label,
                mailbox.getChestWorldName(),
                mailbox.getChestX() + 0.5,
                mailbox.getChestY() + 0.5,
                mailbox.getChestZ() + 0.5,
                icon,
                description
        );
    }

    private void addPostOfficeNpcMarkers() {
        // NPC markers need the Citizens integration; without it none are added.
        if (plugin.getPostOfficeNpcManager() == null || !plugin.getPostOfficeNpcManager().isCitizensAvailable()) {
            return;
        }

        // NPC markers default to the "walk" icon, where the other kinds default to "chest".
        MarkerIcon icon = getMarkerIcon("dynmap.markers.public-access-npcs.icon-id", "walk");

        for (PostOfficeNpcManager.PostOfficeNpcMarker npcMarker : plugin.getPostOfficeNpcManager().getPostOfficeNpcMarkers()) {
            addPostOfficeNpcMarker(npcMarker, icon);
        }
    }

    private void addPostOfficeNpcMarker(PostOfficeNpcManager.PostOfficeNpcMarker npcMarker, MarkerIcon icon) {
        // An NPC without a location or a world cannot be placed on a map.
        if (npcMarker == null || npcMarker.location() == null || npcMarker.location().getWorld() == null) {
            return;
        }

        Location location = npcMarker.location();
        String worldName = location.getWorld().getName();
        String markerId = POST_OFFICE_NPC_MARKER_PREFIX + sanitizeMarkerId(npcMarker.id());

        String label = plugin.getConfig().getString("dynmap.markers.public-access-npcs.label-format", "Public Access NPC: %npc%");
        label = replaceNpcPlaceholders(label, npcMarker, worldName);

        String htmlNpcName = escapeHtml(npcMarker.name());
        String htmlNpcId = escapeHtml(npcMarker.id());
        String htmlWorldName = escapeHtml(worldName);
        String description = buildDescription(
                "dynmap.markers.public-access-npcs.description",
                replaceNpcPlaceholders(getDefaultPostOfficeNpcDescription(), htmlNpcName, htmlNpcId, htmlWorldName)
        );
        description = replaceNpcPlaceholders(description, htmlNpcName, htmlNpcId, htmlWorldName);

        createMarker(
                markerId,
                label,
                worldName,
                location.getX(),
                location.getY(),
                location.getZ(),
                icon,
                description
        );
    }

    private void createMarker(
            String markerId,
            String label,
            String worldName,
            double x,
            double y,
            double z,
            MarkerIcon icon,
            String description
    ) {
        // With no set or no icon, nothing can be created, so the marker is skipped without notice.
        if (markerSet == null || icon == null) {
            return;
        }

        // Arguments after the label follow Dynmap's order: markup off, world name, x, y, z, icon,
        // and false for not persistent.
        Marker marker = markerSet.createMarker(markerId, label, false, worldName, x, y, z, icon, false);
        // A blank description is not set, which leaves the marker with Dynmap's default.
        if (marker != null && description != null && !description.isBlank()) {
            marker.setDescription(description);
        }
    }

    private MarkerIcon getMarkerIcon(String configPath) {
        return getMarkerIcon(configPath, "chest");
    }

    /**
     * Icons are tried in order: the configured id, the fallback id, "chest", then Dynmap's
     * "default"; the last lookup's result is returned even if it is null.
     */
    private MarkerIcon getMarkerIcon(String configPath, String fallbackIconId) {
        String iconId = plugin.getConfig().getString(configPath, fallbackIconId);

        MarkerIcon icon = markerApi.getMarkerIcon(iconId);
        if (icon != null) {
            return icon;
        }

        icon = markerApi.getMarkerIcon(fallbackIconId);
        if (icon != null) {
            return icon;
        }

        icon = markerApi.getMarkerIcon("chest");
        if (icon != null) {
            return icon;
        }

        return markerApi.getMarkerIcon("default");
    }

    /**
     * Joins the configured non-blank lines with HTML breaks, so ["Hi", "", "World %world%"] gives
     * "Hi<br/>World %world%". A missing key, an empty list or a list of blank lines all return the
     * fallback.
     */
    private String buildDescription(String configPath, String fallback) {
        List<String> configuredLines = plugin.getConfig().getStringList(configPath);
        if (configuredLines == null || configuredLines.isEmpty()) {
            return fallback;
        }

        List<String> lines = new ArrayList<>();
        for (String line : configuredLines) {
            if (line == null || line.isBlank()) {
                continue;
            }
            lines.add(line);
        }

        if (lines.isEmpty()) {
            return fallback;
        }

        return String.join("<br/>", lines);
    }

    /**
     * A null status is treated as unloaded.
     */
    private String getStatusText(MailboxPhysicalStatus status) {
        String key = status != null && status.isLoaded()
                ? "mailbox-status-loaded"
                : "mailbox-status-unloaded";
        // The message text is reduced to plain text, so any formatting codes in it do not show up
        // in map text.
        return strip(plugin.getMessageManager().getRawMessage(key));
    }

    /**
     * A null input gives an empty string, and each missing value shows as "Unknown".
     */
    private String replacePlayerPlaceholders(String input, String playerName, int number, String worldName, String status) {
        if (input == null) {
            return "";
        }

        return input
                .replace("%player%", playerName == null ? "Unknown" : playerName)
                .replace("%number%", String.valueOf(number))
                .replace("%world%", worldName == null ? "Unknown" : worldName)
                .replace("%status%", status == null ? "Unknown" : status);
    }

    private String replacePostOfficePlaceholders(String input, String postOfficeName, int number, String worldName, String status) {
        if (input == null) {
            return "";
        }

        // The two names are aliases that both take the public mailbox's name.
        return input
                .replace("%publicmailboxname%", postOfficeName == null ? "PublicMailbox" : postOfficeName)
                .replace("%postofficename%", postOfficeName == null ? "PublicMailbox" : postOfficeName)
                .replace("%number%", String.valueOf(number))
                .replace("%world%", worldName == null ? "Unknown" : worldName)
                .replace("%status%", status == null ? "Unknown" : status);
    }

    /**
     * A null input is checked here first, before npcMarker is read.
     */
    private String replaceNpcPlaceholders(String input, PostOfficeNpcManager.PostOfficeNpcMarker npcMarker, String worldName) {
        if (input == null) {
            return "";
        }

        return replaceNpcPlaceholders(input, npcMarker.name(), npcMarker.id(), worldName);
    }

    private String replaceNpcPlaceholders(String input, String npcName, String npcId, String worldName) {
        if (input == null) {
            return "";
        }

        return input
                .replace("%npc%", npcName == null ? "Public Access NPC" : npcName)
                .replace("%id%", npcId == null ? "unknown" : npcId)
                .replace("%world%", worldName == null ? "Unknown" : worldName);
    }

    /**
     * Replaces the five HTML-special characters with entities, so "A&B" becomes "A&amp;B"; null
     * passes through as null, so the placeholder methods can still show their defaults.
     */
    private String escapeHtml(String input) {
        if (input == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            switch (c) {
                case '&' -> builder.append("&amp;");
                case '<' -> builder.append("&lt;");
                case '>' -> builder.append("&gt;");
                case '"' -> builder.append("&quot;");
                case '\'' -> builder.append("&#39;");
                default -> builder.append(c);
            }
        }
        return builder.toString();
    }

    private String sanitizeMarkerId(String input) {
        if (input == null || input.isBlank()) {
            return "unknown";
        }

        // The text is lowercased, then any character other than a-z, 0-9, underscore, dot or
        // hyphen becomes an underscore, so "Main PO#1" becomes "main_po_1". Blank or null input
        // maps to "unknown".
        return input.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.\\-]", "_");
    }

    /**
     * Null becomes an empty string before the plain-text conversion.
     */
    private String strip(String input) {
        if (input == null) {
            return "";
        }
        return MailTextFormatting.plain(input);
    }

    /**
     * The default description templates below use the same placeholders as the label formats and
     * are used only when config gives no description lines.
     */
    private String getDefaultPlayerDescription() {
        return "<b>MailboxGUI Player Mailbox</b><br/>"
                + "Player: %player%<br/>"
                + "Mailbox: #%number%<br/>"
                + "World: %world%<br/>"
                + "Status: %status%";
    }

    private String getDefaultPostOfficeDescription() {
        return "<b>MailboxGUI Public Access Mailbox</b><br/>"
                + "Public Access Mailbox Name: %publicmailboxname%<br/>"
                + "World: %world%<br/>"
                + "Status: %status%";
    }

    private String getDefaultPostOfficeNpcDescription() {
        return "<b>MailboxGUI Public Access NPC</b><br/>"
                + "NPC: %npc%<br/>"
                + "NPC ID: %id%<br/>"
                + "World: %world%";
    }
}
