/*
 * Opens a player's inbox GUI after tidying the stored mail, and keeps the inbox session in step
 * with what is shown. The open methods first run prepareMailboxForDisplay. It expires old mail,
 * compacts and sanitizes items, repairs mail metadata and flushes queued items, then saves and
 * broadcasts only when something changed. The redesigned path builds a page through
 * InboxViewService from the session's filter and the unread-ID snapshot taken when the session
 * began. It stores the resulting slot-to-mail-ID map in the session and opens the GUI with the
 * session ID. A filter change resets the session page before reopening at page zero.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.gui.InboxFilterGUI;
import com.telvetor.mailboxgui.gui.InboxGUI;
import com.telvetor.mailboxgui.model.InboxAccessRoute;
import com.telvetor.mailboxgui.model.InboxFilterType;
import com.telvetor.mailboxgui.model.InternalMailOrigin;
import com.telvetor.mailboxgui.model.InternalMailType;
import com.telvetor.mailboxgui.model.MailSendRoute;
import com.telvetor.mailboxgui.model.MailboxData;
import com.telvetor.mailboxgui.model.MailboxGuiHolder;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InboxManager {

    private final MailboxGUIPlugin plugin;
    private final MailboxManager mailboxManager;
    private final InboxGUI inboxGUI;
    private final InboxViewService inboxViewService;

    public InboxManager(MailboxGUIPlugin plugin, MailboxManager mailboxManager) {
        this.plugin = plugin;
        this.mailboxManager = mailboxManager;
        // One GUI instance is created here and reused for every open.
        this.inboxGUI = new InboxGUI();
        this.inboxViewService = new InboxViewService(plugin);
    }

    public InboxGUI getInboxGUI() {
        return inboxGUI;
    }

    public void openInbox(Player player) {
        openInbox(player, 0);
    }

    public void openInbox(Player player, int page) {
        openDirectInbox(player, page);
    }

    @Deprecated
    public void openClassicInbox(Player player, int page) {
        MailboxData data = mailboxManager.getOrCreateData(player.getUniqueId(), player.getName());
        prepareMailboxForDisplay(player, data);
        // An empty inbox still gives one page. A requested page past the end is clamped to the
        // last page, and a negative page becomes 0.
        int totalPages = Math.max(1, (int) Math.ceil((double) data.getInboxContents().length / MailboxData.INBOX_PAGE_SIZE));
        int resolvedPage = Math.max(0, Math.min(page, totalPages - 1));
        // The session's slot map is built for the clamped page, so it matches the items the GUI
        // actually shows.
        InboxSessionManager.InboxSession session = plugin.getInboxSessionManager().startOrUpdate(
                player,
                player.getUniqueId(),
                resolvedPage,
                InboxAccessRoute.PLAYER_INBOX,
                false,
                buildSlotMailIdMap(data.getInboxContents(), resolvedPage),
                plugin.getMailNotificationManager() == null ? null : plugin.getMailNotificationManager().getUncheckedMailIds(data)
        );
        // A missing session is passed to the GUI as an empty session ID rather than null.
        inboxGUI.open(player, data.getInboxContents(), resolvedPage, session == null ? "" : session.getSessionId(), player.getUniqueId());
        plugin.getSoundManager().play(player, "inbox-open");
    }

    public void openDirectInbox(Player player, int page) {
        openDirectInbox(player, page, true);
    }

    public void openDirectInbox(Player player, int page, boolean playSound) {
        // This is checked before anything is opened, because opening the new view replaces the
        // current top inventory.
        boolean replacingInboxFlow = isOpenInboxFlow(player);
        MailboxData data = mailboxManager.getOrCreateData(player.getUniqueId(), player.getName());
        prepareMailboxForDisplay(player, data);
        InboxSessionManager.InboxSession existingSession = plugin.getInboxSessionManager().getSession(player.getUniqueId());
        // A new session starts on the BY_DATE filter with a fresh unread snapshot. An existing
        // session keeps its filter and the snapshot from its start, so page changes and refreshes
        // mark the same mail as unread.
        InboxFilterType filter = existingSession == null ? InboxFilterType.BY_DATE : existingSession.getFilter();
        Set<String> unreadSnapshot = existingSession == null
                ? (plugin.getMailNotificationManager() == null ? Set.of() : plugin.getMailNotificationManager().getUncheckedMailIds(data))
                : existingSession.getUnreadMailIdsAtStart();
        InboxViewService.ViewResult view = inboxViewService.build(data, filter, unreadSnapshot, Set.of(), page);
        // The session stores view.currentPage(), the page the view resolved to, not the raw
        // requested page.
        InboxSessionManager.InboxSession session = plugin.getInboxSessionManager().startOrUpdate(
                player,
                player.getUniqueId(),
                view.currentPage(),
                InboxAccessRoute.PLAYER_INBOX,
                true,
                view.slotMailIds(),
                unreadSnapshot
        );
        // When one inbox or filter screen is being swapped for another, the transition is flagged
        // after the session update and before the new inventory opens.
        if (replacingInboxFlow) {
            plugin.getInboxSessionManager().beginInternalTransition(player.getUniqueId());
        }
        inboxGUI.openRedesigned(player, view, session == null ? "" : session.getSessionId(), player.getUniqueId(), canOpenPlayerCompose(player));
        if (playSound) {
            plugin.getSoundManager().play(player, "inbox-open");
        }
    }

    /**
     * Rebuilds the inbox only for a player who already has a redesigned session, at that session's
     * current page and without the open sound.
     */
    public void refreshOpenInbox(Player player) {
        if (player == null || plugin.getInboxSessionManager() == null) {
            return;
        }

        InboxSessionManager.InboxSession session = plugin.getInboxSessionManager().getSession(player.getUniqueId());
        if (session == null || !session.isRedesigned()) {
            return;
        }
        openDirectInbox(player, session.getCurrentPage(), false);
    }

    /**
     * Creates or replaces session state without opening any GUI, always on the BY_DATE filter. It
     * does nothing if a redesigned session already exists.
     */
    public void ensureRedesignedSession(Player player, int page) {
        if (player == null) {
            return;
        }
        InboxSessionManager.InboxSession existingSession = plugin.getInboxSessionManager().getSession(player.getUniqueId());
        if (existingSession != null && existingSession.isRedesigned()) {
            return;
        }
        MailboxData data = mailboxManager.getOrCreateData(player.getUniqueId(), player.getName());
        prepareMailboxForDisplay(player, data);
        Set<String> unreadSnapshot = plugin.getMailNotificationManager() == null
                ? Set.of()
                : plugin.getMailNotificationManager().getUncheckedMailIds(data);
        InboxViewService.ViewResult view = inboxViewService.build(data, InboxFilterType.BY_DATE, unreadSnapshot, Set.of(), page);
        plugin.getInboxSessionManager().startOrUpdate(
                player,
                player.getUniqueId(),
                view.currentPage(),
                InboxAccessRoute.PLAYER_INBOX,
                true,
                view.slotMailIds(),
                unreadSnapshot
        );
    }

    /**
     * Uses the menu router when one is registered. Otherwise it falls back to the player inbox at
     * page 0.
     */
    public void openInboxFromPostOffice(Player player) {
        if (plugin.getMailboxMenuRouter() != null) {
            plugin.getMailboxMenuRouter().openPostOfficeMailbox(player);
            return;
        }
        openInbox(player, 0);
    }

    public void openFilterSelection(Player player) {
        InboxSessionManager.InboxSession session = plugin.getInboxSessionManager().getSession(player.getUniqueId());
        // Without a redesigned session there is no filter to show, so the inbox opens at page 0
        // instead, which also creates that session.
        if (session == null || !session.isRedesigned()) {
            openDirectInbox(player, 0);
            return;
        }
        new InboxFilterGUI(plugin).open(player, session.getFilter(), session.getSessionId(), session.getOwnerUuid(), session.getCurrentPage());
    }

    public void selectFilter(Player player, InboxFilterType filter) {
        // The filter must be stored first, because openDirectInbox reads the filter back from the
        // session.
        plugin.getInboxSessionManager().setFilterAndResetPage(player.getUniqueId(), filter);
        openDirectInbox(player, 0);
    }

    public void beginInternalTransition(UUID uuid) {
        if (plugin.getInboxSessionManager() != null) {
            plugin.getInboxSessionManager().beginInternalTransition(uuid);
        }
    }

    public void handleInboxClosed(Player player) {
        if (plugin.getInboxSessionManager() != null) {
            plugin.getInboxSessionManager().completeExit(player);
        }
    }

    @Deprecated
    public void saveInboxPage(UUID uuid, Inventory inventory, int page) {
        // The inventory and page are ignored; the call only logs a warning.
        plugin.getLogger().warning("[Inbox] Ignored legacy full-page inbox save request for " + uuid + ". Phase 5 requires permanent-ID mutations.");
    }

    /**
     * Returns true only when at least one slot differs after sanitizing. A null mailbox or null
     * contents returns false.
     */
    private boolean sanitizeStoredInboxItems(MailboxData data) {
        if (data == null || data.getInboxContents() == null) {
            return false;
        }
        // The work is done on a copy, so the mailbox's contents are replaced only when a change
        // was found.
        ItemStack[] contents = data.getInboxContents().clone();
        boolean changed = false;

        for (int i = 0; i < contents.length; i++) {
            ItemStack original = contents[i];
            ItemStack sanitized = plugin.getAdminManager().sanitizeStoredInboxItem(original);
            // Only written books are passed to the letter upgrade, after the admin sanitizer has
            // run.
            if (sanitized != null && sanitized.getType() == Material.WRITTEN_BOOK) {
                sanitized = plugin.getLetterManager().upgradeExistingLetterItem(sanitized);
            }
            sanitized = repairStaleMailMetadata(sanitized);
            contents[i] = sanitized;

            // Objects.equals handles empty slots, so a null slot that stays null does not count as
            // a change.
            if (!Objects.equals(original, sanitized)) {
                changed = true;
            }
        }

        if (changed) {
            data.setInboxContents(contents);
        }
        return changed;
    }

    private ItemStack repairStaleMailMetadata(ItemStack item) {
        // Null, air and meta-less items are returned as they are, as are items whose type cannot
        // be read or detected.
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return item;
        }

        InternalMailType type = plugin.getMailMetadataManager().getMailType(item);
        if (type == InternalMailType.LEGACY_UNKNOWN) {
            type = plugin.getMailMetadataManager().detectLegacyMailType(item);
        }
        if (type == InternalMailType.LEGACY_UNKNOWN) {
            return item;
        }

        // The repair writes to a clone, so the caller can compare the original against the result.
        ItemStack repaired = item.clone();
        plugin.getMailMetadataManager().getOrCreateMailIdForNewMail(repaired);
        plugin.getMailMetadataManager().setMailType(repaired, type);

        InternalMailOrigin origin = plugin.getMailMetadataManager().getMailOrigin(repaired);
        if (origin == InternalMailOrigin.LEGACY_UNKNOWN) {
            plugin.getMailMetadataManager().setMailOrigin(repaired, inferLegacyOrigin(repaired, type));
        }

        long sentAt = plugin.getMailMetadataManager().getSentAtMillis(repaired);
        // A sent time of zero or less counts as missing and is filled from the lore-based time or
        // the current time.
        if (sentAt <= 0L) {
            plugin.getMailMetadataManager().setSentAtMillis(repaired, plugin.getMailLoreManager().getSentAtOrNow(repaired));
        }

        return repaired;
    }

    private InternalMailOrigin inferLegacyOrigin(ItemStack item, InternalMailType type) {
        // Package-like types take their origin from the package manager's admin flag. If no
        // package manager is present, they default to PLAYER.
        if (type == InternalMailType.PACKAGE
                || type == InternalMailType.COD_PACKAGE
                || type == InternalMailType.RETURNED_COD_PACKAGE
                || type == InternalMailType.COD_ITEM_CURRENCY_PAYMENT) {
            return plugin.getPackageManager() != null && plugin.getPackageManager().isAdminOriginPackage(item)
                    ? InternalMailOrigin.ADMIN
                    : InternalMailOrigin.PLAYER;
        }

        String sender = null;
        // For MONEY_MAIL with no money-mail manager, the else-if falls through to the letter
        // manager's sender lookup.
        if (type == InternalMailType.MONEY_MAIL && plugin.getMoneyMailManager() != null) {
            sender = plugin.getMoneyMailManager().getMoneySenderName(item);
        } else if (plugin.getLetterManager() != null) {
            sender = plugin.getLetterManager().getLetterSenderName(item);
            if ((sender == null || sender.isBlank()) && type == InternalMailType.BOOK_LETTER) {
                sender = plugin.getLetterManager().getBookLetterSenderName(item);
            }
        }

        // Colorizing and then stripping colors removes color codes, so for example a colored "
        // Server " still matches "server" after trimming. A null sender becomes an empty string
        // and yields PLAYER.
        String normalized = ChatColor.stripColor(plugin.getMessageManager().colorize(sender == null ? "" : sender));
        if (normalized != null && normalized.trim().equalsIgnoreCase("server")) {
            return InternalMailOrigin.ADMIN;
        }
        return InternalMailOrigin.PLAYER;
    }

    public void prepareMailboxForDisplay(Player player, MailboxData data) {
        prepareMailboxForDisplay(player, data, true);
    }

    public void prepareMailboxForDisplay(Player player, MailboxData data, boolean clearVisualNotification) {
        boolean changed = false;
        if (plugin.getMailExpirationManager() != null) {
            // Each step's call sits on the left of || changed so it always runs. Putting changed
            // first would skip later steps once a change was found.
            changed = plugin.getMailExpirationManager().cleanupExpiredMail(data, "player_inbox_expiration_cleanup") || changed;
        }
        // Compaction runs before sanitizing and again after it, since sanitizing may empty slots.
        // Queued items are flushed only after the second compaction.
        data.compactInboxContents();
        changed = sanitizeStoredInboxItems(data) || changed;
        data.compactInboxContents();
        changed = data.flushQueuedInboxItems() || changed;

        // Clearing a pending visual notification counts as a change, so it is saved along with the
        // rest.
        if (clearVisualNotification && data.hasVisualNotificationPending()) {
            data.setVisualNotificationPending(false);
            changed = true;
            if (plugin.getVisualNotificationManager() != null) {
                plugin.getVisualNotificationManager().clearUnread(player.getUniqueId());
            }
        }

        // A single save follows all the steps, then the change is published to the local
        // broadcaster and the network bridge when each is present.
        if (changed) {
            plugin.getMailDataManager().saveMailboxData(data);
            if (plugin.getMailboxChangeBroadcaster() != null) {
                plugin.getMailboxChangeBroadcaster().publish(data.getOwnerUuid(), "player_inbox_prepare");
            }
            if (plugin.getNetworkBridge() != null) {
                plugin.getNetworkBridge().publishMailboxDataChanged("player_inbox_prepare", data.getOwnerUuid());
            }
        }
    }

    private boolean canOpenPlayerCompose(Player player) {
        // Decides whether the GUI offers composing. It is true when the player can send any mail
        // type through the player GUI route.
        return plugin.getMailSendCapabilityResolver().hasAnyAvailableMailType(player, MailSendRoute.PLAYER_GUI);
    }

    private boolean isOpenInboxFlow(Player player) {
        if (player == null || player.getOpenInventory() == null) {
            return false;
        }
        Inventory top = player.getOpenInventory().getTopInventory();
        // The pattern variable holder is bound only when the top inventory belongs to this
        // plugin's GUI holder type. Any other inventory returns false.
        if (top == null || !(top.getHolder() instanceof MailboxGuiHolder holder)) {
            return false;
        }
        return holder.getGuiType() == MailboxGuiHolder.GuiType.PLAYER_INBOX
                || holder.getGuiType() == MailboxGuiHolder.GuiType.PLAYER_INBOX_FILTER;
    }

    /**
     * Maps GUI slot numbers to mail IDs for one page, where page slot 0 lands on GUI slot 9, after
     * the first row of nine. A negative page is treated as page 0, and the loop stops at the end
     * of the contents. Items without a mail ID are left out, so the map can have gaps. For
     * example, the first item of page 1 is contents[INBOX_PAGE_SIZE] and maps to slot 9.
     */
    public Map<Integer, String> buildSlotMailIdMap(ItemStack[] contents, int page) {
        Map<Integer, String> mapping = new HashMap<>();
        int startIndex = Math.max(0, page) * MailboxData.INBOX_PAGE_SIZE;
        for (int slot = 0; slot < MailboxData.INBOX_PAGE_SIZE; slot++) {
            int contentIndex = startIndex + slot;
            if (contents == null || contentIndex >= contents.length) {
                break;
            }
            String mailId = plugin.getMailMetadataManager().getMailId(contents[contentIndex]);
            if (mailId != null) {
                mapping.put(9 + slot, mailId);
            }
        }
        return mapping;
    }
}
