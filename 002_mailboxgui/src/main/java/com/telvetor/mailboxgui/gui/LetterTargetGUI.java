/*
 * Builds a paged six-row chest menu that lists mailbox owners a player can address a letter to,
 * and gives click handling a way to recognize that menu and its entries. open filters the
 * registered mailboxes by the viewer's filter mode, which is ONLINE until cycleFilter changes it.
 * It then sorts them case-insensitively by last known name, clamps the requested page, and fills
 * slots 0–44 with paper entries and the bottom row with controls. Each entry stores its owner UUID
 * in the item's persistent data, which getTargetUuid reads back. The page is written at the end of
 * the title as "current/total" and read back by getPageFromTitle. Online status is checked on the
 * local server first and then, if enabled, through the network bridge, which can also supply the
 * last seen server and world for the lore.
 */
package com.telvetor.mailboxgui.gui;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.edition.NetworkPlayerRecord;
import com.telvetor.mailboxgui.model.MailboxData;
import com.telvetor.mailboxgui.model.MailboxGUILocale;
import com.telvetor.mailboxgui.model.RecipientListFilterMode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class LetterTargetGUI {

    /**
     * Six rows of nine slots: the top five rows (45 slots) hold entries and the last row holds the
     * controls at 45, 48, 49, 50, 51 and 53.
     */
    private static final int INVENTORY_SIZE = 54;
    private static final int TARGETS_PER_PAGE = 45;
    private static final String TITLE_SEPARATOR = " | ";
    /**
     * Matches the page suffix at the very end of a title, e.g. "... | 3/7" gives group 1 = 3 and
     * group 2 = 7, with optional spaces around the slash.
     */
    private static final Pattern PAGE_PATTERN = Pattern.compile("(\\d+)\\s*/\\s*(\\d+)$");

    private final MailboxGUIPlugin plugin;
    private final NamespacedKey targetUuidKey;

    /**
     * Filter mode for each viewer, keyed by the viewer's UUID and held in memory; a viewer with no
     * entry is treated as ONLINE.
     */
    private final Map<UUID, RecipientListFilterMode> filterModes = new ConcurrentHashMap<>();

    public LetterTargetGUI(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
        // Key under which each entry item stores its owner UUID as a string; isTargetItem and
        // getTargetUuid look up the same key.
        this.targetUuidKey = new NamespacedKey(plugin, "letter_target_uuid");
    }

    /**
     * Opens in non-admin mode, so the type-name button uses the regular message keys.
     */
    public void open(Player player, List<MailboxData> registeredMailboxes, int page) {
        open(player, registeredMailboxes, page, false);
    }

    public void open(Player player, List<MailboxData> registeredMailboxes, int page, boolean adminMultiRecipientMode) {
        // filterTargets always builds a new list, so the sort below never reorders the caller's
        // list.
        List<MailboxData> sorted = filterTargets(player, registeredMailboxes);
        // Entries with a null name sort as the empty string, so they come before all named
        // entries.
        sorted.sort(Comparator.comparing(
                data -> data.getLastKnownName() == null ? "" : data.getLastKnownName(),
                String.CASE_INSENSITIVE_ORDER
        ));

        // At least one page even when nothing matches, e.g. 0 targets gives 1 page (title "1/1")
        // and 46 targets gives ceil(46/45) = 2 pages.
        int totalPages = Math.max(1, (int) Math.ceil(sorted.size() / (double) TARGETS_PER_PAGE));
        // Keeps the page in 0..totalPages-1, e.g. a request for page 5 with 2 pages shows page 1
        // and a negative request shows page 0.
        int clampedPage = Math.max(0, Math.min(page, totalPages - 1));

        Inventory inventory = Bukkit.createInventory(null, INVENTORY_SIZE, buildTitle(player, clampedPage, totalPages));
        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ", null);

        // Every slot gets filler first, so slots not later overwritten (unused entry slots, 46, 47
        // and 52) stay filled.
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, plugin.getGuiAppearanceManager().apply(player, "defaults.filler", filler));
        }

        // Example: page 1 with 50 targets gives start 45 and end 50, so the five entries go into
        // slots 0–4.
        int start = clampedPage * TARGETS_PER_PAGE;
        int end = Math.min(start + TARGETS_PER_PAGE, sorted.size());
        int slot = 0;
        for (int i = start; i < end; i++) {
            inventory.setItem(slot, createTargetItem(player, sorted.get(i), slot));
            slot++;
        }

        // The role name picks the appearance override; on the first page the disabled variant is
        // used.
        inventory.setItem(45, plugin.getGuiAppearanceManager().applyRole(player, clampedPage > 0 ? "previous-page" : "no-previous-page", createPreviousButton(player, clampedPage > 0)));
        inventory.setItem(48, plugin.getGuiAppearanceManager().applyRole(player, "back", createCancelButton(player)));
        inventory.setItem(49, plugin.getGuiAppearanceManager().applyRole(player, "info", createInfoItem(player, clampedPage, totalPages, sorted.size())));
        inventory.setItem(50, plugin.getGuiAppearanceManager().applyRole(player, "type-recipient-name", createTypeNameButton(player, adminMultiRecipientMode)));
        // The role follows the current mode; any mode other than ONLINE or ALL falls to the
        // offline role.
        inventory.setItem(51, plugin.getGuiAppearanceManager().applyRole(player, getFilterMode(player) == RecipientListFilterMode.ONLINE ? "recipient-filter-online" : (getFilterMode(player) == RecipientListFilterMode.ALL ? "recipient-filter-all" : "recipient-filter-offline"), createFilterButton(player)));
        // Next is enabled only when a later page exists, i.e. the page is below totalPages - 1.
        inventory.setItem(53, plugin.getGuiAppearanceManager().applyRole(player, clampedPage < totalPages - 1 ? "next-page" : "no-next-page", createNextButton(player, clampedPage < totalPages - 1)));

        player.openInventory(inventory);
    }

    public boolean isTitle(String title) {
        if (title == null) {
            return false;
        }

        // Accept the title as rendered in any locale
        for (MailboxGUILocale locale : MailboxGUILocale.values()) {
            String localizedBase = getLocaleMessage(locale, "gui-letter-target-title");
            // Only the prefix up to the separator is compared, because the page suffix after it
            // changes from page to page.
            if (title.startsWith(localizedBase + TITLE_SEPARATOR)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fillers and buttons carry no value under targetUuidKey, so only entries with an owner UUID
     * pass this check.
     */
    public boolean isTargetItem(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(targetUuidKey, PersistentDataType.STRING);
    }

    /**
     * Yields null instead of throwing for non-entries, blank values and strings that are not a
     * valid UUID.
     */
    public UUID getTargetUuid(ItemStack item) {
        if (!isTargetItem(item)) {
            return null;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return null;
        }
        String rawUuid = meta.getPersistentDataContainer().get(targetUuidKey, PersistentDataType.STRING);
        if (rawUuid == null || rawUuid.isEmpty()) {
            return null;
        }
        try {
            return UUID.fromString(rawUuid);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Turns the 1-based page in the title back into a 0-based index, e.g. "... | 3/7" gives 2; no
     * match, "0/…" or a number too large for an int all give 0.
     */
    public int getPageFromTitle(String title) {
        if (title == null) {
            return 0;
        }
        Matcher matcher = PAGE_PATTERN.matcher(title);
        if (!matcher.find()) {
            return 0;
        }
        try {
            return Math.max(0, Integer.parseInt(matcher.group(1)) - 1);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private String buildTitle(Player player, int page, int totalPages) {
        // The page is shown 1-based, e.g. page 0 of 3 gives "<title> | 1/3", which
        // getPageFromTitle reverses.
        return plugin.getMessageManager().getRawMessage(player, "gui-letter-target-title") + TITLE_SEPARATOR + (page + 1) + "/" + totalPages;
    }

    private ItemStack createTargetItem(Player viewer, MailboxData data, int slot) {
        // A null or blank name falls back to the localized unknown-player text for this viewer.
        String playerName = data.getLastKnownName() != null && !data.getLastKnownName().isBlank()
                ? data.getLastKnownName()
                : plugin.getMessageManager().getRawMessage(viewer, "gui-common-unknown-player");

        boolean online = isOnline(data);

        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            // Without meta the item gets no name, lore or UUID tag, so it will not count as a
            // target.
            return plugin.getGuiAppearanceManager().applyRecipient(viewer, online, item);
        }

        // Legacy formatting codes: white, then bold.
        meta.setDisplayName("§f§l" + playerName);

        meta.setLore(buildTargetLore(
                viewer,
                data,
                online,
                plugin.getMessageManager().getRawMessage(viewer, "gui-letter-target-player-lore-1")
        ));

        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        // Entries without an owner UUID reach here under ALL or OFFLINE because isOnline returns
        // false for them; they get no UUID tag, so isTargetItem will not treat them as recipients.
        if (data.getOwnerUuid() != null) {
            meta.getPersistentDataContainer().set(targetUuidKey, PersistentDataType.STRING, data.getOwnerUuid().toString());
        }
        item.setItemMeta(meta);

        return plugin.getGuiAppearanceManager().applyRecipient(viewer, online, item);
    }

    /**
     * Lore is the given first line, then one status line, then an optional world line.
     */
    private List<String> buildTargetLore(Player viewer, MailboxData data, boolean online, String firstLine) {
        List<String> lore = new ArrayList<>();
        lore.add(firstLine);

        var networkRecord = getNetworkRecord(data);

        // The server name is shown only for an online owner with a network record, when the bridge
        // allows it and the name is not blank.
        if (online && networkRecord != null && shouldShowNetworkServer(networkRecord)) {
            lore.add(plugin.getMessageManager().getRawMessage(viewer, "gui-common-status-online-server")
                    .replace("%server%", networkRecord.lastSeenServerDisplayName()));
        } else {
            lore.add(plugin.getMessageManager().getRawMessage(viewer,
                    online ? "gui-common-status-online" : "gui-common-status-offline"));
        }

        // The world line does not depend on online status, so an offline owner can still show a
        // last seen world.
        if (networkRecord != null && shouldShowNetworkWorld(networkRecord)) {
            lore.add(plugin.getMessageManager().getRawMessage(viewer, "gui-common-status-world")
                    .replace("%world%", networkRecord.lastSeenWorld()));
        }

        return lore;
    }

    /**
     * Returns null when there is no owner UUID, when the bridge is absent or disabled, or when it
     * has no record for the owner; otherwise it copies the two shown fields into a view.
     */
    private NetworkPlayerIndexRecordView getNetworkRecord(MailboxData data) {
        if (data == null || data.getOwnerUuid() == null) {
            return null;
        }

        if (plugin.getNetworkBridge() == null || !plugin.getNetworkBridge().isEnabled()) {
            return null;
        }

        if (plugin.getNetworkBridge() == null) {
            return null;
        }

        NetworkPlayerRecord record = plugin.getNetworkBridge().findByUuid(data.getOwnerUuid());
        if (record == null) {
            return null;
        }

        NetworkPlayerIndexRecordView view = new NetworkPlayerIndexRecordView(
                record.lastSeenServerDisplayName(),
                record.lastSeenWorld()
        );
        return view;
    }

    private boolean shouldShowNetworkServer(NetworkPlayerIndexRecordView record) {
        // All conditions must hold: the bridge exists, its show-server setting is on, and the name
        // is non-null and non-blank.
        return record != null
                && plugin.getNetworkBridge() != null
                && plugin.getNetworkBridge().isShowServerInRecipientList()
                && record.lastSeenServerDisplayName() != null
                && !record.lastSeenServerDisplayName().isBlank();
    }

    private boolean shouldShowNetworkWorld(NetworkPlayerIndexRecordView record) {
        // Same rule as the server check, using the show-world setting and the world name.
        return record != null
                && plugin.getNetworkBridge() != null
                && plugin.getNetworkBridge().isShowWorldInRecipientList()
                && record.lastSeenWorld() != null
                && !record.lastSeenWorld().isBlank();
    }

    /**
     * Disabled variant uses gray dye and its own message keys, so the button still occupies its
     * slot.
     */
    private ItemStack createPreviousButton(Player player, boolean enabled) {
        if (!enabled) {
            return createItem(Material.GRAY_DYE,
                    plugin.getMessageManager().getRawMessage(player, "gui-common-no-previous-name"),
                    List.of(plugin.getMessageManager().getRawMessage(player, "gui-common-no-previous-lore-1")));
        }
        return createItem(Material.ARROW,
                plugin.getMessageManager().getRawMessage(player, "gui-common-previous-name"),
                List.of(plugin.getMessageManager().getRawMessage(player, "gui-common-previous-lore-1")));
    }

    private ItemStack createNextButton(Player player, boolean enabled) {
        if (!enabled) {
            return createItem(Material.GRAY_DYE,
                    plugin.getMessageManager().getRawMessage(player, "gui-common-no-next-name"),
                    List.of(plugin.getMessageManager().getRawMessage(player, "gui-common-no-next-lore-1")));
        }
        return createItem(Material.ARROW,
                plugin.getMessageManager().getRawMessage(player, "gui-common-next-name"),
                List.of(plugin.getMessageManager().getRawMessage(player, "gui-common-next-lore-1")));
    }

    private ItemStack createCancelButton(Player player) {
        return createItem(Material.BARRIER,
                plugin.getMessageManager().getRawMessage(player, "gui-common-back-name"),
                List.of(plugin.getMessageManager().getRawMessage(player, "gui-common-back-lore-1")));
    }

    /**
     * Only stores the next mode; the open inventory is unchanged until open is called again.
     */
    public void cycleFilter(Player player) {
        if (player == null) {
            return;
        }
        RecipientListFilterMode current = getFilterMode(player);
        filterModes.put(player.getUniqueId(), current.next());
    }

    /**
     * A null player or a viewer with no stored mode gets ONLINE.
     */
    private RecipientListFilterMode getFilterMode(Player player) {
        if (player == null) {
            return RecipientListFilterMode.ONLINE;
        }
        return filterModes.getOrDefault(player.getUniqueId(), RecipientListFilterMode.ONLINE);
    }

    /**
     * ONLINE drops offline owners and OFFLINE drops online ones; ALL keeps every non-null entry,
     * and null entries are dropped in every mode.
     */
    private List<MailboxData> filterTargets(Player player, List<MailboxData> registeredMailboxes) {
        List<MailboxData> filtered = new ArrayList<>();
        if (registeredMailboxes == null || registeredMailboxes.isEmpty()) {
            return filtered;
        }

        RecipientListFilterMode filterMode = getFilterMode(player);
        for (MailboxData data : registeredMailboxes) {
            if (data == null) {
                continue;
            }

            boolean online = isOnline(data);
            if (filterMode == RecipientListFilterMode.ONLINE && !online) {
                continue;
            }
            if (filterMode == RecipientListFilterMode.OFFLINE && online) {
                continue;
            }
            filtered.add(data);
        }

        return filtered;
    }

    /**
     * Owners without a UUID always count as offline; network presence is asked only when no local
     * player is found.
     */
    private boolean isOnline(MailboxData data) {
        if (data == null || data.getOwnerUuid() == null) {
            return false;
        }

        Player onlinePlayer = Bukkit.getPlayer(data.getOwnerUuid());
        if (onlinePlayer != null && onlinePlayer.isOnline()) {
            return true;
        }

        return plugin.getNetworkBridge() != null
                && plugin.getNetworkBridge().isEnabled()
                && plugin.getNetworkBridge().isUseNetworkPresence()
                && plugin.getNetworkBridge() != null
                && plugin.getNetworkBridge().isPlayerOnline(data.getOwnerUuid());
    }

    private ItemStack createTypeNameButton(Player player, boolean adminMultiRecipientMode) {
        // Admin mode switches the name and both lore lines to the admin message keys.
        String nameKey = adminMultiRecipientMode ? "gui-target-type-name-admin-name" : "gui-target-type-name-name";
        String loreKey1 = adminMultiRecipientMode ? "gui-target-type-name-admin-lore-1" : "gui-target-type-name-lore-1";
        String loreKey2 = adminMultiRecipientMode ? "gui-target-type-name-admin-lore-2" : "gui-target-type-name-lore-2";

        return createItem(Material.NAME_TAG,
                plugin.getMessageManager().getRawMessage(player, nameKey),
                List.of(
                        plugin.getMessageManager().getRawMessage(player, loreKey1),
                        plugin.getMessageManager().getRawMessage(player, loreKey2)
                ));
    }

    private ItemStack createFilterButton(Player player) {
        // Icon and texts come from the current mode, so the button shows the active filter.
        RecipientListFilterMode filterMode = getFilterMode(player);
        return createItem(filterMode.getIcon(),
                plugin.getMessageManager().getRawMessage(player, filterMode.getNameKey()),
                List.of(
                        plugin.getMessageManager().getRawMessage(player, filterMode.getLoreKey1()),
                        plugin.getMessageManager().getRawMessage(player, filterMode.getLoreKey2())
                ));
    }

    /**
     * The count is the filtered total across all pages, not the number on this page.
     */
    private ItemStack createInfoItem(Player player, int page, int totalPages, int totalTargets) {
        return createItem(Material.BOOK,
                plugin.getMessageManager().getRawMessage(player, "gui-letter-target-info-name"),
                List.of(
                        plugin.getMessageManager().getRawMessage(player, "gui-common-page-lore-1")
                                .replace("%current%", String.valueOf(page + 1))
                                .replace("%total%", String.valueOf(totalPages)),
                        plugin.getMessageManager().getRawMessage(player, "gui-letter-target-info-lore-2")
                                .replace("%count%", String.valueOf(totalTargets))
                ));
    }

    /**
     * A null lore leaves lore unset, as used for the filler; the item's attribute text is hidden.
     */
    private ItemStack createItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        meta.setDisplayName(name);
        if (lore != null) {
            meta.setLore(lore);
        }
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Reads "messages.<path>" from the locale's file and colorizes it, falling back to
     * getRawMessage(path), which is called without a player, when the file or the key is missing.
     */
    private String getLocaleMessage(MailboxGUILocale locale, String path) {
        YamlConfiguration config = plugin.getMessageManager().getLocaleConfig(locale);
        if (config == null) {
            return plugin.getMessageManager().getRawMessage(path);
        }

        String value = config.getString("messages." + path);
        if (value == null) {
            return plugin.getMessageManager().getRawMessage(path);
        }
        return plugin.getMessageManager().colorize(value);
    }

    /**
     * Holds only the two network fields the lore needs: the last seen server display name and
     * world.
     */
    private record NetworkPlayerIndexRecordView(
            String lastSeenServerDisplayName,
            String lastSeenWorld
    ) {
    }
}
