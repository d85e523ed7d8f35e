/*
 * Builds a paged six-row chest listing mailbox owners so an admin can pick one. Owners are sorted
 * by last known name and placed 45 per page above a bottom control row. Each owner item is tagged
 * with the owner's UUID in persistent data, and getTargetUuid reads it back from a clicked item.
 * The title ends with a "current/total" counter, so getPageFromTitle can recover the page from an
 * open view. isTitle recognises the GUI in any locale. The filter button's state is read per
 * viewer from the admin manager each time open runs.
 */
package com.telvetor.mailboxgui.gui;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.model.MailboxData;
import com.telvetor.mailboxgui.model.MailboxGUILocale;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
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
 * 管理员已注册邮箱目标选择 GUI。
 */
public class AdminRegisteredMailboxTargetGUI {

    /**
     * Six rows of nine. Slots 0–44 hold targets and 45–53 form the control row.
     */
    private static final int INVENTORY_SIZE = 54;
    /**
     * Equals the number of slots above the control row. The control row is written after the
     * targets, so a larger value would have its overflow items replaced by filler and buttons.
     */
    private static final int TARGETS_PER_PAGE = 45;
    private static final String TITLE_SEPARATOR = " | ";
    /**
     * Matches only a trailing counter and allows spaces around the slash. For example, "Title | 3
     * / 7" gives group 1 = "3".
     */
    private static final Pattern PAGE_PATTERN = Pattern.compile("(\\d+)\\s*/\\s*(\\d+)$");

    private final MailboxGUIPlugin plugin;
    /**
     * The presence of this key is what marks an item as a selectable target.
     */
    private final NamespacedKey targetUuidKey;

    public AdminRegisteredMailboxTargetGUI(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
        this.targetUuidKey = new NamespacedKey(plugin, "MailboxGUI_admin_registered_target");
    }

    /**
     * Page numbers are zero-based and clamped into range. For example, 46 targets give ceil(46/45)
     * = 2 pages, so a request for page 5 shows page 1 (index 1), which holds one item at slot 0,
     * and page -1 shows page 0.
     */
    public void open(Player player, List<MailboxData> targets, int page) {
        // Sorts a copy so the caller's list keeps its order.
        List<MailboxData> sortedTargets = new ArrayList<>(targets);
        // A null name sorts as an empty string, so those owners come first.
        sortedTargets.sort(Comparator.comparing(
                data -> data.getLastKnownName() == null ? "" : data.getLastKnownName(),
                String.CASE_INSENSITIVE_ORDER
        ));

        // Forcing at least one page keeps safePage at 0 for an empty list instead of clamping to
        // -1.
        int totalPages = Math.max(1, (int) Math.ceil(sortedTargets.size() / (double) TARGETS_PER_PAGE));
        int safePage = Math.max(0, Math.min(page, totalPages - 1));
        Inventory inventory = Bukkit.createInventory(null, INVENTORY_SIZE, buildTitle(player, safePage, totalPages));

        // With nothing to show, a single placeholder goes in slot 22, near the centre of the
        // target area.
        if (sortedTargets.isEmpty()) {
            inventory.setItem(22, plugin.getGuiAppearanceManager().applyRole(
                    player,
                    "empty",
                    createEmptyStateItem(player)
            ));
        } else {
            // Target slots restart at 0 on every page, whatever the list index.
            int start = safePage * TARGETS_PER_PAGE;
            int end = Math.min(start + TARGETS_PER_PAGE, sortedTargets.size());
            int slot = 0;
            for (int i = start; i < end; i++) {
                inventory.setItem(slot, createTargetItem(player, sortedTargets.get(i), slot));
                slot++;
            }
        }

        // Filler covers the whole bottom row first, and the buttons below then overwrite slots 45,
        // 48, 49, 50 and 53.
        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ", null);
        for (int slot = 45; slot <= 53; slot++) {
            inventory.setItem(slot, plugin.getGuiAppearanceManager().apply(player, "defaults.filler", filler));
        }

        // The no-previous variant is a grey dye with its own role, so the slot is never empty.
        inventory.setItem(45, plugin.getGuiAppearanceManager().applyRole(
                player,
                safePage > 0 ? "previous-page" : "no-previous-page",
                createPreviousButton(player, safePage > 0)
        ));
        inventory.setItem(48, plugin.getGuiAppearanceManager().applyRole(player, "back", createBackButton(player)));
        inventory.setItem(49, plugin.getGuiAppearanceManager().applyRole(
                player,
                "info",
                createInfoItem(player, safePage, totalPages, sortedTargets.size())
        ));
        // The same showing-all flag picks both the appearance role and which labels the filter
        // button gets.
        inventory.setItem(50, plugin.getGuiAppearanceManager().applyRole(
                player,
                plugin.getAdminManager().isRegisteredMailboxFilterShowingAll(player.getUniqueId())
                        ? "register-filter-stored" : "register-filter-registered",
                createFilterButton(
                        player,
                        plugin.getAdminManager().isRegisteredMailboxFilterShowingAll(player.getUniqueId())
                )
        ));
        // Disabled on the last page. With one page, both arrows show their disabled variants.
        inventory.setItem(53, plugin.getGuiAppearanceManager().applyRole(
                player,
                safePage < totalPages - 1 ? "next-page" : "no-next-page",
                createNextButton(player, safePage < totalPages - 1)
        ));

        player.openInventory(inventory);
    }

    /**
     * The title text depends on the viewer's locale, so the base title of every locale is tried.
     * The separator must follow, so a bare base title does not match.
     */
    public boolean isTitle(String title) {
        if (title == null) {
            return false;
        }
        for (MailboxGUILocale locale : MailboxGUILocale.values()) {
            String localizedBase = getLocaleMessage(locale, "gui-admin-registered-target-title");
            if (title.startsWith(localizedBase + TITLE_SEPARATOR)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks only that the tag exists, not that it holds a valid UUID.
     */
    public boolean isTargetItem(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(targetUuidKey, PersistentDataType.STRING);
    }

    /**
     * Returns null when the item is untagged, the tag is empty, or it is not a parseable UUID
     * string.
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
     * Converts the one-based counter in the title into a zero-based page. "… | 3/7" gives 2 and "…
     * | 0/7" gives max(0, -1) = 0. A digit run too long for an int throws NumberFormatException
     * and falls back to 0.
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
     * The page is shown one-based. Page index 0 of 2 renders as "base | 1/2".
     */
    private String buildTitle(Player player, int page, int totalPages) {
        return plugin.getMessageManager().getRawMessage(player, "gui-admin-registered-target-title")
                + TITLE_SEPARATOR + (page + 1) + "/" + totalPages;
    }

    /**
     * The name falls back to a localized unknown-player label when it is null or blank. The UUID
     * tag is written only when the owner UUID is non-null, so items without it are not seen as
     * targets.
     */
    private ItemStack createTargetItem(Player viewer, MailboxData data, int slot) {
        String playerName = data.getLastKnownName() == null || data.getLastKnownName().isBlank()
                ? plugin.getMessageManager().getRawMessage(viewer, "gui-common-unknown-player")
                : data.getLastKnownName();

        ItemStack item = new ItemStack(Material.BARREL);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§f§l" + playerName);
            meta.setLore(List.of(
                    plugin.getMessageManager().getRawMessage(viewer, "gui-admin-registered-target-player-lore-1"),
                    plugin.getMessageManager().getRawMessage(viewer, "gui-admin-registered-target-player-lore-2")
                            .replace("%count%", String.valueOf(data.getMailboxCount()))
            ));
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            if (data.getOwnerUuid() != null) {
                meta.getPersistentDataContainer().set(targetUuidKey, PersistentDataType.STRING, data.getOwnerUuid().toString());
            }
            item.setItemMeta(meta);
        }

        // Local presence is checked first. isOnline is also required, so a returned but
        // disconnected player counts as offline.
        Player onlinePlayer = Bukkit.getPlayer(data.getOwnerUuid());
        boolean targetOnline = onlinePlayer != null && onlinePlayer.isOnline();
        // Network presence is asked only when the owner is not online here, and only if the bridge
        // exists, is enabled and is set to use network presence.
        if (!targetOnline
                && plugin.getNetworkBridge() != null
                && plugin.getNetworkBridge().isEnabled()
                && plugin.getNetworkBridge().isUseNetworkPresence()) {
            targetOnline = plugin.getNetworkBridge().isPlayerOnline(data.getOwnerUuid());
        }

        // The online flag decides how the appearance manager styles the target item.
        return plugin.getGuiAppearanceManager().applyRecipient(viewer, targetOnline, item);
    }

    private ItemStack createEmptyStateItem(Player player) {
        return createItem(
                Material.PAPER,
                plugin.getMessageManager().getRawMessage(player, "gui-admin-registered-target-empty-name"),
                List.of(
                        plugin.getMessageManager().getRawMessage(player, "gui-admin-registered-target-empty-lore-1"),
                        plugin.getMessageManager().getRawMessage(player, "gui-admin-registered-target-empty-lore-2"),
                        plugin.getMessageManager().getRawMessage(player, "gui-admin-registered-target-empty-lore-3")
                )
        );
    }

    private ItemStack createPreviousButton(Player player, boolean canUse) {
        if (!canUse) {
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

    private ItemStack createNextButton(Player player, boolean canUse) {
        if (!canUse) {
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

    private ItemStack createBackButton(Player player) {
        return createItem(
                Material.BARRIER,
                plugin.getMessageManager().getRawMessage(player, "gui-common-back-name"),
                List.of(plugin.getMessageManager().getRawMessage(player, "gui-common-back-lore-1"))
        );
    }

    private ItemStack createInfoItem(Player player, int page, int totalPages, int totalTargets) {
        return createItem(
                Material.BOOK,
                plugin.getMessageManager().getRawMessage(player, "gui-admin-registered-target-info-name"),
                List.of(
                        plugin.getMessageManager().getRawMessage(player, "gui-common-page-lore-1")
                                .replace("%current%", String.valueOf(page + 1))
                                .replace("%total%", String.valueOf(totalPages)),
                        plugin.getMessageManager().getRawMessage(player, "gui-admin-registered-target-info-lore-2")
                                .replace("%count%", String.valueOf(totalTargets))
                )
        );
    }

    private ItemStack createFilterButton(Player player, boolean showAllRegisteredPlayers) {
        String nameKey = showAllRegisteredPlayers
                ? "gui-admin-registered-target-filter-all-name"
                : "gui-admin-registered-target-filter-mailboxes-name";
        String lore1Key = showAllRegisteredPlayers
                ? "gui-admin-registered-target-filter-all-lore-1"
                : "gui-admin-registered-target-filter-mailboxes-lore-1";
        String lore2Key = showAllRegisteredPlayers
                ? "gui-admin-registered-target-filter-all-lore-2"
                : "gui-admin-registered-target-filter-mailboxes-lore-2";
        return createItem(
                Material.HOPPER,
                plugin.getMessageManager().getRawMessage(player, nameKey),
                List.of(
                        plugin.getMessageManager().getRawMessage(player, lore1Key),
                        plugin.getMessageManager().getRawMessage(player, lore2Key)
                )
        );
    }

    /**
     * Shared builder for every item here. If the item has no meta, it is returned bare. A null
     * lore leaves the lore unset. Attribute lines are hidden on every built item.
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
     * Reads "messages.<key>" from one locale's config. If that config is missing or lacks the key,
     * it falls back to the default raw message. A found value is colorized before isTitle compares
     * it.
     */
    private String getLocaleMessage(MailboxGUILocale locale, String key) {
        YamlConfiguration localeConfig = plugin.getMessageManager().getLocaleConfig(locale);
        if (localeConfig == null) {
            return plugin.getMessageManager().getRawMessage(key);
        }
        String message = localeConfig.getString("messages." + key);
        return message == null ? plugin.getMessageManager().getRawMessage(key) : plugin.getMessageManager().colorize(message);
    }
}
