/*
 * Shows a paged chest menu of mailbox owners that the viewer can pick as a money recipient. open
 * filters the supplied mailboxes by the viewer's stored online, offline or all mode, sorts them by
 * name, and lays out one page of up to 45 paper items above a row of navigation, info, name-entry
 * and filter buttons. Each target item stores its owner's UUID as a string under a plugin key,
 * which isTargetItem and getTargetUuid read back from a clicked item. The page number is written
 * into the title and recovered by getPageFromTitle, and isTitle recognizes the title in every
 * locale. Online state comes from this server first and from the network bridge otherwise.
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

/**
 * Paged target picker for money sending, with a per-viewer online/offline
 * filter. Target items carry the recipient UUID in their persistent data.
 */
public class MoneyTargetGUI {

    /**
     * The inventory has six rows of nine. Slots 0 to 44 hold targets and slots 45 to 53 hold
     * controls, so TARGETS_PER_PAGE must equal INVENTORY_SIZE minus nine.
     */
    private static final int INVENTORY_SIZE = 54;
    private static final int TARGETS_PER_PAGE = 45;
    /**
     * Joins the localized base title to the page text. isTitle depends on exactly this separator
     * following the base.
     */
    private static final String TITLE_SEPARATOR = " | ";
    /**
     * Matches the trailing current/total pair, so "Send | 3/7" gives groups 3 and 7. The $ anchor
     * ties the match to the end of the title.
     */
    private static final Pattern PAGE_PATTERN = Pattern.compile("(\\d+)\\s*/\\s*(\\d+)$");

    private final MailboxGUIPlugin plugin;
    /**
     * createTargetItem writes this key, and isTargetItem and getTargetUuid read it back, so all
     * three must use the same instance field.
     */
    private final NamespacedKey targetUuidKey;

    /** Per-viewer filter mode for the target list; defaults to online. */
    private final Map<UUID, RecipientListFilterMode> filterModes = new ConcurrentHashMap<>();

    public MoneyTargetGUI(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
        this.targetUuidKey = new NamespacedKey(plugin, "money_target_uuid");
    }

    public void open(Player player, List<MailboxData> registeredMailboxes, int page) {
        open(player, registeredMailboxes, page, false);
    }

    /**
     * adminMultiRecipientMode only changes the text of the type-name button. Filtering, sorting
     * and paging are the same in both modes.
     */
    public void open(Player player, List<MailboxData> registeredMailboxes, int page, boolean adminMultiRecipientMode) {
        List<MailboxData> filteredMailboxes = filterTargets(player, registeredMailboxes);
        // Sorting mutates filteredMailboxes, but filterTargets always builds a new list, so the
        // caller's list keeps its order. Null names sort as empty strings and therefore come
        // first, and the comparison ignores case.
        filteredMailboxes.sort(Comparator.comparing(
                mailbox -> mailbox.getLastKnownName() == null ? "" : mailbox.getLastKnownName(),
                String.CASE_INSENSITIVE_ORDER
        ));

        // There is at least one page even when the list is empty. For example, 0 targets gives 1
        // page, 45 gives 1, and 46 gives ceil(46/45) = 2.
        int maxPage = Math.max(1, (int) Math.ceil((double) filteredMailboxes.size() / TARGETS_PER_PAGE));
        // Clamps the requested zero-based page into range. Page 5 with maxPage 2 opens index 1,
        // and a negative page opens index 0.
        int currentPage = Math.max(0, Math.min(page, maxPage - 1));

        String title = buildTitle(player, currentPage, maxPage);
        Inventory inventory = Bukkit.createInventory(null, INVENTORY_SIZE, title);

        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ", null);
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, plugin.getGuiAppearanceManager().apply(player, "defaults.filler", filler));
        }

        // With currentPage 1, targets 45 to 89 are shown, or fewer on the last page. They are
        // placed into slots counting up from 0.
        int startIndex = currentPage * TARGETS_PER_PAGE;
        int endIndex = Math.min(startIndex + TARGETS_PER_PAGE, filteredMailboxes.size());
        int slot = 0;

        for (int i = startIndex; i < endIndex; i++) {
            inventory.setItem(slot, createTargetItem(player, filteredMailboxes.get(i),  slot));
            slot++;
        }

        // The control row uses slot 45 for previous, 48 for back, 49 for info, 50 for typing a
        // name, 51 for the filter and 53 for next. Slots 46, 47 and 52 keep the filler. Each
        // paging button's role follows its enabled or disabled state.
        inventory.setItem(45, plugin.getGuiAppearanceManager().applyRole(player, currentPage > 0 ? "previous-page" : "no-previous-page", createPreviousButton(player, currentPage > 0)));
        inventory.setItem(48, plugin.getGuiAppearanceManager().applyRole(player, "back", createCancelButton(player)));
        inventory.setItem(49, plugin.getGuiAppearanceManager().applyRole(player, "info", createInfoItem(player, currentPage, maxPage, filteredMailboxes.size())));
        inventory.setItem(50, plugin.getGuiAppearanceManager().applyRole(player, "type-recipient-name", createTypeNameButton(player, adminMultiRecipientMode)));
        // The appearance role follows the viewer's current mode. ONLINE and ALL have their own
        // roles, and any other mode falls through to the offline role.
        inventory.setItem(51, plugin.getGuiAppearanceManager().applyRole(player,
                getFilterMode(player) == RecipientListFilterMode.ONLINE ? "recipient-filter-online"
                        : getFilterMode(player) == RecipientListFilterMode.ALL ? "recipient-filter-all"
                        : "recipient-filter-offline",
                createFilterButton(player)));
        inventory.setItem(53, plugin.getGuiAppearanceManager().applyRole(player, currentPage < maxPage - 1 ? "next-page" : "no-next-page", createNextButton(player, currentPage < maxPage - 1)));

        player.openInventory(inventory);
    }

    /**
     * Recognizes the title in any locale by checking whether it starts with that locale's base
     * title followed by the separator, as buildTitle writes it. A null title is never a match.
     */
    public boolean isTitle(String title) {
        if (title == null) {
            return false;
        }

        for (MailboxGUILocale locale : MailboxGUILocale.values()) {
            String base = getLocaleMessage(locale, "gui-money-target-title");
            if (title.startsWith(base + TITLE_SEPARATOR)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only items carrying a string under targetUuidKey count. Filler, control buttons and target
     * items built for a mailbox without an owner UUID all return false.
     */
    public boolean isTargetItem(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return false;
        }

        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(targetUuidKey, PersistentDataType.STRING);
    }

    /**
     * Returns null instead of throwing when the item is not a target, the stored value is empty,
     * or the value does not parse as a UUID.
     */
    public UUID getTargetUuid(ItemStack item) {
        if (!isTargetItem(item)) {
            return null;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return null;
        }

        String raw = meta.getPersistentDataContainer().get(targetUuidKey, PersistentDataType.STRING);
        if (raw == null || raw.isEmpty()) {
            return null;
        }

        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Reads back the page written by buildTitle, so "Send | 3/7" yields zero-based page 2. A title
     * without the pattern, or a number too large for an int, yields 0, and open clamps any value
     * out of range.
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
     * The page is shown one-based, so index 0 of 3 pages becomes "base | 1/3".
     */
    private String buildTitle(Player player, int page, int maxPage) {
        String base = plugin.getMessageManager().getRawMessage(player, "gui-money-target-title");
        return base + TITLE_SEPARATOR + (page + 1) + "/" + maxPage;
    }

    /**
     * Builds one paper item for a recipient, falling back to a localized unknown-player name when
     * the last known name is missing or blank. The UUID is stored only when the owner UUID is
     * present. The item returned by applyRecipient, which is chosen by online state, replaces the
     * item built here.
     */
    private ItemStack createTargetItem(Player viewer, MailboxData targetMailbox,  int previewSlot) {
        String name = targetMailbox.getLastKnownName();
        if (name == null || name.isBlank()) {
            name = plugin.getMessageManager().getRawMessage(viewer, "gui-common-unknown-player");
        }

        boolean online = isOnline(targetMailbox);

        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // §f and §l are Minecraft formatting codes for white and bold, prefixed to the raw
            // name.
            meta.setDisplayName("§f§l" + name);
            meta.setLore(buildTargetLore(viewer, targetMailbox, online,
                    plugin.getMessageManager().getRawMessage(viewer, "gui-money-target-player-lore-1")));
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            if (targetMailbox.getOwnerUuid() != null) {
                meta.getPersistentDataContainer().set(targetUuidKey, PersistentDataType.STRING, targetMailbox.getOwnerUuid().toString());
            }
            item.setItemMeta(meta);
        }

        item = plugin.getGuiAppearanceManager().applyRecipient(viewer, online, item);
        return item;
    }

    /**
     * Lore is the type line, then one status line, then an optional world line. The server form of
     * the status line needs the target to be online, a network record to exist and the bridge to
     * be set to show servers; otherwise a plain online or offline line is used. The world line
     * needs only a record and the bridge's world setting, so it can appear for offline targets
     * too.
     */
    private List<String> buildTargetLore(Player viewer, MailboxData target, boolean online, String typeLine) {
        List<String> lore = new ArrayList<>();
        lore.add(typeLine);

        NetworkPlayerIndexRecordView networkRecord = getNetworkRecord(target);
        if (online && networkRecord != null && shouldShowNetworkServer(networkRecord)) {
            lore.add(plugin.getMessageManager().getRawMessage(viewer, "gui-common-status-online-server")
                    .replace("%server%", networkRecord.lastSeenServerDisplayName()));
        } else {
            lore.add(plugin.getMessageManager().getRawMessage(viewer,
                    online ? "gui-common-status-online" : "gui-common-status-offline"));
        }

        if (networkRecord != null && shouldShowNetworkWorld(networkRecord)) {
            lore.add(plugin.getMessageManager().getRawMessage(viewer, "gui-common-status-world")
                    .replace("%world%", networkRecord.lastSeenWorld()));
        }

        return lore;
    }

    /**
     * Returns null when there is no target or owner UUID, when the bridge is absent or disabled,
     * or when the bridge has no record for the UUID. Otherwise it copies the server display name
     * and world into the local view record.
     */
    private NetworkPlayerIndexRecordView getNetworkRecord(MailboxData target) {
        if (target == null || target.getOwnerUuid() == null || plugin.getNetworkBridge() == null || !plugin.getNetworkBridge().isEnabled() || plugin.getNetworkBridge() == null) {
            return null;
        }
        NetworkPlayerRecord record = plugin.getNetworkBridge().findByUuid(target.getOwnerUuid());
        if (record == null) {
            return null;
        }
        return new NetworkPlayerIndexRecordView(record.lastSeenServerDisplayName(), record.lastSeenWorld());
    }

    private boolean shouldShowNetworkServer(NetworkPlayerIndexRecordView record) {
        return record != null && plugin.getNetworkBridge() != null
                && plugin.getNetworkBridge().isShowServerInRecipientList()
                && record.lastSeenServerDisplayName() != null
                && !record.lastSeenServerDisplayName().isBlank();
    }

    private boolean shouldShowNetworkWorld(NetworkPlayerIndexRecordView record) {
        return record != null && plugin.getNetworkBridge() != null
                && plugin.getNetworkBridge().isShowWorldInRecipientList()
                && record.lastSeenWorld() != null
                && !record.lastSeenWorld().isBlank();
    }

    /**
     * Holds just the two fields the lore needs from a bridge record.
     */
    private record NetworkPlayerIndexRecordView(String lastSeenServerDisplayName, String lastSeenWorld) {
    }

    private ItemStack createPreviousButton(Player player, boolean enabled) {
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
     * Advances the viewer's stored mode to that mode's next value. The menu is not redrawn here,
     * so it has to be reopened to show the new filter.
     */
    public void cycleFilter(Player player) {
        if (player == null) {
            return;
        }

        RecipientListFilterMode oldMode = getFilterMode(player);
        filterModes.put(player.getUniqueId(), oldMode.next());
    }

    /**
     * A null player, or a viewer with no stored entry, gets ONLINE.
     */
    private RecipientListFilterMode getFilterMode(Player player) {
        if (player == null) {
            return RecipientListFilterMode.ONLINE;
        }

        return filterModes.getOrDefault(player.getUniqueId(), RecipientListFilterMode.ONLINE);
    }

    /**
     * Returns a new list, which is empty for null or empty input, and skips null entries. ONLINE
     * drops offline targets, OFFLINE drops online ones, and any other mode such as ALL keeps both.
     */
    private List<MailboxData> filterTargets(Player viewer, List<MailboxData> registeredMailboxes) {
        List<MailboxData> filtered = new ArrayList<>();
        if (registeredMailboxes == null || registeredMailboxes.isEmpty()) {
            return filtered;
        }

        RecipientListFilterMode mode = getFilterMode(viewer);

        for (MailboxData target : registeredMailboxes) {
            if (target == null) {
                continue;
            }

            boolean online = isOnline(target);

            if (mode == RecipientListFilterMode.ONLINE && !online) {
                continue;
            }

            if (mode == RecipientListFilterMode.OFFLINE && online) {
                continue;
            }

            filtered.add(target);
        }

        return filtered;
    }

    /**
     * A target without an owner UUID counts as offline. A player online on this server counts
     * first. Otherwise the network bridge decides, but only when it exists, is enabled and has
     * network presence turned on.
     */
    private boolean isOnline(MailboxData target) {
        if (target == null || target.getOwnerUuid() == null) {
            return false;
        }

        Player targetPlayer = Bukkit.getPlayer(target.getOwnerUuid());
        if (targetPlayer != null && targetPlayer.isOnline()) {
            return true;
        }

        return plugin.getNetworkBridge() != null && plugin.getNetworkBridge().isEnabled() && plugin.getNetworkBridge().isUseNetworkPresence()
                && plugin.getNetworkBridge() != null && plugin.getNetworkBridge().isPlayerOnline(target.getOwnerUuid());
    }

    /**
     * Admin mode swaps in the admin-specific name and lore keys, while the material stays the
     * same.
     */
    private ItemStack createTypeNameButton(Player player, boolean adminMode) {
        String nameKey = adminMode ? "gui-target-type-name-admin-name" : "gui-target-type-name-name";
        String lore1Key = adminMode ? "gui-target-type-name-admin-lore-1" : "gui-target-type-name-lore-1";
        String lore2Key = adminMode ? "gui-target-type-name-admin-lore-2" : "gui-target-type-name-lore-2";
        return createItem(
                Material.NAME_TAG,
                plugin.getMessageManager().getRawMessage(player, nameKey),
                List.of(
                        plugin.getMessageManager().getRawMessage(player, lore1Key),
                        plugin.getMessageManager().getRawMessage(player, lore2Key)
                )
        );
    }

    /**
     * The icon, name and both lore lines all come from the current mode, so the button describes
     * the mode now active.
     */
    private ItemStack createFilterButton(Player player) {
        RecipientListFilterMode mode = getFilterMode(player);

        return createItem(
                mode.getIcon(),
                plugin.getMessageManager().getRawMessage(player, mode.getNameKey()),
                List.of(
                        plugin.getMessageManager().getRawMessage(player, mode.getLoreKey1()),
                        plugin.getMessageManager().getRawMessage(player, mode.getLoreKey2())
                )
        );
    }

    /**
     * Shows the page one-based next to the total. The count placeholder receives the number of
     * targets that passed the filter, not the number of registered mailboxes.
     */
    private ItemStack createInfoItem(Player player, int page, int maxPage, int targetCount) {
        return createItem(
                Material.BOOK,
                plugin.getMessageManager().getRawMessage(player, "gui-money-target-info-name"),
                List.of(
                        plugin.getMessageManager().getRawMessage(player, "gui-common-page-lore-1")
                                .replace("%current%", String.valueOf(page + 1))
                                .replace("%total%", String.valueOf(maxPage)),
                        plugin.getMessageManager().getRawMessage(player, "gui-money-target-info-lore-2")
                                .replace("%count%", String.valueOf(targetCount))
                )
        );
    }

    /**
     * When the item has no meta, the bare item is returned. A null lore leaves the lore unset.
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
     * Reads the key from the given locale's file instead of the viewer's, and colorizes the value.
     * If the locale config or the key is missing, it falls back to the message manager's default
     * lookup for the key.
     */
    private String getLocaleMessage(MailboxGUILocale locale, String key) {
        YamlConfiguration localeConfig = plugin.getMessageManager().getLocaleConfig(locale);
        if (localeConfig == null) {
            return plugin.getMessageManager().getRawMessage(key);
        }

        String value = localeConfig.getString("messages." + key);
        if (value == null) {
            return plugin.getMessageManager().getRawMessage(key);
        }

        return plugin.getMessageManager().colorize(value);
    }

}
