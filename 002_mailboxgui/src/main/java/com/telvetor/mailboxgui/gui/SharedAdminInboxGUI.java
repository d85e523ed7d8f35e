/*
 * Builds the paged 54-slot view of the shared admin inbox: the top 45 slots show mail, and the
 * bottom row holds navigation and admin tools. open loads the latest inbox data and reads the
 * viewer's filter from any existing session. It then orders the mail, clamps the page, and records
 * in the session manager which mail id sits in each slot, along with the page, route and data
 * revision. The inventory holder carries that session id and the page. Some buttons appear only
 * when the economy hook, the admin-inbox setting and the viewer's permissions allow.
 */
package com.telvetor.mailboxgui.gui;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.manager.AdminInboxSessionManager;
import com.telvetor.mailboxgui.model.AdminInboxData;
import com.telvetor.mailboxgui.model.AdminInboxFilterType;
import com.telvetor.mailboxgui.model.AdminInboxOpenRoute;
import com.telvetor.mailboxgui.model.InternalMailType;
import com.telvetor.mailboxgui.model.MailboxGuiHolder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class SharedAdminInboxGUI {

    public static final int SIZE = 54;
    /**
     * Slots 0 to 44 hold mail, and slot 45, the first of the bottom row, is the previous-page
     * button.
     */
    public static final int MAIL_SLOTS = 45;

    public static final int PREVIOUS_SLOT = 45;
    public static final int COLLECT_MONEY_SLOT = 47;
    public static final int BACK_SLOT = 48;
    public static final int INFORMATION_SLOT = 49;
    public static final int FILTER_SLOT = 50;
    public static final int CLEAR_ALL_SLOT = 51;
    public static final int CLEAR_COD_RETURNS_SLOT = 52;
    public static final int NEXT_SLOT = 53;

    private final MailboxGUIPlugin plugin;

    public SharedAdminInboxGUI(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    public String getTitle(Player player) {
        return plugin.getMessageManager().getRawMessage(player, "gui-shared-admin-inbox-title");
    }

    public void open(Player player, AdminInboxOpenRoute route, int requestedPage) {
        if (player == null || route == null) {
            return;
        }

        AdminInboxData data = plugin.getAdminInboxManager().loadLatest();
        AdminInboxSessionManager.AdminInboxSession existingSession = plugin.getAdminInboxSessionManager()
                .getSession(player.getUniqueId());
        // With no earlier session the view orders by date; otherwise the filter chosen in that
        // session is kept across reopenings.
        AdminInboxFilterType filter = existingSession == null
                ? AdminInboxFilterType.BY_DATE
                : existingSession.getFilter();

        List<ItemStack> orderedMail = orderedMail(data.getMailItems(), filter);
        // An empty inbox only triggers a chat message; the menu still opens with one page and an
        // empty mail area.
        if (orderedMail.isEmpty()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-inbox-empty"));
        }

        // Pages are the mail count divided by 45, rounded up and never below one: 0 mails give 1
        // page, 45 give 1, and 46 give 2.
        int totalPages = Math.max(1, (int) Math.ceil(orderedMail.size() / (double) MAIL_SLOTS));
        // The requested page is clamped to the range 0 to totalPages - 1. With 2 pages, a request
        // for 5 shows page 1 (the second page), and a request for -3 shows page 0.
        int page = Math.max(0, Math.min(requestedPage, totalPages - 1));

        // Register the session first so its id can be stored on the inventory holder.
        Map<Integer, String> slotMailIds = new HashMap<>();
        AdminInboxSessionManager.AdminInboxSession session = plugin.getAdminInboxSessionManager()
                .startOrUpdate(player, page, route, data.getRevision(), slotMailIds);
        // If the session manager returns null, the holder gets an empty id instead of null.
        String adminInboxSessionId = session == null ? "" : session.getSessionId();
        // The holder stores the clamped page, not the requested one.
        MailboxGuiHolder holder = new MailboxGuiHolder(
                adminInboxSessionId,
                player.getUniqueId(),
                null,
                MailboxGuiHolder.GuiType.SHARED_ADMIN_INBOX,
                page
        );

        Inventory inventory = Bukkit.createInventory(holder, SIZE, getTitle(player));
        holder.setInventory(inventory);

        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ", null);
        // Only the bottom row, slots 45 to 53, gets filler; mail slots past the last item stay
        // empty.
        for (int slot = MAIL_SLOTS; slot < SIZE; slot++) {
            inventory.setItem(slot, plugin.getGuiAppearanceManager().apply(player, "defaults.filler", filler));
        }

        // Example: on page 1 with 46 mails, start is 45 and end is min(90, 46) = 46, so only mail
        // index 45 is shown, in slot 0.
        int start = page * MAIL_SLOTS;
        int end = Math.min(start + MAIL_SLOTS, orderedMail.size());
        for (int index = start; index < end; index++) {
            int slot = index - start;
            ItemStack stored = orderedMail.get(index);
            ItemStack display = createMailDisplayItem(stored, player);
            inventory.setItem(slot, display);

            // Mail without a non-blank id is still displayed but gets no entry in slotMailIds, so
            // its slot maps to no mail.
            String mailId = plugin.getMailMetadataManager().getMailId(stored);
            if (mailId != null && !mailId.isBlank()) {
                slotMailIds.put(slot, mailId);
            }
        }

        // Update the session again now that the slot-to-mail mapping is filled in.
        plugin.getAdminInboxSessionManager().startOrUpdate(player, page, route, data.getRevision(), slotMailIds);

        // Both page buttons are always placed. On the first page, the previous button becomes a
        // gray dye with the no-previous role and texts.
        inventory.setItem(PREVIOUS_SLOT, plugin.getGuiAppearanceManager().applyRole(player, page > 0 ? "previous-page" : "no-previous-page", createItem(
                page > 0 ? Material.ARROW : Material.GRAY_DYE,
                plugin.getMessageManager().getRawMessage(player, page > 0
                        ? "gui-inbox-previous-name"
                        : "gui-inbox-no-previous-name"),
                List.of(plugin.getMessageManager().getRawMessage(player, page > 0
                        ? "gui-inbox-previous-lore-1"
                        : "gui-inbox-no-previous-lore-1"))
        )));

        inventory.setItem(BACK_SLOT, plugin.getGuiAppearanceManager().applyRole(player, "back", createItem(
                Material.BARRIER,
                plugin.getMessageManager().getRawMessage(player, "gui-common-back-name"),
                List.of(plugin.getMessageManager().getRawMessage(player, "gui-common-back-lore-1"))
        )));

        // The info item receives the page, the page count and the number of mails left after empty
        // entries were dropped.
        inventory.setItem(INFORMATION_SLOT, plugin.getGuiAppearanceManager().applyRole(player, "info", createInformationItem(player, page, totalPages, orderedMail.size())));
        inventory.setItem(FILTER_SLOT, plugin.getGuiAppearanceManager().applyRole(player, "filter", createFilterItem(player, filter)));

        // The collect-money button appears only when an economy hook exists and reports itself
        // available; otherwise slot 47 keeps its filler.
        if (plugin.getEconomyHookManager() != null && plugin.getEconomyHookManager().isAvailable()) {
            inventory.setItem(COLLECT_MONEY_SLOT, plugin.getGuiAppearanceManager().applyRole(player, "collect-money", createItem(
                    Material.EMERALD,
                    plugin.getMessageManager().getRawMessage(player, "gui-shared-admin-inbox-collect-money-name"),
                    List.of(
                            plugin.getMessageManager().getRawMessage(player, "gui-shared-admin-inbox-collect-money-lore-1"),
                            plugin.getMessageManager().getRawMessage(player, "gui-shared-admin-inbox-collect-money-lore-2")
                    )
            )));
        }

        // The clear-all button is placed for every viewer, with no permission check in this
        // method.
        inventory.setItem(CLEAR_ALL_SLOT, plugin.getGuiAppearanceManager().applyRole(player, "clear-inbox", createItem(
                Material.TNT,
                plugin.getMessageManager().getRawMessage(player, "gui-shared-admin-inbox-clear-all-name"),
                List.of(
                        plugin.getMessageManager().getRawMessage(player, "gui-shared-admin-inbox-clear-all-lore-1"),
                        plugin.getMessageManager().getRawMessage(player, "gui-shared-admin-inbox-clear-all-lore-2")
                )
        )));

        // The cleanup button needs the admin inbox to be enabled and at least one of the admin
        // permissions; without them, slot 52 stays filler.
        if (plugin.isAdminInboxEnabled() && canUseSharedAdminInbox(player)) {
            inventory.setItem(CLEAR_COD_RETURNS_SLOT, plugin.getGuiAppearanceManager().applyRole(player, "clear-cod-returns", createItem(
                    Material.LAVA_BUCKET,
                    plugin.getMessageManager().getRawMessage(player, "gui-admin-inbox-cleanup-name"),
                    List.of(
                            plugin.getMessageManager().getRawMessage(player, "gui-admin-inbox-cleanup-lore-1"),
                            plugin.getMessageManager().getRawMessage(player, "gui-admin-inbox-cleanup-lore-2")
                    )
            )));
        }

        // On the last page, where page + 1 equals totalPages, the next button becomes a gray dye
        // with the no-next role.
        inventory.setItem(NEXT_SLOT, plugin.getGuiAppearanceManager().applyRole(player, page + 1 < totalPages ? "next-page" : "no-next-page", createItem(
                page + 1 < totalPages ? Material.ARROW : Material.GRAY_DYE,
                plugin.getMessageManager().getRawMessage(player, page + 1 < totalPages
                        ? "gui-inbox-next-name"
                        : "gui-inbox-no-next-name"),
                List.of(plugin.getMessageManager().getRawMessage(player, page + 1 < totalPages
                        ? "gui-inbox-next-lore-1"
                        : "gui-inbox-no-next-lore-1"))
        )));

        player.openInventory(inventory);
    }

    private ItemStack createInformationItem(Player player, int page, int totalPages, int totalMail) {
        return createItem(
                Material.BOOK,
                plugin.getMessageManager().getRawMessage(player, "gui-shared-admin-inbox-info-name"),
                List.of(
                        plugin.getMessageManager().getRawMessage(player, "gui-shared-admin-inbox-info-page")
                                .replace("%page%", String.valueOf(page + 1))
                                .replace("%pages%", String.valueOf(totalPages)),
                        plugin.getMessageManager().getRawMessage(player, "gui-shared-admin-inbox-info-total")
                                .replace("%total%", String.valueOf(totalMail)),
                        plugin.getMessageManager().getRawMessage(player, "gui-shared-admin-inbox-info-shared"),
                        plugin.getMessageManager().getRawMessage(player, "gui-shared-admin-inbox-info-claim")
                )
        );
    }

    private ItemStack createFilterItem(Player player, AdminInboxFilterType filter) {
        // A null filter is shown as by-date, matching the default used by open.
        AdminInboxFilterType safeFilter = filter == null ? AdminInboxFilterType.BY_DATE : filter;
        return createItem(
                safeFilter.getIconMaterial(),
                GuiText.text(plugin, player, "gui-inbox-filter-button-name", "&bFilters"),
                List.of(
                        GuiText.text(plugin, player, "gui-inbox-filter-current-lore", "&7Current: &f%filter%")
                                .replace("%filter%", GuiText.text(plugin, player, safeFilter.getLanguageKey(), safeFilter.getFallbackLabel())),
                        GuiText.text(plugin, player, "gui-inbox-filter-select-lore", "&eClick to select this filter.")
                )
        );
    }

    /**
     * Null and air entries are dropped and the rest are cloned, so sorting and rendering work on
     * copies rather than on the items in the loaded list.
     */
    private List<ItemStack> orderedMail(List<ItemStack> items, AdminInboxFilterType filter) {
        List<ItemStack> ordered = new ArrayList<>();

        if (items != null) {
            for (ItemStack item : items) {
                if (item == null || item.getType().isAir()) {
                    continue;
                }

                ordered.add(item.clone());
            }
        }

        // Mail is ordered newest first by sent time. Equal times fall back to ascending mail id,
        // with a missing id compared as an empty string.
        Comparator<ItemStack> newestFirst = Comparator.<ItemStack>comparingLong(item -> plugin.getMailMetadataManager().getSentAtMillis(item))
                .reversed()
                .thenComparing(item -> {
                    String mailId = plugin.getMailMetadataManager().getMailId(item);
                    return mailId == null ? "" : mailId;
                });

        if (filter == AdminInboxFilterType.BY_TYPE) {
            // By type, mail is grouped as COD currency payments, then money mail, then returned
            // COD packages, then everything else, and each group is ordered newest first.
            ordered.sort(Comparator.comparingInt(this::adminTypeGroup).thenComparing(newestFirst));
        } else {
            ordered.sort(newestFirst);
        }

        return ordered;
    }

    /**
     * Any other type, including a null type, falls into group 3.
     */
    private int adminTypeGroup(ItemStack item) {
        InternalMailType type = plugin.getMailMetadataManager().getMailType(item);

        if (type == InternalMailType.COD_ITEM_CURRENCY_PAYMENT) {
            return 0;
        }

        if (type == InternalMailType.MONEY_MAIL) {
            return 1;
        }

        if (type == InternalMailType.RETURNED_COD_PACKAGE) {
            return 2;
        }

        return 3;
    }

    private ItemStack createMailDisplayItem(ItemStack item, Player viewer) {
        // Null or air items are returned as they are; open never passes them, because orderedMail
        // has already removed them.
        if (item == null || item.getType().isAir()) {
            return item;
        }

        return plugin.getMailDisplayRenderer().renderAdminInboxItem(item, viewer);
    }

    private boolean canUseSharedAdminInbox(Player player) {
        // Any one of the four permissions is enough.
        return player.hasPermission("mailboxgui.admin")
                || player.hasPermission("mailboxgui.admin.tools.*")
                || player.hasPermission("mailboxgui.admin.admininbox")
                || player.hasPermission("mailboxgui.admin.admininbox.open");
    }

    /**
     * Display name and lore are set only if the material has item meta, and attribute lines are
     * hidden.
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
}
