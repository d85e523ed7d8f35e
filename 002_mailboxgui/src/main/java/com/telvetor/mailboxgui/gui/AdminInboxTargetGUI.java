/*
 * Builds a paged six-row chest inventory from which an admin picks a mailbox owner, and recognises
 * that inventory and its items when clicks come back. open filters the registered mailboxes by the
 * viewer's filter mode, sorts them by last known name, fills up to 45 target slots and puts the
 * controls in the bottom row. The page number travels in the title as "current/total" after a
 * localised base and a separator, so isTitle and getPageFromTitle can recover the state from the
 * title alone. Target items carry the owner UUID in a persistent data tag, which getTargetUuid
 * reads back. Filter modes are kept per viewer; cycleFilter only changes the stored mode, and the
 * inventory shows the change the next time open runs.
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

public class AdminInboxTargetGUI {

    /**
     * Six rows of nine slots. The last row, slots 45 to 53, holds the controls.
     */
    private static final int INVENTORY_SIZE = 54;
    /**
     * Five full rows, slots 0 to 44, hold targets, so page size and the control row never overlap.
     */
    private static final int TARGETS_PER_PAGE = 45;
    /**
     * buildTitle and isTitle both use this separator, so the title's prefix test depends on it
     * staying the same in both.
     */
    private static final String TITLE_SEPARATOR = " | ";
    /**
     * Anchored at the end of the title, so "Inbox | 3/7" or "3 / 7" matches; group 1 is the
     * one-based current page.
     */
    private static final Pattern PAGE_PATTERN = Pattern.compile("(\\d+)\\s*/\\s*(\\d+)$");

    private final MailboxGUIPlugin plugin;
    /**
     * Tag placed only on target items, which lets clicks on filler and control items be told apart
     * from clicks on targets.
     */
    private final NamespacedKey targetUuidKey;
    /**
     * Filter mode per viewer UUID; a viewer with no entry is treated as ONLINE.
     */
    private final Map<UUID, RecipientListFilterMode> filterModes = new ConcurrentHashMap<>();

    public AdminInboxTargetGUI(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
        this.targetUuidKey = new NamespacedKey(plugin, "admin_inbox_target_uuid");
    }

    public void open(Player player, List<MailboxData> registeredMailboxes, int page) {
        // filterTargets returns a fresh list, so the sort below does not reorder the caller's
        // list.
        List<MailboxData> sorted = filterTargets(player, registeredMailboxes);
        // Null names sort as empty strings and so come first; comparison ignores case.
        sorted.sort(Comparator.comparing(data -> data.getLastKnownName() == null ? "" : data.getLastKnownName(),
                String.CASE_INSENSITIVE_ORDER));

        // Example: 90 targets give 2 pages and 91 give 3; with 0 targets, Math.max keeps the count
        // at 1 so the page clamp below stays valid.
        int totalPages = Math.max(1, (int) Math.ceil(sorted.size() / (double) TARGETS_PER_PAGE));
        // Out-of-range requests are pulled back, e.g. page 5 with 2 pages shows page index 1 and a
        // negative page shows 0.
        int clampedPage = Math.max(0, Math.min(page, totalPages - 1));
        Inventory inventory = Bukkit.createInventory(null, INVENTORY_SIZE, buildTitle(player, clampedPage, totalPages));

        // Every slot is filled first so that slots left unused by targets or controls still show a
        // pane.
        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ", null);
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, plugin.getGuiAppearanceManager().apply(player, "defaults.filler", filler));
        }

        if (sorted.isEmpty()) {
            // Slot 22 is the middle of the third row.
            inventory.setItem(22, plugin.getGuiAppearanceManager().applyRole(player, "empty",
                    createEmptyStateItem(player)));
        } else {
            // Page index 1 starts at target 45 and ends at min(90, size); slot restarts at 0, so
            // it never passes 44.
            int start = clampedPage * TARGETS_PER_PAGE;
            int end = Math.min(start + TARGETS_PER_PAGE, sorted.size());
            int slot = 0;
            for (int i = start; i < end; i++) {
                inventory.setItem(slot, createTargetItem(player, sorted.get(i), slot));
                slot++;
            }
        }

        // The appearance role follows the enabled state, so the styling matches whether a previous
        // page exists.
        inventory.setItem(45, plugin.getGuiAppearanceManager().applyRole(
                player,
                clampedPage > 0 ? "previous-page" : "no-previous-page",
                createPreviousButton(player, clampedPage > 0)));
        inventory.setItem(48, plugin.getGuiAppearanceManager().applyRole(player, "back", createCancelButton(player)));
        inventory.setItem(49, plugin.getGuiAppearanceManager().applyRole(player, "info",
                createInfoItem(player, clampedPage, totalPages, sorted.size())));
        inventory.setItem(50, plugin.getGuiAppearanceManager().applyRole(player, "type-recipient-name",
                createTypeNameButton(player)));
        // Any mode other than ONLINE or ALL takes the offline role.
        inventory.setItem(51, plugin.getGuiAppearanceManager().applyRole(
                player,
                getFilterMode(player) == RecipientListFilterMode.ONLINE
                        ? "recipient-filter-online"
                        : (getFilterMode(player) == RecipientListFilterMode.ALL
                        ? "recipient-filter-all"
                        : "recipient-filter-offline"),
                createFilterButton(player)));
        inventory.setItem(53, plugin.getGuiAppearanceManager().applyRole(player, clampedPage < totalPages - 1 ? "next-page" : "no-next-page",
                createNextButton(player, clampedPage < totalPages - 1)));

        player.openInventory(inventory);
    }

    /**
     * Accepts the title in any locale so recognition does not hinge on the viewer's current
     * language setting; only the prefix is compared, since the page part varies.
     */
    public boolean isTitle(String title) {
        if (title == null) {
            return false;
        }
        for (MailboxGUILocale locale : MailboxGUILocale.values()) {
            String localizedBase = getLocaleMessage(locale, "gui-admin-inbox-target-title");
            if (title.startsWith(localizedBase + TITLE_SEPARATOR)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Filler and control items never carry the UUID tag, so only target items pass.
     */
    public boolean isTargetItem(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(targetUuidKey, PersistentDataType.STRING);
    }

    /**
     * Returns null for untagged items, empty values and strings that UUID.fromString rejects, so
     * callers must check for null.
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
     * Returns a zero-based page: "… | 3/7" gives 2 and "0/7" gives 0; titles without the pattern,
     * and digit runs too long for an int, also give 0.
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

    /**
     * Writes page + 1, matching the one-based value that getPageFromTitle subtracts 1 from.
     */
    private String buildTitle(Player player, int page, int totalPages) {
        return plugin.getMessageManager().getRawMessage(player, "gui-admin-inbox-target-title")
                + TITLE_SEPARATOR
                + (page + 1)
                + "/"
                + totalPages;
    }

    private ItemStack createTargetItem(Player viewer, MailboxData data, int slot) {
        // Blank names are replaced by the localised unknown-player text, but sorting in open still
        // used the raw name.
        String playerName = data.getLastKnownName() == null || data.getLastKnownName().isBlank()
                ? plugin.getMessageManager().getRawMessage(viewer, "gui-common-unknown-player")
                : data.getLastKnownName();
        // Computed once so the lore and the appearance styling agree on the same status.
        boolean online = isOnline(data);
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§f§l" + playerName);
            meta.setLore(buildTargetLore(viewer, data, online, plugin.getMessageManager().getRawMessage(viewer, "gui-admin-inbox-target-player-lore-1")));
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            // Entries without an owner UUID reach here under ALL or OFFLINE because isOnline returns
            // false for them; they get no UUID tag, so isTargetItem will not treat them as recipients.
            if (data.getOwnerUuid() != null) {
                meta.getPersistentDataContainer().set(targetUuidKey, PersistentDataType.STRING, data.getOwnerUuid().toString());
            }
            item.setItemMeta(meta);
        }
        // Styling is applied after the tag is set, with the online flag selecting the recipient
        // look.
        return plugin.getGuiAppearanceManager().applyRecipient(viewer, online, item);
    }

    private ItemStack createEmptyStateItem(Player player) {
        return createItem(
                Material.BOOK,
                plugin.getMessageManager().getRawMessage(player, "gui-admin-inbox-target-empty-name"),
                List.of(
                        plugin.getMessageManager().getRawMessage(player, "gui-admin-inbox-target-empty-lore-1"),
                        plugin.getMessageManager().getRawMessage(player, "gui-admin-inbox-target-empty-lore-2")
                )
        );
    }

    /**
     * The first line is passed in. The second is the server-aware online line when a network
     * record shows a server, and otherwise the plain online or offline line. A world line is added
     * for any record that allows it, online or not.
     */
    private List<String> buildTargetLore(Player viewer, MailboxData data, boolean online, String firstLine) {
        List<String> lore = new ArrayList<>();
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
     * Yields null unless the bridge exists, is enabled and knows the owner UUID. Only the server
     * display name and world are copied into the local view.
     */
    private NetworkPlayerIndexRecordView getNetworkRecord(MailboxData data) {
        if (data == null || data.getOwnerUuid() == null || plugin.getNetworkBridge() == null || !plugin.getNetworkBridge().isEnabled()) {
            return null;
        }
        if (plugin.getNetworkBridge() == null) {
            return null;
        }
        NetworkPlayerRecord record = plugin.getNetworkBridge().findByUuid(data.getOwnerUuid());
        if (record == null) {
            return null;
        }
        return new NetworkPlayerIndexRecordView(record.lastSeenServerDisplayName(), record.lastSeenWorld());
    }

    /**
     * Showing the server needs both the bridge setting and a non-blank name, so an empty name
     * falls back to the plain online line.
     */
    private boolean shouldShowNetworkServer(NetworkPlayerIndexRecordView record) {
        return record != null
                && plugin.getNetworkBridge() != null
                && plugin.getNetworkBridge().isShowServerInRecipientList()
                && record.lastSeenServerDisplayName() != null
                && !record.lastSeenServerDisplayName().isBlank();
    }

    /**
     * Like the server check, but uses the world setting and the world value.
     */
    private boolean shouldShowNetworkWorld(NetworkPlayerIndexRecordView record) {
        return record != null
                && plugin.getNetworkBridge() != null
                && plugin.getNetworkBridge().isShowWorldInRecipientList()
                && record.lastSeenWorld() != null
                && !record.lastSeenWorld().isBlank();
    }

    /**
     * Holds just the two fields the lore uses.
     */
    private record NetworkPlayerIndexRecordView(String lastSeenServerDisplayName, String lastSeenWorld) {
    }

    private ItemStack createPreviousButton(Player player, boolean enabled) {
        // When there is no previous page, a gray dye with its own text stands in for the arrow.
        if (!enabled) {
            return createItem(
                    Material.GRAY_DYE,
                    plugin.getMessageManager().getRawMessage(player, "gui-common-no-previous-name"),
                    List.of(plugin.getMessageManager().getRawMessage(player, "gui-common-no-previous-lore-1"))
            );
        }
        return createItem(
                Material.ARROW,
                plugin.getMessageManager().getRawMessage(player, "gui-common-previous-name"),
                List.of(plugin.getMessageManager().getRawMessage(player, "gui-common-previous-lore-1"))
        );
    }

    private ItemStack createNextButton(Player player, boolean enabled) {
        // Mirrors the previous button, using the next-page message keys.
        if (!enabled) {
            return createItem(
                    Material.GRAY_DYE,
                    plugin.getMessageManager().getRawMessage(player, "gui-common-no-next-name"),
                    List.of(plugin.getMessageManager().getRawMessage(player, "gui-common-no-next-lore-1"))
            );
        }
        return createItem(
                Material.ARROW,
                plugin.getMessageManager().getRawMessage(player, "gui-common-next-name"),
                List.of(plugin.getMessageManager().getRawMessage(player, "gui-common-next-lore-1"))
        );
    }

    private ItemStack createCancelButton(Player player) {
        return createItem(
                Material.BARRIER,
                plugin.getMessageManager().getRawMessage(player, "gui-common-back-name"),
                List.of(plugin.getMessageManager().getRawMessage(player, "gui-common-back-lore-1"))
        );
    }

    /**
     * A null player is ignored; otherwise the current mode, ONLINE by default, is replaced by its
     * next() value.
     */
    public void cycleFilter(Player player) {
        if (player == null) {
            return;
        }
        RecipientListFilterMode current = getFilterMode(player);
        filterModes.put(player.getUniqueId(), current.next());
    }

    /**
     * Both a null player and an unset viewer resolve to ONLINE, which matches the default in
     * cycleFilter.
     */
    private RecipientListFilterMode getFilterMode(Player player) {
        if (player == null) {
            return RecipientListFilterMode.ONLINE;
        }
        return filterModes.getOrDefault(player.getUniqueId(), RecipientListFilterMode.ONLINE);
    }

    /**
     * Null or empty input gives an empty list. Null entries are dropped, and under ALL every other
     * entry is kept.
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
     * Entries without an owner UUID count as offline. Otherwise the local server is checked first,
     * and the bridge is asked only when it is enabled and network presence is turned on.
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

    private ItemStack createTypeNameButton(Player player) {
        return createItem(
                Material.NAME_TAG,
                plugin.getMessageManager().getRawMessage(player, "gui-target-type-name-name"),
                List.of(
                        plugin.getMessageManager().getRawMessage(player, "gui-target-type-name-lore-1"),
                        plugin.getMessageManager().getRawMessage(player, "gui-target-type-name-lore-2")
                )
        );
    }

    /**
     * The icon, name and both lore lines all come from the current mode, so the button shows the
     * active filter.
     */
    private ItemStack createFilterButton(Player player) {
        RecipientListFilterMode filterMode = getFilterMode(player);
        return createItem(
                filterMode.getIcon(),
                plugin.getMessageManager().getRawMessage(player, filterMode.getNameKey()),
                List.of(
                        plugin.getMessageManager().getRawMessage(player, filterMode.getLoreKey1()),
                        plugin.getMessageManager().getRawMessage(player, filterMode.getLoreKey2())
                )
        );
    }

    /**
     * totalTargets is the size of the filtered list, not the number shown on this page; e.g. page
     * index 0 of 2 displays "1" and "2".
     */
    private ItemStack createInfoItem(Player player, int page, int totalPages, int totalTargets) {
        return createItem(
                Material.BOOK,
                plugin.getMessageManager().getRawMessage(player, "gui-admin-inbox-target-info-name"),
                List.of(
                        plugin.getMessageManager().getRawMessage(player, "gui-common-page-lore-1")
                                .replace("%current%", String.valueOf(page + 1))
                                .replace("%total%", String.valueOf(totalPages)),
                        plugin.getMessageManager().getRawMessage(player, "gui-admin-inbox-target-info-lore-2")
                                .replace("%count%", String.valueOf(totalTargets))
                )
        );
    }

    /**
     * Null lore leaves the item's default lore in place. Attributes are hidden on every item built
     * here.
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
     * Reads "messages." + path straight from that locale's config and colourises it. If the config
     * or key is missing, it falls back to the manager's lookup without a player.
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
}
