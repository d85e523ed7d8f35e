/*
 * Builds and reads back a paged 54-slot chest inventory that lists one player's registered
 * physical mailboxes for an admin viewer. open sizes the pages from the MailboxData mailbox list
 * and puts up to 45 chest items in the top five rows, each tagged with its position in that list.
 * It then lays out the bottom row with filler and with the navigation, info and register buttons.
 * The title carries the localized base text, the target name and "current/total", so isTitle,
 * getTargetNameFromTitle and getPageFromTitle can recover that state from a title string.
 * getMailboxIndex reads the tag back from a clicked item, and every message and appearance lookup
 * goes through the plugin instance returned by plugin().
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
import org.bukkit.plugin.java.JavaPlugin;

public class AdminRegisteredMailboxDetailGUI {
    private static final int INVENTORY_SIZE = 54;
    /**
     * Forty-five entries fill slots 0–44 (five rows of nine), leaving the bottom row 45–53 for the
     * controls.
     */
    private static final int ENTRIES_PER_PAGE = 45;
    private static final String TITLE_SEPARATOR = " | ";
    /**
     * Matches the trailing "current/total" that buildTitle appends, allowing spaces around the
     * slash and anchored to the end of the title.
     */
    private static final Pattern PAGE_PATTERN = Pattern.compile("(\\d+)\\s*/\\s*(\\d+)$");

    /**
     * Built when the GUI object is constructed, through the plugin instance; createMailboxItem
     * writes this key, and isMailboxItem and getMailboxIndex read it.
     */
    private final NamespacedKey mailboxIndexKey = new NamespacedKey(plugin(), "MailboxGUI_admin_registered_mailbox_index");

    private MailboxGUIPlugin plugin() {
        return JavaPlugin.getPlugin(MailboxGUIPlugin.class);
    }

    public void open(Player viewer, MailboxData data, int page) {
        int totalEntries = data.getMailboxes().size();
        // At least one page even when the list is empty; for example 0 entries give 1 page, 45
        // give 1, and 46 give ceil(1.02) = 2.
        int totalPages = Math.max(1, (int) Math.ceil(totalEntries / (double) ENTRIES_PER_PAGE));
        // Out-of-range requests are pulled into [0, totalPages-1], so asking for page 5 of 2 shows
        // page index 1 and a negative page shows index 0.
        int clampedPage = Math.max(0, Math.min(page, totalPages - 1));
        String targetName = data.getLastKnownName() != null && !data.getLastKnownName().isBlank()
                ? data.getLastKnownName()
                : plugin().getMessageManager().getRawMessage(viewer, "gui-common-unknown-player");
        Inventory inventory = Bukkit.createInventory(null, INVENTORY_SIZE,
                buildTitle(viewer, targetName, clampedPage, totalPages));

        // Slots restart at 0 on every page; with 50 mailboxes, page index 1 gives start 45 and end
        // 50, so list entries 45–49 land in slots 0–4.
        int start = clampedPage * ENTRIES_PER_PAGE;
        int end = Math.min(start + ENTRIES_PER_PAGE, data.getMailboxes().size());
        int slot = 0;
        for (int i = start; i < end; i++) {
            MailboxData.PhysicalMailbox mailbox = data.getMailboxes().get(i);
            // i+1 is the 1-based number shown to the viewer, and createMailboxItem stores i, the
            // absolute list index rather than the slot.
            inventory.setItem(slot, plugin().getGuiAppearanceManager().applyRole(viewer, "personal-mailbox", createMailboxItem(viewer, mailbox, i + 1)));
            slot++;
        }

        // The whole bottom row is filled first, and the buttons below then overwrite slots 45, 48,
        // 49, 50 and 53, so only 46, 47, 51 and 52 keep the filler.
        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ", null);
        for (int slotIndex = 45; slotIndex <= 53; slotIndex++) {
            inventory.setItem(slotIndex, plugin().getGuiAppearanceManager().apply(viewer, "defaults.filler", filler));
        }

        inventory.setItem(45, plugin().getGuiAppearanceManager().applyRole(viewer, clampedPage > 0 ? "previous-page" : "no-previous-page", createPreviousButton(viewer, clampedPage > 0)));
        inventory.setItem(48, plugin().getGuiAppearanceManager().applyRole(viewer, "back", createBackButton(viewer)));
        // The owner counts as online if they are on this server; only when they are not, and the
        // network bridge is enabled with network presence turned on, is the bridge asked instead.
        Player owner = Bukkit.getPlayer(data.getOwnerUuid());
        boolean online = owner != null && owner.isOnline();
        if (!online && plugin().getNetworkBridge() != null && plugin().getNetworkBridge().isEnabled() && plugin().getNetworkBridge().isUseNetworkPresence()) {
            online = plugin().getNetworkBridge().isPlayerOnline(data.getOwnerUuid());
        }
        inventory.setItem(49, plugin().getGuiAppearanceManager().applyRecipient(viewer, online, createInfoItem(viewer, targetName, clampedPage, totalPages, totalEntries)));
        inventory.setItem(50, plugin().getGuiAppearanceManager().applyRole(viewer, "register-mailbox", createRegisterButton(viewer)));
        // Next is enabled only before the last page, so with a single page both arrows are shown
        // in their disabled form.
        inventory.setItem(53, plugin().getGuiAppearanceManager().applyRole(viewer, clampedPage < totalPages - 1 ? "next-page" : "no-next-page", createNextButton(viewer, clampedPage < totalPages - 1)));

        viewer.openInventory(inventory);
    }

    public boolean isTitle(String title) {
        if (title == null) {
            return false;
        }
        // Accept the title in any supported locale
        for (MailboxGUILocale locale : MailboxGUILocale.values()) {
            String localizedBase = getLocaleMessage(locale, "gui-admin-registered-detail-title");
            // The separator is required after the base text, so a title that merely starts with
            // the same words does not match.
            if (title.startsWith(localizedBase + TITLE_SEPARATOR)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a zero-based page, so "… | Steve | 2/3" yields 1; it returns 0 for null, for no
     * match, or for a number too large for an int. The value is not checked against the total, but
     * open clamps it.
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
     * Takes the text between the first and the last separator, so "Base | Steve | 1/2" gives
     * "Steve". It returns null if the title has fewer than two separators.
     */
    public String getTargetNameFromTitle(String title) {
        if (!isTitle(title)) {
            return null;
        }

        int firstSeparator = title.indexOf(TITLE_SEPARATOR);
        int lastSeparator = title.lastIndexOf(TITLE_SEPARATOR);
        if (firstSeparator < 0 || lastSeparator <= firstSeparator) {
            return null;
        }

        return title.substring(firstSeparator + TITLE_SEPARATOR.length(), lastSeparator).trim();
    }

    /**
     * The layout produced here must stay in step with PAGE_PATTERN and the separator parsing
     * above, or the title readers stop recovering the page and target.
     */
    private String buildTitle(Player viewer, String targetName, int page, int totalPages) {
        return plugin().getMessageManager().getRawMessage(viewer, "gui-admin-registered-detail-title")
                + TITLE_SEPARATOR
                + targetName
                + TITLE_SEPARATOR
                + (page + 1) + "/" + totalPages;
    }

    private ItemStack createMailboxItem(Player viewer, MailboxData.PhysicalMailbox mailbox, int mailboxIndex) {
        ItemStack item = new ItemStack(Material.CHEST);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(plugin().getMessageManager().getRawMessage(viewer, "gui-admin-registered-detail-mailbox-name")
                    .replace("%index%", String.valueOf(mailboxIndex)));
            String chestText = formatStoredLocation(viewer, mailbox.getChestWorldName(), mailbox.getChestX(), mailbox.getChestY(), mailbox.getChestZ());
            String signText = formatStoredLocation(viewer, mailbox.getSignWorldName(), mailbox.getSignX(), mailbox.getSignY(), mailbox.getSignZ());
            MailboxPhysicalStatus status = plugin().getMailboxManager().getPhysicalStatus(mailbox);
            // A mailbox on a remote server gets the remote label whatever its loaded flag;
            // otherwise isLoaded picks the loaded or unloaded message.
            String statusText = plugin().getMessageManager().getRawMessage(viewer, status == MailboxPhysicalStatus.REMOTE_SERVER
                    ? "mailbox-status-remote-server"
                    : status.isLoaded() ? "mailbox-status-loaded" : "mailbox-status-unloaded");
            List<String> lore = new ArrayList<>();
            // The server line is added only when the network bridge exists and is enabled.
            if (isNetworkModeEnabled()) {
                lore.add(plugin().getMessageManager().getRawMessage(viewer, "gui-admin-registered-detail-mailbox-lore-server")
                        .replace("%server%", formatServerName(viewer, mailbox.getServerDisplayName())));
            }
            lore.add(plugin().getMessageManager().getRawMessage(viewer, "gui-admin-registered-detail-mailbox-lore-world")
                    .replace("%world%", formatStoredWorldName(viewer, mailbox.getChestWorldName())));
            lore.add(plugin().getMessageManager().getRawMessage(viewer, "gui-admin-registered-detail-mailbox-lore-1")
                    .replace("%location%", chestText));
            lore.add(plugin().getMessageManager().getRawMessage(viewer, "gui-admin-registered-detail-mailbox-lore-2")
                    .replace("%location%", signText));
            lore.add(plugin().getMessageManager().getRawMessage(viewer, "gui-admin-registered-detail-mailbox-lore-3")
                    .replace("%status%", statusText));
            lore.add(plugin().getMessageManager().getRawMessage(viewer, "gui-admin-registered-detail-mailbox-lore-remove"));
            meta.setLore(lore);
            // Stored index is zero-based, the displayed one starts at 1
            meta.getPersistentDataContainer().set(mailboxIndexKey, PersistentDataType.INTEGER, mailboxIndex - 1);
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Recognition depends only on the presence of the index tag, not on the item's material or
     * name.
     */
    public boolean isMailboxItem(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(mailboxIndexKey, PersistentDataType.INTEGER);
    }

    /**
     * Returns null for untagged items; the value is the item's position in data.getMailboxes() at
     * the time open ran.
     */
    public Integer getMailboxIndex(ItemStack item) {
        if (!isMailboxItem(item)) {
            return null;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return null;
        }
        return meta.getPersistentDataContainer().get(mailboxIndexKey, PersistentDataType.INTEGER);
    }

    private String formatServerName(Player viewer, String serverDisplayName) {
        if (serverDisplayName != null && !serverDisplayName.isBlank()) {
            return serverDisplayName;
        }
        // A null or blank server name falls back to the "gui-common-local" message, passing
        // "Local" as an extra argument.
        return plugin().getMessageManager().getRawMessage(viewer, "gui-common-local", "Local");
    }

    private boolean isNetworkModeEnabled() {
        return plugin().getNetworkBridge() != null && plugin().getNetworkBridge().isEnabled();
    }

    private String formatStoredWorldName(Player viewer, String worldName) {
        if (worldName != null && !worldName.isBlank()) {
            return worldName;
        }
        return plugin().getMessageManager().getRawMessage(viewer, "gui-common-unknown");
    }

    /**
     * Formats as "world x, y, z", for example "world 10, 64, -5"; a missing world name replaces
     * the whole location with the unknown message, even if the coordinates are set.
     */
    private String formatStoredLocation(Player viewer, String worldName, int x, int y, int z) {
        if (worldName != null && !worldName.isBlank()) {
            return worldName + " " + x + ", " + y + ", " + z;
        }
        return plugin().getMessageManager().getRawMessage(viewer, "gui-common-unknown");
    }

    /**
     * A disabled button is gray dye and an enabled one is an arrow; open passes the same condition
     * to choose the matching appearance role.
     */
    private ItemStack createPreviousButton(Player player, boolean enabled) {
        if (!enabled) {
            return createItem(Material.GRAY_DYE, plugin().getMessageManager().getRawMessage(player, "gui-common-no-previous-name"),
                    List.of(plugin().getMessageManager().getRawMessage(player, "gui-common-no-previous-lore-1")));
        }
        return createItem(Material.ARROW, plugin().getMessageManager().getRawMessage(player, "gui-common-previous-name"),
                List.of(plugin().getMessageManager().getRawMessage(player, "gui-common-previous-lore-1")));
    }

    private ItemStack createNextButton(Player player, boolean enabled) {
        if (!enabled) {
            return createItem(Material.GRAY_DYE, plugin().getMessageManager().getRawMessage(player, "gui-common-no-next-name"),
                    List.of(plugin().getMessageManager().getRawMessage(player, "gui-common-no-next-lore-1")));
        }
        return createItem(Material.ARROW, plugin().getMessageManager().getRawMessage(player, "gui-common-next-name"),
                List.of(plugin().getMessageManager().getRawMessage(player, "gui-common-next-lore-1")));
    }

    private ItemStack createBackButton(Player player) {
        return createItem(Material.BARRIER, plugin().getMessageManager().getRawMessage(player, "gui-common-back-name"),
                List.of(plugin().getMessageManager().getRawMessage(player, "gui-common-back-lore-1")));
    }

    /**
     * The page line shows the 1-based page, matching the title, and count is the total number of
     * mailboxes, not the number on this page.
     */
    private ItemStack createInfoItem(Player player, String targetName, int page, int totalPages, int count) {
        return createItem(Material.BOOK, plugin().getMessageManager().getRawMessage(player, "gui-admin-registered-detail-info-name"),
                List.of(
                        plugin().getMessageManager().getRawMessage(player, "gui-admin-registered-detail-info-lore-1").replace("%target%", targetName),
                        plugin().getMessageManager().getRawMessage(player, "gui-common-page-lore-1")
                                .replace("%current%", String.valueOf(page + 1))
                                .replace("%total%", String.valueOf(totalPages)),
                        plugin().getMessageManager().getRawMessage(player, "gui-admin-registered-detail-info-lore-3").replace("%count%", String.valueOf(count))
                ));
    }

    private ItemStack createRegisterButton(Player player) {
        return createItem(Material.OAK_SIGN, plugin().getMessageManager().getRawMessage(player, "gui-admin-registered-detail-register-name"),
                List.of(
                        plugin().getMessageManager().getRawMessage(player, "gui-admin-registered-detail-register-lore-1"),
                        plugin().getMessageManager().getRawMessage(player, "gui-admin-registered-detail-register-lore-2")
                ));
    }

    private ItemStack createItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            // A null lore, as for the filler pane, leaves the item without lore.
            if (lore != null) {
                meta.setLore(lore);
            }
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Reads "messages.<path>" from the given locale's YAML and colorizes it. If that locale's
     * config or key is missing, it falls back to the getRawMessage overload that takes no player.
     */
    private String getLocaleMessage(MailboxGUILocale locale, String path) {
        YamlConfiguration config = plugin().getMessageManager().getLocaleConfig(locale);
        if (config == null) {
            return plugin().getMessageManager().getRawMessage(path);
        }
        String value = config.getString("messages." + path);
        if (value == null) {
            return plugin().getMessageManager().getRawMessage(path);
        }
        return plugin().getMessageManager().colorize(value);
    }
}
