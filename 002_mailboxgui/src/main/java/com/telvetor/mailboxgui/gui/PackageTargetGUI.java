/*
 * Builds a paged 54-slot chest inventory that lists mailbox owners a player can pick as a package
 * recipient, and reads back what the player clicked. open filters the given mailboxes by the
 * viewer's current filter mode and sorts them by name. It then fills up to 45 paper items per page
 * and places the navigation, info, type-name and filter buttons in the bottom row. Each target
 * item carries its owner UUID in persistent data, which isTargetItem and getTargetUuid read back,
 * while isTitle and getPageFromTitle recognise the inventory and its page from the title. The
 * filter mode is kept per viewer UUID, changed by cycleFilter, and takes effect on the next open
 * call.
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

public class PackageTargetGUI {

    /**
     * Six rows of nine slots.
     */
    private static final int INVENTORY_SIZE = 54;

    /**
     * The top five rows (slots 0 to 44) hold targets; the bottom row (45 to 53) holds the
     * controls.
     */
    private static final int TARGETS_PER_PAGE = 45;

    /**
     * Bottom-row control positions; slots 46, 47 and 52 keep the filler pane.
     */
    private static final int PREVIOUS_SLOT = 45;

    private static final int BACK_SLOT = 48;

    private static final int INFO_SLOT = 49;

    private static final int TYPE_NAME_SLOT = 50;

    private static final int FILTER_SLOT = 51;

    private static final int NEXT_SLOT = 53;

    /**
     * Joins the localized base title to the page counter; isTitle relies on buildTitle using this
     * same separator.
     */
    private static final String TITLE_SEPARATOR = " | ";

    // Matches the trailing "current/total" page counter of the title
    private static final Pattern PAGE_PATTERN = Pattern.compile("(\\d+)\\s*/\\s*(\\d+)$");

    private final MailboxGUIPlugin plugin;

    /**
     * Key under which a target item stores its owner UUID as a string, so a clicked item can be
     * mapped back to a recipient.
     */
    private final NamespacedKey targetUuidKey;

    /**
     * Filter mode per viewer UUID; a viewer with no entry is treated as ONLINE.
     */
    private final Map<UUID, RecipientListFilterMode> filterModes = new ConcurrentHashMap<>();

    public PackageTargetGUI(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
        this.targetUuidKey = new NamespacedKey(plugin, "package_target_uuid");
    }

    /**
     * Opens in non-admin mode, which only changes the text keys of the type-name button.
     */
    public void open(Player player, List<MailboxData> registeredMailboxes, int page) {
        open(player, registeredMailboxes, page, false);
    }

    public void open(Player player, List<MailboxData> registeredMailboxes, int page, boolean adminMultiRecipientMode) {
        // filterTargets returns a fresh list, so sorting it here leaves the caller's list
        // untouched.
        List<MailboxData> sorted = filterTargets(player, registeredMailboxes);
        // Null names compare as empty strings, so owners without a known name sort first.
        sorted.sort(Comparator.comparing(data -> data.getLastKnownName() == null ? "" : data.getLastKnownName(), String.CASE_INSENSITIVE_ORDER));

        // An empty list still gives one page: ceil(0 / 45) = 0, raised to 1. With 46 targets,
        // ceil(46 / 45) = 2 pages.
        int totalPages = Math.max(1, (int) Math.ceil(sorted.size() / (double) TARGETS_PER_PAGE));
        // Out-of-range requests are clamped: page -3 becomes 0, and page 5 with 2 pages becomes 1.
        int clampedPage = Math.max(0, Math.min(page, totalPages - 1));

        Inventory inventory = Bukkit.createInventory(null, INVENTORY_SIZE, buildTitle(player, clampedPage, totalPages));

        // Every slot gets the styled filler first; target and control items then overwrite the
        // slots they use.
        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ", null);
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, plugin.getGuiAppearanceManager().apply(player, "defaults.filler", filler));
        }

        // Example: page 1 with 46 targets gives start 45 and end 46, so only sorted entry 45 is
        // shown.
        int start = clampedPage * TARGETS_PER_PAGE;
        int end = Math.min(start + TARGETS_PER_PAGE, sorted.size());
        // Slots restart at 0 on each page, whatever the index into the sorted list.
        int slot = 0;
        for (int i = start; i < end; i++) {
            inventory.setItem(slot, createTargetItem(player, sorted.get(i), slot));
            slot++;
        }

        // The appearance role follows the enabled state, so a disabled arrow is styled differently
        // from an active one.
        inventory.setItem(PREVIOUS_SLOT, plugin.getGuiAppearanceManager().applyRole(player, clampedPage > 0
            ? "previous-page"
            : "no-previous-page", createPreviousButton(player, clampedPage > 0)));
        inventory.setItem(BACK_SLOT, plugin.getGuiAppearanceManager().applyRole(player, "back", createCancelButton(player)));
        inventory.setItem(INFO_SLOT, plugin.getGuiAppearanceManager().applyRole(player, "info", createInfoItem(player, clampedPage, totalPages, sorted.size())));
        inventory.setItem(TYPE_NAME_SLOT, plugin.getGuiAppearanceManager().applyRole(player, "type-recipient-name", createTypeNameButton(player, adminMultiRecipientMode)));
        // Maps the mode to its role: ONLINE and ALL have their own roles, and any other mode falls
        // through to the offline role.
        inventory.setItem(FILTER_SLOT, plugin.getGuiAppearanceManager().applyRole(player, getFilterMode(player) == RecipientListFilterMode.ONLINE
            ? "recipient-filter-online"
            : getFilterMode(player) == RecipientListFilterMode.ALL
                ? "recipient-filter-all"
                : "recipient-filter-offline", createFilterButton(player)));
        inventory.setItem(NEXT_SLOT, plugin.getGuiAppearanceManager().applyRole(player, clampedPage < totalPages - 1
            ? "next-page"
            : "no-next-page", createNextButton(player, clampedPage < totalPages - 1)));

        player.openInventory(inventory);
    }

    /**
     * Checks the base title of every locale, so the inventory is recognised whichever language it
     * was opened in; the separator must follow the base title, so a bare base title does not
     * match.
     */
    public boolean isTitle(String title) {
        if (title == null) {
            return false;
        }

        for (MailboxGUILocale locale : MailboxGUILocale.values()) {
            String localizedBase = getLocaleMessage(locale, "gui-package-target-title");
            if (title.startsWith(localizedBase + TITLE_SEPARATOR)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the presence of a string under targetUuidKey marks a target; filler panes and control
     * buttons never carry it.
     */
    public boolean isTargetItem(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(targetUuidKey, PersistentDataType.STRING);
    }

    /**
     * Returns null for non-target items and for empty or malformed UUID strings, so callers only
     * need a null check.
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
     * Converts the one-based counter at the end of the title to a zero-based page. For "... | 3/7"
     * the result is 2, and "0/5" gives max(0, -1) = 0. If there is no match, or the digits
     * overflow an int, the result is 0.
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
        // Shows page + 1, so the counter is one-based; getPageFromTitle undoes this.
        return plugin.getMessageManager().getRawMessage(player, "gui-package-target-title") + TITLE_SEPARATOR + (page + 1) + "/" + totalPages;
    }

    private ItemStack createTargetItem(Player viewer, MailboxData data, int slot) {
        // A null or blank name falls back to the localized unknown-player text.
        String playerName = data.getLastKnownName() != null && !data.getLastKnownName().isBlank()
                ? data.getLastKnownName()
                : plugin.getMessageManager().getRawMessage(viewer, "gui-common-unknown-player");
        boolean online = isOnline(data);

        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // The section-sign prefix applies the white and bold formatting codes to the name.
            meta.setDisplayName("§f§l" + playerName);
            meta.setLore(buildTargetLore(viewer, data, online, plugin.getMessageManager().getRawMessage(viewer, "gui-package-target-player-lore-1")));
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            // Entries without an owner UUID reach here under ALL or OFFLINE because isOnline returns
            // false for them; they get no UUID tag, so isTargetItem will not treat them as recipients.
            if (data.getOwnerUuid() != null) {
                meta.getPersistentDataContainer().set(targetUuidKey, PersistentDataType.STRING, data.getOwnerUuid().toString());
            }
            item.setItemMeta(meta);
        }

        // The online flag is passed on so the appearance manager can style online and offline
        // recipients differently.
        return plugin.getGuiAppearanceManager().applyRecipient(viewer, online, item);
    }

    /**
     * Lore order is: the given first line, a status line, then an optional world line. The server
     * variant of the status needs the owner online and a non-blank server name the bridge allows
     * to show; the world line does not depend on online status.
     */
    private List<String> buildTargetLore(Player viewer, MailboxData data, boolean online, String firstLine) {
        List<String> lore = new java.util.ArrayList<>();
        lore.add(firstLine);
        NetworkPlayerIndexRecordView networkRecord = getNetworkRecord(data);
        if (online && networkRecord != null && shouldShowNetworkServer(networkRecord)) {
            lore.add(plugin.getMessageManager().getRawMessage(viewer, "gui-common-status-online-server")
                    .replace("%server%", networkRecord.lastSeenServerDisplayName()));
        } else {
            lore.add(plugin.getMessageManager().getRawMessage(viewer, online ? "gui-common-status-online" : "gui-common-status-offline"));
        }
        if (networkRecord != null && shouldShowNetworkWorld(networkRecord)) {
            lore.add(plugin.getMessageManager().getRawMessage(viewer, "gui-common-status-world")
                    .replace("%world%", networkRecord.lastSeenWorld()));
        }
        return lore;
    }

    /**
     * Returns null when the entry has no owner UUID, when the bridge is missing or disabled, or
     * when the bridge has no record for that owner. Otherwise it copies just the server display
     * name and world into the local view record.
     */
    private NetworkPlayerIndexRecordView getNetworkRecord(MailboxData data) {
        if (data == null || data.getOwnerUuid() == null || plugin.getNetworkBridge() == null || !plugin.getNetworkBridge().isEnabled() || plugin.getNetworkBridge() == null) {
            return null;
        }
        NetworkPlayerRecord record = plugin.getNetworkBridge().findByUuid(data.getOwnerUuid());
        return record == null
                ? null
                : new NetworkPlayerIndexRecordView(record.lastSeenServerDisplayName(), record.lastSeenWorld());
    }

    /**
     * The bridge's show-server setting must be on and the stored server name must be non-blank.
     */
    private boolean shouldShowNetworkServer(NetworkPlayerIndexRecordView record) {
        return record != null
                && plugin.getNetworkBridge() != null
                && plugin.getNetworkBridge().isShowServerInRecipientList()
                && record.lastSeenServerDisplayName() != null
                && !record.lastSeenServerDisplayName().isBlank();
    }

    /**
     * Same check as for the server, using the show-world setting and the stored world name.
     */
    private boolean shouldShowNetworkWorld(NetworkPlayerIndexRecordView record) {
        return record != null
                && plugin.getNetworkBridge() != null
                && plugin.getNetworkBridge().isShowWorldInRecipientList()
                && record.lastSeenWorld() != null
                && !record.lastSeenWorld().isBlank();
    }

    private record NetworkPlayerIndexRecordView(String lastSeenServerDisplayName, String lastSeenWorld) { }

    /**
     * When disabled, the button is a gray dye using the no-previous text keys instead of an arrow.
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

    /**
     * Mirrors createPreviousButton, using the next-page text keys.
     */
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

    /**
     * A barrier item using the back text keys; open places it in BACK_SLOT under the "back" role.
     */
    private ItemStack createCancelButton(Player player) {
        return createItem(Material.BARRIER,
                plugin.getMessageManager().getRawMessage(player, "gui-common-back-name"),
                List.of(plugin.getMessageManager().getRawMessage(player, "gui-common-back-lore-1")));
    }

    /**
     * Advances the stored mode to current.next() without reopening the inventory; the caller must
     * call open again to show the new filter. A null player is ignored.
     */
    public void cycleFilter(Player player) {
        if (player == null) {
            return;
        }
        RecipientListFilterMode current = getFilterMode(player);
        filterModes.put(player.getUniqueId(), current.next());
    }

    /**
     * ONLINE is the default both for a null player and for a viewer who has never cycled the
     * filter.
     */
    private RecipientListFilterMode getFilterMode(Player player) {
        if (player == null) {
            return RecipientListFilterMode.ONLINE;
        }
        return filterModes.getOrDefault(player.getUniqueId(), RecipientListFilterMode.ONLINE);
    }

    /**
     * Null entries are always dropped. ONLINE keeps only online owners, OFFLINE keeps only offline
     * ones, and any other mode, such as ALL, keeps every non-null entry.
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
     * An entry without an owner UUID is never online. A local online player counts first;
     * otherwise network presence is consulted only when the bridge is enabled and set to use
     * network presence.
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
        // Admin multi-recipient mode swaps all three text keys for their admin variants.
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

    /**
     * The mode itself supplies the icon material, the name key and both lore keys.
     */
    private ItemStack createFilterButton(Player player) {
        RecipientListFilterMode filterMode = getFilterMode(player);
        return createItem(filterMode.getIcon(),
            plugin.getMessageManager().getRawMessage(player, filterMode.getNameKey()),
            List.of(
                plugin.getMessageManager().getRawMessage(player, filterMode.getLoreKey1()),
                plugin.getMessageManager().getRawMessage(player, filterMode.getLoreKey2())
            ));
    }

    /**
     * The count shows the number of targets after filtering, not the number of mailboxes passed to
     * open.
     */
    private ItemStack createInfoItem(Player player, int page, int totalPages, int totalTargets) {
        return createItem(Material.BOOK,
            plugin.getMessageManager().getRawMessage(player, "gui-package-target-info-name"),
            List.of(
                plugin.getMessageManager().getRawMessage(player, "gui-common-page-lore-1")
                    .replace("%current%", String.valueOf(page + 1))
                    .replace("%total%", String.valueOf(totalPages)),
                plugin.getMessageManager().getRawMessage(player, "gui-package-target-info-lore-2")
                    .replace("%count%", String.valueOf(totalTargets))
            ));
    }

    /**
     * A null lore leaves the lore unset. Every item built here hides attributes, and if the item
     * has no meta it is returned plain.
     */
    private ItemStack createItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore != null) {
                meta.setLore(lore);
            }
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Reads "messages." + path from that locale's config and colorizes it. If the config or the
     * key is missing, it falls back to the manager's raw message without a player. isTitle only
     * matches when this result equals the base title that buildTitle produced for the viewer.
     */
    private String getLocaleMessage(MailboxGUILocale locale, String path) {
        org.bukkit.configuration.file.YamlConfiguration config = plugin.getMessageManager().getLocaleConfig(locale);
        if (config == null) {
            return plugin.getMessageManager().getRawMessage(path);
        }
        String value = config.getString("messages." + path);
        if (value == null) {
            return plugin.getMessageManager().getRawMessage(path);
        }
        return plugin.getMessageManager().colorize(value);
    }
}
