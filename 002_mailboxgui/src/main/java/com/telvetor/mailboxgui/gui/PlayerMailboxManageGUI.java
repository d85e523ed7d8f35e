/*
 * Builds a paged six-row chest menu that lists one player's physical mailboxes, 45 per page, with
 * a navigation row underneath. Each mailbox item stores its absolute list index in the item's
 * persistent data, and getMailboxIndex reads that index back from a clicked item. The current page
 * exists only in the inventory title, written by buildTitle as "base | current/total". isTitle and
 * getPageFromTitle recover the menu and page from that title, so the title format, TITLE_SEPARATOR
 * and PAGE_PATTERN must stay in step. All text comes from the message manager for the viewing
 * player, and every placed item first passes through the appearance manager.
 */
package com.telvetor.mailboxgui.gui;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.manager.MailboxPhysicalStatus;
import com.telvetor.mailboxgui.model.MailboxData;
import com.telvetor.mailboxgui.model.MailboxGUILocale;

import java.util.ArrayList;
import java.util.List;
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

public class PlayerMailboxManageGUI {
    /**
     * 54 slots is six rows: the first five rows (slots 0–44, matching ENTRIES_PER_PAGE) hold
     * entries, and slots 45–53 form the navigation row.
     */
    private static final int INVENTORY_SIZE = 54;
    private static final int ENTRIES_PER_PAGE = 45;
    private static final String TITLE_SEPARATOR = " | ";
    /**
     * Matches "digits / digits" at the very end of a title, with optional spaces around the slash.
     * For "Mailboxes | 3/7", group 1 is "3".
     */
    private static final Pattern PAGE_PATTERN = Pattern.compile("(\\d+)\\s*/\\s*(\\d+)$");

    private final MailboxGUIPlugin plugin;
    /**
     * Key under which createMailboxItem stores the zero-based mailbox index as an integer.
     * isMailboxItem treats the presence of an integer under this key as the mark of an entry item.
     */
    private final NamespacedKey mailboxIndexKey;

    public PlayerMailboxManageGUI(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
        this.mailboxIndexKey = new NamespacedKey(plugin, "MailboxGUI_player_manage_mailbox_index");
    }

    /**
     * The page is zero-based and clamped into range. With 100 mailboxes, ceil(100/45) = 3 pages,
     * so page 5 becomes 2 and page -1 becomes 0. With no data, totalPages stays at 1 and the title
     * reads "1/1".
     */
    public void open(Player player, int page) {
        MailboxData data = plugin.getMailboxManager().getMailboxData(player.getUniqueId());
        int totalEntries = data == null ? 0 : data.getMailboxes().size();
        int totalPages = Math.max(1, (int) Math.ceil(totalEntries / (double) ENTRIES_PER_PAGE));
        int clampedPage = Math.max(0, Math.min(page, totalPages - 1));

        Inventory inventory = Bukkit.createInventory(null, INVENTORY_SIZE,
                this.buildTitle(player, clampedPage, totalPages));

        if (data != null) {
            int start = clampedPage * ENTRIES_PER_PAGE;
            // The end index is capped by the list size. On the last page of 100 entries, start is
            // 90 and end is 100, so only slots 0–9 are filled and the rest of the top rows stay
            // empty.
            int end = Math.min(start + ENTRIES_PER_PAGE, data.getMailboxes().size());
            int slot = 0;
            for (int i = start; i < end; i++) {
                MailboxData.PhysicalMailbox mailbox = data.getMailboxes().get(i);
                // The absolute index i is stored, not the slot number. A click on page 2 therefore
                // still points to the right entry in the list as it was when this menu was built.
                inventory.setItem(slot, this.plugin.getGuiAppearanceManager().applyRole(player,
                        "personal-mailbox", this.createMailboxItem(player, mailbox, i)));
                slot++;
            }
        }

        ItemStack filler = this.createItem(Material.GRAY_STAINED_GLASS_PANE, " ", null);
        // The whole bottom row is filled first. The buttons placed at 45, 48, 49 and 53 then
        // overwrite their filler, so reversing these steps would hide the buttons.
        for (int slotIndex = 45; slotIndex <= 53; slotIndex++) {
            inventory.setItem(slotIndex, this.plugin.getGuiAppearanceManager().apply(player, "defaults.filler", filler));
        }

        // A button is placed even on the first page, using the disabled material and text and the
        // "no-previous-page" role. The next button follows the same rule on the last page.
        inventory.setItem(45, this.plugin.getGuiAppearanceManager().applyRole(player,
                clampedPage > 0 ? "previous-page" : "no-previous-page", this.createPreviousButton(player, clampedPage > 0)));
        inventory.setItem(48, this.plugin.getGuiAppearanceManager().applyRole(player, "back", this.createBackButton(player)));
        inventory.setItem(49, this.plugin.getGuiAppearanceManager().applyRole(player, "info",
                this.createInfoItem(player, clampedPage, totalPages, totalEntries)));
        inventory.setItem(53, this.plugin.getGuiAppearanceManager().applyRole(player,
                clampedPage < totalPages - 1 ? "next-page" : "no-next-page",
                this.createNextButton(player, clampedPage < totalPages - 1)));

        player.openInventory(inventory);
    }

    /**
     * Checks the title against the localized base of every locale, not just the viewer's. A title
     * built in any configured language is therefore recognised. The separator must follow the
     * base, so a title equal to the bare base text does not match.
     */
    public boolean isTitle(String title) {
        if (title == null) {
            return false;
        }

        for (MailboxGUILocale locale : MailboxGUILocale.values()) {
            String localizedBase = this.getLocaleMessage(locale, "gui-player-mailbox-manage-title");
            if (title.startsWith(localizedBase + TITLE_SEPARATOR)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a zero-based page. "x | 3/7" gives 2, and "x | 0/5" gives max(0, -1) = 0. No match,
     * or digits too long for an int (NumberFormatException), also gives 0.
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

    public boolean isMailboxItem(ItemStack item) {
        // Null items, air and items without meta cannot carry the key, so they are rejected before
        // the meta is read.
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return false;
        }

        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(this.mailboxIndexKey, PersistentDataType.INTEGER);
    }

    /**
     * Returns null for anything that is not an entry item. Otherwise it returns the index written
     * by createMailboxItem when open built the menu.
     */
    public Integer getMailboxIndex(ItemStack item) {
        if (!this.isMailboxItem(item)) {
            return null;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return null;
        }

        return meta.getPersistentDataContainer().get(this.mailboxIndexKey, PersistentDataType.INTEGER);
    }

    private String buildTitle(Player player, int page, int totalPages) {
        // The stored page is shown one-based. Page 0 of 3 renders as "<base> | 1/3", which
        // getPageFromTitle maps back to 0.
        return this.plugin.getMessageManager().getRawMessage(player, "gui-player-mailbox-manage-title")
                + TITLE_SEPARATOR + (page + 1) + "/" + totalPages;
    }

    /**
     * The entry is numbered mailboxIndex + 1 for display. If the meta is null, a bare chest
     * without the index key is returned, so isMailboxItem will not treat it as an entry.
     */
    private ItemStack createMailboxItem(Player player, MailboxData.PhysicalMailbox mailbox, int mailboxIndex) {
        ItemStack item = new ItemStack(Material.CHEST);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        meta.setDisplayName(this.plugin.getMessageManager().getRawMessage(player, "gui-player-mailbox-manage-entry-name")
                .replace("%index%", String.valueOf(mailboxIndex + 1)));

        MailboxPhysicalStatus status = this.plugin.getMailboxManager().getPhysicalStatus(mailbox);
        // A REMOTE_SERVER status is checked first and gets its own text. Every other status is
        // split only by isLoaded into loaded or unloaded text.
        String statusText = this.plugin.getMessageManager().getRawMessage(player, status == MailboxPhysicalStatus.REMOTE_SERVER
                ? "mailbox-status-remote-server"
                : status.isLoaded() ? "mailbox-status-loaded" : "mailbox-status-unloaded");

        List<String> lore = new ArrayList<>();
        // The server line appears only when a network bridge exists and reports itself enabled.
        if (this.isNetworkModeEnabled()) {
            lore.add(this.plugin.getMessageManager().getRawMessage(player, "gui-player-mailbox-manage-entry-server")
                    .replace("%server%", this.formatServerName(player, mailbox.getServerDisplayName())));
        }
        lore.add(this.plugin.getMessageManager().getRawMessage(player, "gui-player-mailbox-manage-entry-world")
                .replace("%world%", this.formatStoredWorldName(player, mailbox.getChestWorldName())));
        // The container and sign lines each use their own stored world name. A blank world name
        // shows the unknown text whatever the coordinates are.
        lore.add(this.plugin.getMessageManager().getRawMessage(player, "gui-player-mailbox-manage-entry-container")
                .replace("%location%", this.formatStoredLocation(player, mailbox.getChestWorldName(),
                        mailbox.getChestX(), mailbox.getChestY(), mailbox.getChestZ())));
        lore.add(this.plugin.getMessageManager().getRawMessage(player, "gui-player-mailbox-manage-entry-sign")
                .replace("%location%", this.formatStoredLocation(player, mailbox.getSignWorldName(),
                        mailbox.getSignX(), mailbox.getSignY(), mailbox.getSignZ())));
        lore.add(this.plugin.getMessageManager().getRawMessage(player, "gui-player-mailbox-manage-entry-status")
                .replace("%status%", statusText));
        lore.add(this.plugin.getMessageManager().getRawMessage(player, "gui-player-mailbox-manage-entry-remove"));

        meta.setLore(lore);
        // The key is set before setItemMeta. Without it, clicks on this item could not be mapped
        // back to a mailbox.
        meta.getPersistentDataContainer().set(this.mailboxIndexKey, PersistentDataType.INTEGER, mailboxIndex);
        meta.addItemFlags(new ItemFlag[]{ItemFlag.HIDE_ATTRIBUTES});
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createPreviousButton(Player player, boolean enabled) {
        return this.createItem(enabled ? Material.ARROW : Material.GRAY_DYE,
                this.plugin.getMessageManager().getRawMessage(player, enabled ? "gui-common-previous-name" : "gui-common-no-previous-name"),
                List.of(this.plugin.getMessageManager().getRawMessage(player, enabled ? "gui-common-previous-lore-1" : "gui-common-no-previous-lore-1")));
    }

    private ItemStack createNextButton(Player player, boolean enabled) {
        return this.createItem(enabled ? Material.ARROW : Material.GRAY_DYE,
                this.plugin.getMessageManager().getRawMessage(player, enabled ? "gui-common-next-name" : "gui-common-no-next-name"),
                List.of(this.plugin.getMessageManager().getRawMessage(player, enabled ? "gui-common-next-lore-1" : "gui-common-no-next-lore-1")));
    }

    private ItemStack createBackButton(Player player) {
        return this.createItem(Material.BARRIER,
                this.plugin.getMessageManager().getRawMessage(player, "gui-common-back-name"),
                List.of(this.plugin.getMessageManager().getRawMessage(player, "gui-common-back-lore-1")));
    }

    private ItemStack createInfoItem(Player player, int page, int totalPages, int totalMailboxes) {
        return this.createItem(Material.BOOK,
                this.plugin.getMessageManager().getRawMessage(player, "gui-player-mailbox-manage-info-name"),
                List.of(
                        this.plugin.getMessageManager().getRawMessage(player, "gui-common-page-lore-1")
                                .replace("%current%", String.valueOf(page + 1))
                                .replace("%total%", String.valueOf(totalPages)),
                        this.plugin.getMessageManager().getRawMessage(player, "gui-player-mailbox-manage-info-lore-2")
                                .replace("%count%", String.valueOf(totalMailboxes))
                ));
    }

    private boolean isNetworkModeEnabled() {
        // A missing bridge counts as network mode being off.
        return this.plugin.getNetworkBridge() != null && this.plugin.getNetworkBridge().isEnabled();
    }

    private String formatServerName(Player player, String serverDisplayName) {
        // A null or blank server name falls back to the "gui-common-local" message, requested with
        // "Local" as an extra argument.
        if (serverDisplayName != null && !serverDisplayName.isBlank()) {
            return serverDisplayName;
        }
        return this.plugin.getMessageManager().getRawMessage(player, "gui-common-local", "Local");
    }

    private String formatStoredWorldName(Player player, String worldName) {
        if (worldName == null || worldName.isBlank()) {
            return this.plugin.getMessageManager().getRawMessage(player, "gui-common-unknown");
        }
        return worldName;
    }

    private String formatStoredLocation(Player player, String worldName, int x, int y, int z) {
        if (worldName == null || worldName.isBlank()) {
            return this.plugin.getMessageManager().getRawMessage(player, "gui-common-unknown");
        }
        // Formats as world, space, then comma-separated coordinates, e.g. "world 10, 64, -5".
        return worldName + " " + x + ", " + y + ", " + z;
    }

    /**
     * Reads "messages.<key>" straight from the given locale's config. If that config or the key is
     * missing, it falls back to the player-less raw message. The result is colorized before
     * isTitle compares it with a real title.
     */
    private String getLocaleMessage(MailboxGUILocale locale, String key) {
        YamlConfiguration config = this.plugin.getMessageManager().getLocaleConfig(locale);
        String value = config != null ? config.getString("messages." + key) : null;
        if (value == null) {
            value = this.plugin.getMessageManager().getRawMessage(key);
        }
        return this.plugin.getMessageManager().colorize(value);
    }

    /**
     * A null lore leaves the lore unset, and HIDE_ATTRIBUTES hides attribute lines from the
     * tooltip. If the meta is null, a plain item is returned.
     */
    private ItemStack createItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore != null) {
                meta.setLore(lore);
            }
            meta.addItemFlags(new ItemFlag[]{ItemFlag.HIDE_ATTRIBUTES});
            item.setItemMeta(meta);
        }
        return item;
    }
}
