/*
 * Renders a player's 54-slot inbox in two layouts. The legacy open pages a raw item array itself,
 * 36 mails per page from slot 0. openRedesigned instead places a ready-made ViewResult's display
 * items from slot 9, under a header row with compose and filter buttons. A read-only check variant
 * reuses the redesigned path without the filter button and strips restricted delete and
 * check-action text from each item. Both layouts share a bottom row of previous, exit, info and
 * next, and both record session, viewer, owner, GUI type and page in a MailboxGuiHolder. Titles
 * end in "page/total", which isInboxTitle and getPageFromTitle read back.
 */
package com.telvetor.mailboxgui.gui;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.manager.InboxViewService;
import com.telvetor.mailboxgui.model.InboxFilterType;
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

public class InboxGUI {

    private static final int INVENTORY_SIZE = 54;
    /**
     * In the legacy layout the mail fills slots 0-35 (four rows). Slots 36-44 stay empty, and
     * 45-53 hold navigation.
     */
    private static final int MAIL_SLOTS_PER_PAGE = 36;

    public static final int REDESIGNED_COMPOSE_SLOT = 2;
    public static final int REDESIGNED_FILTER_SLOT = 6;
    /**
     * Slots 9 through 44 are also 36 slots (rows two to five), so both layouts show the same
     * number of mails per page.
     */
    public static final int REDESIGNED_FIRST_MAIL_SLOT = 9;
    public static final int REDESIGNED_LAST_MAIL_SLOT = 44;

    private static final String TITLE_SEPARATOR = " | ";

    /**
     * Captures "current / total" only at the very end of the title. Spaces around the slash are
     * optional, and group 1 is the one-based current page.
     */
    private static final Pattern PAGE_PATTERN = Pattern.compile("(\\d+)\\s*/\\s*(\\d+)$");

    /**
     * The plugin is looked up through Bukkit's static registry on every call instead of being
     * stored, so this class needs no constructor argument.
     */
    private MailboxGUIPlugin plugin() {
        return JavaPlugin.getPlugin(MailboxGUIPlugin.class);
    }

    public void open(Player player, ItemStack[] contents, int page) {
        // The short form uses an empty session id and makes the viewer the owner of the mailbox.
        open(player, contents, page, "", player == null ? null : player.getUniqueId());
    }

    public void open(Player player, ItemStack[] contents, int page, String sessionId, UUID ownerUuid) {

        // A null or empty array counts as 36 slots, giving one page. For example, 80 items give
        // ceil(80/36) = 3 pages; a requested page 5 clamps to 2 and a negative page clamps to 0.
        int safeLength = getSafeLength(contents);
        int totalPages = Math.max(1, (int) Math.ceil((double) safeLength / MAIL_SLOTS_PER_PAGE));
        int currentPage = Math.max(0, Math.min(page, totalPages - 1));

        MailboxGuiHolder holder = new MailboxGuiHolder(
                sessionId,
                player == null ? null : player.getUniqueId(),
                ownerUuid,
                MailboxGuiHolder.GuiType.PLAYER_INBOX,
                currentPage
        );
        Inventory inventory = Bukkit.createInventory(holder, INVENTORY_SIZE, buildTitle(player, currentPage, totalPages));
        holder.setInventory(inventory);

        // On zero-based page 2 this is 72, so with 80 items slots 0-7 show items 72-79 and slots
        // 8-35 stay empty.
        int startIndex = currentPage * MAIL_SLOTS_PER_PAGE;

        for (int slot = 0; slot < MAIL_SLOTS_PER_PAGE; slot++) {
            int itemIndex = startIndex + slot;

            // Indexes past the array end are skipped. Null entries inside the array are still
            // passed to the renderer unchanged.
            if (contents != null && itemIndex < contents.length) {
                inventory.setItem(slot, plugin().getMailDisplayRenderer().renderInboxItem(contents[itemIndex], player));
            }
        }

        // The role name follows the enabled state, so the appearance config can style a disabled
        // arrow differently from a live one.
        inventory.setItem(45, plugin().getGuiAppearanceManager().applyRole(player, currentPage > 0 ? "previous-page" : "no-previous-page", createPreviousButton(player, currentPage > 0)));
        inventory.setItem(46, plugin().getGuiAppearanceManager().apply(player, "defaults.filler", createFiller()));
        inventory.setItem(47, plugin().getGuiAppearanceManager().apply(player, "defaults.filler", createFiller()));
        inventory.setItem(48, plugin().getGuiAppearanceManager().applyRole(player, "exit", createBackButton(player, false)));
        // The count covers only non-null, non-air entries, not the array length, so a 54-slot
        // storage holding 3 mails shows 3.
        inventory.setItem(49, plugin().getGuiAppearanceManager().applyRole(player, "info", createInfoItem(player, currentPage, totalPages, countStoredItems(contents))));
        inventory.setItem(50, plugin().getGuiAppearanceManager().apply(player, "defaults.filler", createFiller()));
        inventory.setItem(51, plugin().getGuiAppearanceManager().apply(player, "defaults.filler", createFiller()));
        inventory.setItem(52, plugin().getGuiAppearanceManager().apply(player, "defaults.filler", createFiller()));
        inventory.setItem(53, plugin().getGuiAppearanceManager().applyRole(player, currentPage < totalPages - 1 ? "next-page" : "no-next-page", createNextButton(player, currentPage < totalPages - 1)));

        player.openInventory(inventory);
    }

    public void openRedesigned(Player player, InboxViewService.ViewResult viewResult, String sessionId, UUID ownerUuid, boolean showComposeButton) {
        openRedesigned(player, viewResult, sessionId, ownerUuid, showComposeButton, true, MailboxGuiHolder.GuiType.PLAYER_INBOX);
    }

    public void openReadOnlyCheck(Player player, InboxViewService.ViewResult viewResult, String sessionId, UUID ownerUuid) {
        openRedesigned(player, viewResult, sessionId, ownerUuid, false, false, MailboxGuiHolder.GuiType.PLAYER_INBOX_CHECK);
    }

    private void openRedesigned(Player player, InboxViewService.ViewResult viewResult, String sessionId, UUID ownerUuid, boolean showComposeButton, boolean showFilterButton, MailboxGuiHolder.GuiType guiType) {
        // A null view is replaced by a fixed default view with the BY_DATE filter, so the accessor
        // calls below always run on a non-null record.
        InboxViewService.ViewResult safeViewResult = viewResult == null
                ? new InboxViewService.ViewResult(InboxFilterType.BY_DATE, 0, 0, 1, 0, 0, null, null)
                : viewResult;

        MailboxGuiHolder holder = new MailboxGuiHolder(
                sessionId,
                player == null ? null : player.getUniqueId(),
                ownerUuid,
                guiType,
                safeViewResult.currentPage()
        );
        Inventory inventory = Bukkit.createInventory(holder, INVENTORY_SIZE, buildTitle(player, safeViewResult.currentPage(), safeViewResult.totalPages(), guiType));
        holder.setInventory(inventory);

        String action = guiType == MailboxGuiHolder.GuiType.PLAYER_INBOX_CHECK ? "inbox-check" : "inbox";
        // The whole header row (0-8) gets filler first, and the compose and filter buttons at 2
        // and 6 then overwrite their slots when shown.
        for (int slot = 0; slot <= 8; slot++) {
            inventory.setItem(slot, plugin().getGuiAppearanceManager().apply(player, "defaults.filler", createFiller()));
        }

        if (showComposeButton) {
            inventory.setItem(REDESIGNED_COMPOSE_SLOT, plugin().getGuiAppearanceManager().applyRole(player, "send-mail", createComposeButton(player)));
        }

        if (showFilterButton) {
            inventory.setItem(REDESIGNED_FILTER_SLOT, plugin().getGuiAppearanceManager().applyRole(player, "filter", createFilterButton(player, safeViewResult.filter())));
        }

        ItemStack[] displayItems = safeViewResult.displayItems();
        for (int index = 0; index < displayItems.length; index++) {
            ItemStack stack = displayItems[index];

            // Null or air entries leave their slot empty without shifting later items, so display
            // index 3 always lands in slot 12.
            if (stack != null && !stack.getType().isAir()) {
                ItemStack display = plugin().getMailDisplayRenderer().renderInboxItem(stack, player);

                // In the check view, the delete action is removed first according to the viewing
                // player's network access. The check-action lore is then removed from that result.
                if (guiType == MailboxGuiHolder.GuiType.PLAYER_INBOX_CHECK) {
                    display = plugin().getMailNetworkAccessManager().stripRestrictedDeleteAction(player, display);
                    display = plugin().getMailboxCheckManager().stripMailboxCheckActionLore(display);
                }

                inventory.setItem(REDESIGNED_FIRST_MAIL_SLOT + index, display);
            }
        }

        inventory.setItem(45, plugin().getGuiAppearanceManager().applyRole(player, safeViewResult.currentPage() > 0 ? "previous-page" : "no-previous-page", createPreviousButton(player, safeViewResult.currentPage() > 0)));
        inventory.setItem(46, plugin().getGuiAppearanceManager().apply(player, "defaults.filler", createFiller()));
        inventory.setItem(47, plugin().getGuiAppearanceManager().apply(player, "defaults.filler", createFiller()));
        // Only the lore changes for the check view; the name and the barrier icon stay the same.
        inventory.setItem(48, plugin().getGuiAppearanceManager().applyRole(player, "exit", createBackButton(player, guiType == MailboxGuiHolder.GuiType.PLAYER_INBOX_CHECK)));
        inventory.setItem(49, plugin().getGuiAppearanceManager().applyRole(player, "info", createRedesignedInfoItem(player, safeViewResult)));
        inventory.setItem(50, plugin().getGuiAppearanceManager().apply(player, "defaults.filler", createFiller()));
        inventory.setItem(51, plugin().getGuiAppearanceManager().apply(player, "defaults.filler", createFiller()));
        inventory.setItem(52, plugin().getGuiAppearanceManager().apply(player, "defaults.filler", createFiller()));
        inventory.setItem(53, plugin().getGuiAppearanceManager().applyRole(player, safeViewResult.currentPage() < safeViewResult.totalPages() - 1 ? "next-page" : "no-next-page", createNextButton(player, safeViewResult.currentPage() < safeViewResult.totalPages() - 1)));

        player.openInventory(inventory);
    }

    /**
     * Tries the inbox title of every locale followed by the separator, so an inbox opened in any
     * language is recognized whatever the reader's current language. The check title uses a
     * different key and is not tested here.
     */
    public boolean isInboxTitle(String title) {
        if (title == null) {
            return false;
        }

        for (MailboxGUILocale locale : MailboxGUILocale.values()) {
            String localized = getLocaleMessage(locale, "gui-inbox-title");

            if (title.startsWith(localized + TITLE_SEPARATOR)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns a zero-based page. "Inbox | 3/5" gives group "3" and so page 2, and "0/5" clamps to
     * 0. A title with no trailing "n/m" gives 0, and so does a digit run too large for int, which
     * parseInt rejects.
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
        return buildTitle(player, page, totalPages, MailboxGuiHolder.GuiType.PLAYER_INBOX);
    }

    private String buildTitle(Player player, int page, int totalPages, MailboxGuiHolder.GuiType guiType) {
        String titleKey = guiType == MailboxGuiHolder.GuiType.PLAYER_INBOX_CHECK ? "gui-mailbox-check-title" : "gui-inbox-title";
        // The stored page is zero-based, so one is added for display. Page 0 of 3 shows as "1/3",
        // the form PAGE_PATTERN reads back.
        return plugin().getMessageManager().getRawMessage(player, titleKey) + TITLE_SEPARATOR + (page + 1) + "/" + totalPages;
    }

    private ItemStack createPreviousButton(Player player, boolean enabled) {
        if (!enabled) {
            return createItem(Material.GRAY_DYE, plugin().getMessageManager().getRawMessage(player, "gui-inbox-no-previous-name"), List.of(
                    plugin().getMessageManager().getRawMessage(player, "gui-inbox-no-previous-lore-1")
            ));
        }

        return createItem(Material.ARROW, plugin().getMessageManager().getRawMessage(player, "gui-inbox-previous-name"), List.of(
                plugin().getMessageManager().getRawMessage(player, "gui-inbox-previous-lore-1")
        ));
    }

    private ItemStack createNextButton(Player player, boolean enabled) {
        if (!enabled) {
            return createItem(Material.GRAY_DYE, plugin().getMessageManager().getRawMessage(player, "gui-inbox-no-next-name"), List.of(
                    plugin().getMessageManager().getRawMessage(player, "gui-inbox-no-next-lore-1")
            ));
        }

        return createItem(Material.ARROW, plugin().getMessageManager().getRawMessage(player, "gui-inbox-next-name"), List.of(
                plugin().getMessageManager().getRawMessage(player, "gui-inbox-next-lore-1")
        ));
    }

    private ItemStack createBackButton(Player player, boolean mailboxCheck) {
        // The check-view lore has an English fallback through GuiText, while the normal lore comes
        // straight from the message manager.
        String lore = mailboxCheck
                ? GuiText.text(plugin(), player, "gui-mailbox-check-back-lore-1", "&7Exit the Mailbox Check.")
                : plugin().getMessageManager().getRawMessage(player, "gui-inbox-back-lore-1");

        return createItem(Material.BARRIER, plugin().getMessageManager().getRawMessage(player, "gui-inbox-back-name"), List.of(
                lore
        ));
    }

    private ItemStack createInfoItem(Player player, int currentPage, int totalPages, int itemAmount) {
        return createItem(Material.BOOK, plugin().getMessageManager().getRawMessage(player, "gui-inbox-info-name"), List.of(
                plugin().getMessageManager().getRawMessage(player, "gui-inbox-info-lore-1")
                        .replace("%current%", String.valueOf(currentPage + 1))
                        .replace("%total%", String.valueOf(totalPages)),
                plugin().getMessageManager().getRawMessage(player, "gui-inbox-info-lore-2")
                        .replace("%count%", String.valueOf(itemAmount))
        ));
    }

    private ItemStack createRedesignedInfoItem(Player player, InboxViewService.ViewResult viewResult) {
        String filterName = getFilterLabel(player, viewResult.filter());
        // A filtered count of zero or less shows the empty-filter line instead of "Matching mail:
        // 0".
        String emptyMessage = viewResult.filteredCount() <= 0
                ? GuiText.text(plugin(), player, "gui-inbox-empty-filter", "&7No mail matches this filter.")
                : GuiText.text(plugin(), player, "gui-inbox-filtered-count", "&7Matching mail: &f%count%").replace("%count%", String.valueOf(viewResult.filteredCount()));

        return createItem(Material.BOOK, plugin().getMessageManager().getRawMessage(player, "gui-inbox-info-name"), List.of(
                plugin().getMessageManager().getRawMessage(player, "gui-inbox-info-lore-1")
                        .replace("%current%", String.valueOf(viewResult.currentPage() + 1))
                        .replace("%total%", String.valueOf(viewResult.totalPages())),
                GuiText.text(plugin(), player, "gui-inbox-current-filter", "&7Filter: &f%filter%").replace("%filter%", filterName),
                emptyMessage,
                GuiText.text(plugin(), player, "gui-inbox-total-count", "&7Total inbox mail: &f%count%").replace("%count%", String.valueOf(viewResult.totalStoredCount())),
                GuiText.text(plugin(), player, "gui-inbox-queued-count", "&7Queued Mail: &f%count%").replace("%count%", String.valueOf(viewResult.queuedCount()))
        ));
    }

    private ItemStack createComposeButton(Player player) {
        return createItem(Material.WRITABLE_BOOK, GuiText.text(plugin(), player, "gui-inbox-compose-name", "&aCompose Mail"), List.of(
                GuiText.text(plugin(), player, "gui-inbox-compose-lore-1", "&7Open the Send Mail menu."),
                GuiText.text(plugin(), player, "gui-inbox-compose-lore-2", "&eClick to compose mail.")
        ));
    }

    private ItemStack createFilterButton(Player player, InboxFilterType filter) {
        String filterName = getFilterLabel(player, filter);

        return createItem(Material.HOPPER, GuiText.text(plugin(), player, "gui-inbox-filter-name", "&bFilter"), List.of(
                GuiText.text(plugin(), player, "gui-inbox-current-filter", "&7Filter: &f%filter%").replace("%filter%", filterName),
                GuiText.text(plugin(), player, "gui-inbox-filter-session-lore", "&7Applies only to this mailbox session."),
                GuiText.text(plugin(), player, "gui-inbox-filter-click-lore", "&eClick to choose a filter.")
        ));
    }

    public String getFilterLabel(Player player, InboxFilterType filterType) {
        // A null filter is labelled as BY_DATE, the same default that openRedesigned uses for a
        // missing view.
        InboxFilterType filter = filterType == null ? InboxFilterType.BY_DATE : filterType;
        return GuiText.text(plugin(), player, filter.getLanguageKey(), "&f" + filter.getFallbackLabel());
    }

    private ItemStack createFiller() {
        return createItem(Material.GRAY_STAINED_GLASS_PANE, " ", null);
    }

    private ItemStack createItem(Material material, String displayName, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.setDisplayName(displayName);

            if (lore != null) {
                meta.setLore(lore);
            }

            item.setItemMeta(meta);
        }

        return item;
    }

    private int getSafeLength(ItemStack[] contents) {
        // Never returns 0. An empty inbox still needs one page so the title reads "1/1" and the
        // arrows are disabled.
        return contents == null || contents.length == 0 ? MAIL_SLOTS_PER_PAGE : contents.length;
    }

    private int countStoredItems(ItemStack[] contents) {
        int amount = 0;

        if (contents == null || contents.length == 0) {
            return amount;
        }

        for (ItemStack itemStack : contents) {
            if (itemStack != null && !itemStack.getType().isAir()) {
                amount++;
            }
        }

        return amount;
    }

    /**
     * Reads "messages." plus the path from that locale's own config and colorizes it. If the
     * locale config or the key is missing, it falls back to the message manager's default raw
     * message for the path.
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
