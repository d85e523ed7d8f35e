/*
 * Builds the 54-slot inventory an admin sees when inspecting another player's mailbox. It can page
 * through a raw contents array itself or render a page already prepared by InboxViewService. Both
 * paths attach a MailboxGuiHolder tagged ADMIN_INBOX_CHECK that carries the session id, viewer and
 * owner UUIDs and the current page. Both fill the top row with filler, put mail items in slots 9
 * through 44, and lay out navigation, back, info and clear buttons along the bottom row. The title
 * encodes the localized base, the target name and "page/total", and the parsing methods read the
 * target and page back out of a title built this way.
 */
package com.telvetor.mailboxgui.gui;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.manager.InboxViewService;
import com.telvetor.mailboxgui.model.MailboxGUILocale;
import com.telvetor.mailboxgui.model.MailboxGuiHolder;

import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class AdminInboxViewGUI {

    /**
     * Six rows of nine: the top row is filler, the four middle rows hold mail and the bottom row
     * holds the controls.
     */
    private static final int INVENTORY_SIZE = 54;
    /**
     * Must equal LAST_MAIL_SLOT - FIRST_MAIL_SLOT + 1 (44 - 9 + 1 = 36), because the paging math
     * and the slot loop both assume one page fills exactly that slot range.
     */
    private static final int MAIL_SLOTS_PER_PAGE = 36;
    private static final int FIRST_MAIL_SLOT = 9;
    private static final int LAST_MAIL_SLOT = 44;
    private static final String TITLE_SEPARATOR = " | ";
    /**
     * Matches a trailing "current/total", with optional spaces around the slash, anchored at the
     * end of the title. For "Base | Steve2 | 3/5", group 1 is "3" even though the name holds
     * digits.
     */
    private static final Pattern PAGE_PATTERN = Pattern.compile("(\\d+)\\s*/\\s*(\\d+)$");

    /**
     * Looked up on every call instead of stored, so instances of this class hold no state.
     */
    private MailboxGUIPlugin plugin() { return JavaPlugin.getPlugin(MailboxGUIPlugin.class); }

    /**
     * Convenience overload that passes an empty session id and no owner UUID.
     */
    public void open(Player viewer, String targetName, ItemStack[] contents, int page) {
        open(viewer, targetName, contents, page, "", null);
    }

    public void open(Player viewer, String targetName, ItemStack[] contents, int page, String sessionId, UUID ownerUuid) {
        // Page count from the raw array. For example, 80 entries give ceil(80/36) = 3 pages. A
        // null or empty array is measured as 36 by getSafeLength, so it still yields 1 page.
        int totalPages = Math.max(1, (int) Math.ceil(getSafeLength(contents) / (double) MAIL_SLOTS_PER_PAGE));
        // Clamps the requested page into 0..totalPages-1. For example, page 7 with 3 pages becomes
        // 2, and -1 becomes 0.
        int safePage = Math.max(0, Math.min(page, totalPages - 1));

        // The holder records the session, viewer, owner, GUI type and clamped page alongside the
        // inventory. A null viewer gives a null viewer UUID here.
        MailboxGuiHolder holder = new MailboxGuiHolder(
                sessionId,
                viewer == null ? null : viewer.getUniqueId(),
                ownerUuid,
                MailboxGuiHolder.GuiType.ADMIN_INBOX_CHECK,
                safePage);
        Inventory inventory = Bukkit.createInventory(
            holder,
            INVENTORY_SIZE,
            buildTitle(viewer, targetName, safePage, totalPages));
        // The holder has to exist before createInventory, which takes it as owner, so the
        // inventory is linked back to it afterwards.
        holder.setInventory(inventory);

        ItemStack filler = createFiller();
        // Top row, slots 0 to 8, is filler, passed through the appearance manager so the viewer's
        // configured filler style replaces the plain pane.
        for (int i = 0; i < 9; i++) {
            inventory.setItem(i, plugin().getGuiAppearanceManager().apply(viewer, "defaults.filler", filler));
        }

        // Slot-to-index mapping. On page 2, startIndex is 72, so slot 9 shows contents[72] and
        // slot 44 shows contents[107].
        int startIndex = safePage * MAIL_SLOTS_PER_PAGE;
        for (int slot = FIRST_MAIL_SLOT; slot <= LAST_MAIL_SLOT; slot++) {
            int contentIndex = startIndex + (slot - FIRST_MAIL_SLOT);
            // Slots past the end of the array stay empty. Entries inside the array are passed on
            // as they are, including null or air ones.
            if (contents != null && contentIndex < contents.length) {
                inventory.setItem(slot, plugin().getAdminManager().createAdminInboxDisplayItem(contents[contentIndex], viewer));
            }
        }

        // Bottom row layout: 45 previous, 46 and 47 filler, 48 back, 49 info, 50 clear, 51 and 52
        // filler, 53 next. Both the role name and the button style switch to the disabled variant
        // on the first page.
        inventory.setItem(45, plugin().getGuiAppearanceManager().applyRole(viewer, safePage > 0 ? "previous-page" : "no-previous-page", createPreviousButton(viewer, safePage > 0)));
        inventory.setItem(46, plugin().getGuiAppearanceManager().apply(viewer, "defaults.filler", createFiller()));
        inventory.setItem(47, plugin().getGuiAppearanceManager().apply(viewer, "defaults.filler", createFiller()));
        inventory.setItem(48, plugin().getGuiAppearanceManager().applyRole(viewer, "back", createBackButton(viewer)));
        // The item count covers non-null, non-air entries across the whole array, not only the
        // current page.
        inventory.setItem(49, plugin().getGuiAppearanceManager().applyRole(viewer, "info", createInfoItem(viewer, targetName, safePage, totalPages, countStoredItems(contents))));
        inventory.setItem(50, plugin().getGuiAppearanceManager().applyRole(viewer, "clear-inbox", createClearInboxButton(viewer)));
        inventory.setItem(51, plugin().getGuiAppearanceManager().apply(viewer, "defaults.filler", createFiller()));
        inventory.setItem(52, plugin().getGuiAppearanceManager().apply(viewer, "defaults.filler", createFiller()));
        // Next is enabled only when the page is not the last one. With a single page, both arrows
        // show their disabled form.
        inventory.setItem(53, plugin().getGuiAppearanceManager().applyRole(viewer, safePage < totalPages - 1 ? "next-page" : "no-next-page", createNextButton(viewer, safePage < totalPages - 1)));

        viewer.openInventory(inventory);
    }

    /**
     * Renders a page already sliced by InboxViewService. The page and total come from the result
     * as they are, with no clamping here.
     */
    public void open(Player viewer, String targetName, InboxViewService.ViewResult view, String sessionId, UUID ownerUuid) {
        // A null view is replaced by a placeholder result built from zeroes, a 1 and nulls, so the
        // accessor calls below have an object to read from.
        InboxViewService.ViewResult safeView = view == null
            ? new InboxViewService.ViewResult(null, 0, 0, 1, 0, 0, null, null)
            : view;
        MailboxGuiHolder holder = new MailboxGuiHolder(
            sessionId,
            viewer == null ? null : viewer.getUniqueId(),
            ownerUuid,
            MailboxGuiHolder.GuiType.ADMIN_INBOX_CHECK,
            safeView.currentPage());
        Inventory inventory = Bukkit.createInventory(
            holder,
            INVENTORY_SIZE,
            buildTitle(viewer, targetName, safeView.currentPage(), safeView.totalPages()));
        holder.setInventory(inventory);

        ItemStack filler = createFiller();
        for (int i = 0; i < 9; i++) {
            inventory.setItem(i, plugin().getGuiAppearanceManager().apply(viewer, "defaults.filler", filler));
        }

        // Display item i goes to slot 9 + i, so the array is treated as one page of at most 36
        // entries.
        ItemStack[] displayItems = safeView.displayItems();
        for (int i = 0; i < displayItems.length; i++) {
            ItemStack item = displayItems[i];
            // Null and air entries are skipped and leave their slot empty, unlike the raw-array
            // overload, which passes every entry on.
            if (item != null && !item.getType().isAir()) {
                inventory.setItem(FIRST_MAIL_SLOT + i, plugin().getAdminManager().createAdminInboxDisplayItem(item, viewer));
            }
        }

        inventory.setItem(45, plugin().getGuiAppearanceManager().applyRole(viewer, safeView.currentPage() > 0 ? "previous-page" : "no-previous-page", createPreviousButton(viewer, safeView.currentPage() > 0)));
        inventory.setItem(46, plugin().getGuiAppearanceManager().apply(viewer, "defaults.filler", createFiller()));
        inventory.setItem(47, plugin().getGuiAppearanceManager().apply(viewer, "defaults.filler", createFiller()));
        inventory.setItem(48, plugin().getGuiAppearanceManager().applyRole(viewer, "back", createBackButton(viewer)));
        // The count here is the result's totalStoredCount rather than one computed from the
        // displayed items.
        inventory.setItem(49, plugin().getGuiAppearanceManager().applyRole(viewer, "info", createInfoItem(viewer, targetName, safeView.currentPage(), safeView.totalPages(), safeView.totalStoredCount())));
        inventory.setItem(50, plugin().getGuiAppearanceManager().applyRole(viewer, "clear-inbox", createClearInboxButton(viewer)));
        inventory.setItem(51, plugin().getGuiAppearanceManager().apply(viewer, "defaults.filler", createFiller()));
        inventory.setItem(52, plugin().getGuiAppearanceManager().apply(viewer, "defaults.filler", createFiller()));
        inventory.setItem(53, plugin().getGuiAppearanceManager().applyRole(viewer, safeView.currentPage() < safeView.totalPages() - 1 ? "next-page" : "no-next-page", createNextButton(viewer, safeView.currentPage() < safeView.totalPages() - 1)));

        viewer.openInventory(inventory);
    }

    /**
     * Titles are built in the viewer's locale, so every locale's base title is tried. A match
     * needs the base followed directly by the separator.
     */
    public boolean isViewTitle(String title) {
        if (title == null) {
            return false;
        }
        for (MailboxGUILocale locale : MailboxGUILocale.values()) {
            // Falls back to the player-less message lookup when the locale has no config or no
            // entry for this key.
            String localizedBase = getLocaleMessage(locale, "gui-admin-inbox-view-title");
            if (title.startsWith(localizedBase + TITLE_SEPARATOR)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the zero-based page. For example, "… | 3/5" gives 2, while "0/5", a title with no
     * match or a null title gives 0.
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
     * Takes the text between the first and last separator, so "Base | Steve | 1/2" gives "Steve".
     * Using the last separator keeps a name that itself holds " | " intact, but this assumes the
     * base title holds no separator.
     */
    public String getTargetNameFromTitle(String title) {
        if (!isViewTitle(title)) {
            return null;
        }

        int firstSeparator = title.indexOf(TITLE_SEPARATOR);
        int lastSeparator = title.lastIndexOf(TITLE_SEPARATOR);

        // Requires two distinct separators. A title with only one returns null.
        if (firstSeparator >= 0 && lastSeparator > firstSeparator) {
            return title.substring(firstSeparator + TITLE_SEPARATOR.length(), lastSeparator).trim();
        }
        return null;
    }

    /**
     * Format is "base | target | page/total" with the page shown one-based. PAGE_PATTERN and
     * getTargetNameFromTitle parse exactly this layout, so all three must change together.
     */
    private String buildTitle(Player viewer, String targetName, int page, int totalPages) {
        return plugin().getMessageManager().getRawMessage(viewer, "gui-admin-inbox-view-title") + TITLE_SEPARATOR + targetName + TITLE_SEPARATOR + (page + 1) + "/" + totalPages;
    }

    /**
     * When disabled, the button becomes gray dye with the "no-previous" texts instead of an arrow.
     * The next button follows the same scheme.
     */
    private ItemStack createPreviousButton(Player player, boolean enabled) {
        if (!enabled) {
            return createItem(Material.GRAY_DYE, plugin().getMessageManager().getRawMessage(player, "gui-common-no-previous-name"), List.of(
                    plugin().getMessageManager().getRawMessage(player, "gui-common-no-previous-lore-1")));
        }
        return createItem(Material.ARROW, plugin().getMessageManager().getRawMessage(player, "gui-common-previous-name"), List.of(
                plugin().getMessageManager().getRawMessage(player, "gui-common-previous-lore-1")));
    }

    private ItemStack createNextButton(Player player, boolean enabled) {
        if (!enabled) {
            return createItem(Material.GRAY_DYE, plugin().getMessageManager().getRawMessage(player, "gui-common-no-next-name"), List.of(
                    plugin().getMessageManager().getRawMessage(player, "gui-common-no-next-lore-1")));
        }
        return createItem(Material.ARROW, plugin().getMessageManager().getRawMessage(player, "gui-common-next-name"), List.of(
                plugin().getMessageManager().getRawMessage(player, "gui-common-next-lore-1")));
    }

    private ItemStack createBackButton(Player player) {
        return createItem(Material.BARRIER, plugin().getMessageManager().getRawMessage(player, "gui-common-back-name"), List.of(
                plugin().getMessageManager().getRawMessage(player, "gui-common-back-lore-1")));
    }

    /**
     * The lore lines are the target name, the one-based page over the total, and the item count.
     * Each placeholder is replaced by plain string substitution.
     */
    private ItemStack createInfoItem(Player player, String targetName, int page, int totalPages, int itemCount) {
        return createItem(Material.BOOK, plugin().getMessageManager().getRawMessage(player, "gui-admin-inbox-view-info-name"), List.of(
                plugin().getMessageManager().getRawMessage(player, "gui-admin-inbox-view-info-lore-1").replace("%target%", targetName),
                plugin().getMessageManager().getRawMessage(player, "gui-common-page-lore-1").replace("%current%", String.valueOf(page + 1)).replace("%total%", String.valueOf(totalPages)),
                plugin().getMessageManager().getRawMessage(player, "gui-admin-inbox-view-info-lore-3").replace("%count%", String.valueOf(itemCount))));
    }

    private ItemStack createClearInboxButton(Player player) {
        return createItem(Material.TNT, plugin().getMessageManager().getRawMessage(player, "gui-admin-inbox-clear-button-name"), List.of(
                plugin().getMessageManager().getRawMessage(player, "gui-admin-inbox-clear-button-lore-2")));
    }

    /**
     * Raw slots 9 to 44 are the mail area. Header and control slots return false.
     */
    public boolean isMailSlot(int rawSlot) {
        return rawSlot >= FIRST_MAIL_SLOT && rawSlot <= LAST_MAIL_SLOT;
    }

    /**
     * A single-space name gives a blank-looking tooltip, and a null lore leaves the lore unset.
     */
    private ItemStack createFiller() {
        return createItem(Material.GRAY_STAINED_GLASS_PANE, " ", null);
    }

    /**
     * If the material yields no meta, the item is returned without a name or lore.
     */
    private ItemStack createItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore != null) meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * A null or empty array counts as one full page, so the page count becomes 1 instead of 0.
     */
    private int getSafeLength(ItemStack[] contents) {
        return contents == null || contents.length == 0 ? MAIL_SLOTS_PER_PAGE : contents.length;
    }

    /**
     * Counts occupied slots, not stack amounts. A slot holding 64 of an item counts once.
     */
    private int countStoredItems(ItemStack[] contents) {
        if (contents == null || contents.length == 0) {
            return 0;
        }

        int total = 0;
        for (ItemStack item : contents) {
            if (item != null && !item.getType().isAir()) {
                total++;
            }
        }
        return total;
    }

    /**
     * Reads "messages.<path>" from the given locale's YAML and colorizes it. If the config or the
     * key is missing, it uses the player-less raw message lookup.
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
