/*
 * Shows a player read-only "check" views of their own inbox and of a package's contents, and keeps
 * at most one inbox session and one package session per viewer, keyed by viewer UUID.
 * openCheckInbox builds a by-date page through InboxViewService and removes action-hint lore from
 * the items. It then records which mail id sits in each slot so getMailId can resolve clicks.
 * openPackagePreview switches to a package view and remembers the inbox page to return to. Mailbox
 * change events cause a debounced reopen of whichever check view the viewer still has open.
 * Reopening a check GUI from another check GUI flags an internal transition, so the close event it
 * causes does not end the session.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.model.InboxFilterType;
import com.telvetor.mailboxgui.model.MailboxData;
import com.telvetor.mailboxgui.model.MailboxGuiHolder;
import com.telvetor.mailboxgui.model.PackageCompatibilityResult;
import com.telvetor.mailboxgui.util.InventoryViewCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitTask;

public final class MailboxCheckManager {

    /**
     * Delay in server ticks before a refresh runs; each new change for the same viewer cancels and
     * restarts it, so a burst of changes within 3 ticks produces a single reopen.
     */
    private static final long LIVE_REFRESH_DEBOUNCE_TICKS = 3L;

    private final MailboxGUIPlugin plugin;
    private final InboxViewService inboxViewService;

    /**
     * Both maps are keyed by viewer UUID and put replaces, so a viewer holds at most one session
     * of each kind; in every constructor call here the owner is the viewer.
     */
    private final Map<UUID, CheckSession> inboxSessions = new HashMap<>();
    private final Map<UUID, PackageCheckSession> packageSessions = new HashMap<>();
    /**
     * One pending debounced refresh per viewer; closing a session cancels it.
     */
    private final Map<UUID, BukkitTask> pendingRefreshTasks = new HashMap<>();
    /**
     * Viewers whose next inventory close comes from this manager reopening a check GUI;
     * handleInventoryClosed consumes the flag once instead of ending the session.
     */
    private final Set<UUID> internalTransitions = new HashSet<>();

    public MailboxCheckManager(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
        this.inboxViewService = new InboxViewService(plugin);
        // Without a broadcaster there is no live refresh, but sessions and clicks still work.
        if (plugin.getMailboxChangeBroadcaster() != null) {
            plugin.getMailboxChangeBroadcaster().register(event -> scheduleLiveRefresh(event.ownerUuid()));
        }
    }

    /**
     * Any value other than "gui" (case-insensitive) means non-GUI mode; a missing key counts as
     * GUI mode.
     */
    public boolean isGuiMode() {
        return plugin.getConfig().getString("mailbox.mailbox-check-command.setting", "gui")
                .equalsIgnoreCase("gui");
    }

    /**
     * The plain entry point opens page 0 with a sound; the page overload reopens silently and is
     * used by refreshes and by returning from a package.
     */
    public void openCheckInbox(Player viewer) {
        openCheckInbox(viewer, 0, true);
    }

    public void openCheckInbox(Player viewer, int page) {
        openCheckInbox(viewer, page, false);
    }

    public void openCheckInbox(Player viewer, int page, boolean playSound) {
        if (viewer == null) {
            return;
        }

        MailboxData data = plugin.getMailboxManager().getOrCreateData(viewer.getUniqueId(), viewer.getName());
        if (data == null) {
            return;
        }
        // The data is prepared for display before the view is built, so the page reflects that
        // preparation.
        plugin.getInboxManager().prepareMailboxForDisplay(viewer, data, false);

        // Without a notification manager no mail is marked unchecked.
        Set<String> uncheckedMailIds = plugin.getMailNotificationManager() == null
                ? Set.of()
                : plugin.getMailNotificationManager().getUncheckedMailIds(data);
        InboxViewService.ViewResult result = inboxViewService.build(
                data,
                InboxFilterType.BY_DATE,
                uncheckedMailIds,
                Set.of(),
                page
        );
        // Display rules only rewrite item stacks, so the slot-to-mail map captured below still
        // matches the page.
        result = applyCheckDisplayRules(viewer, result);

        String sessionId = UUID.randomUUID().toString();
        inboxSessions.put(viewer.getUniqueId(), new CheckSession(
                viewer.getUniqueId(),
                viewer.getUniqueId(),
                result.currentPage(),
                sessionId,
                result.slotMailIds()
        ));
        // Dropping the package session makes later refreshes route to the inbox view.
        packageSessions.remove(viewer.getUniqueId());
        // This must run before the GUI opens: opening it closes the old inventory, and without the
        // flag that close would remove the session just stored.
        markInternalTransitionIfNeeded(viewer);
        plugin.getInboxManager().getInboxGUI().openReadOnlyCheck(viewer, result, sessionId, viewer.getUniqueId());
        if (playSound && plugin.getSoundManager() != null) {
            plugin.getSoundManager().play(viewer, "inbox-open");
        }
    }

    public void openPackagePreview(Player viewer, String mailId) {
        if (viewer == null || mailId == null || mailId.isBlank()) {
            return;
        }

        CheckSession inboxSession = inboxSessions.get(viewer.getUniqueId());
        // The return page is the stored inbox page, else the page of the open mailbox GUI, else 0.
        int page = inboxSession == null ? getOpenPage(viewer, 0) : inboxSession.page;
        MailboxMutationService.MutationResult result = plugin.getMailboxMutationService()
                .findMailById(viewer.getUniqueId(), mailId);
        // If the mail no longer exists or is not a package, the viewer goes back to the inbox at
        // that page.
        if (result.status() != MailboxMutationService.Status.SUCCESS
                || !plugin.getPackageManager().isPackageItem(result.item())) {
            openCheckInbox(viewer, page);
            return;
        }

        PackageCompatibilityResult compatibilityResult = plugin.getPackageManager().checkPackageCompatibility(result.item());
        // A restricted package only produces a message; the current view stays open and no package
        // session is made.
        if (!compatibilityResult.claimable()) {
            plugin.getPackageManager().sendPackageRestrictedMessage(viewer, compatibilityResult);
            return;
        }

        List<ItemStack> contents = plugin.getPackageManager().getPackageContents(result.item());
        if (contents == null || contents.isEmpty()) {
            viewer.sendMessage(plugin.getMessageManager().getMessage(viewer, "package-invalid"));
            return;
        }

        String sessionId = UUID.randomUUID().toString();
        // The inbox session is left in place; refreshViewer checks the package session first, so
        // it takes priority while present.
        packageSessions.put(viewer.getUniqueId(), new PackageCheckSession(
                viewer.getUniqueId(),
                viewer.getUniqueId(),
                mailId,
                page,
                sessionId
        ));
        markInternalTransitionIfNeeded(viewer);
        plugin.getPackageManager().getReceiveGUI().openReadOnly(
                viewer,
                contents,
                plugin.getPackageManager().isReturnedCodPackage(result.item()),
                sessionId,
                viewer.getUniqueId(),
                page
        );
        if (plugin.getSoundManager() != null) {
            plugin.getSoundManager().play(viewer, "compose-open");
        }
    }

    public String getMailId(UUID viewerUuid, int rawSlot) {
        CheckSession session = inboxSessions.get(viewerUuid);
        // With no session, or a slot outside the redesigned mail range, there is no id; an
        // in-range slot with no mail also yields null from the map.
        if (session == null || rawSlot < InboxViewService.REDESIGNED_FIRST_MAIL_SLOT || rawSlot > InboxViewService.REDESIGNED_LAST_MAIL_SLOT) {
            return null;
        }
        return session.slotMailIds.get(rawSlot);
    }

    public void handleInventoryClosed(Player viewer) {
        if (viewer == null) {
            return;
        }
        // A flagged close is consumed and ignored exactly once.
        if (internalTransitions.remove(viewer.getUniqueId())) {
            return;
        }
        closeSession(viewer);
    }

    /**
     * Ends both sessions and cancels any pending refresh, but unlike closeSessionByUuid it leaves
     * an internal-transition flag in place.
     */
    public void closeSession(Player viewer) {
        if (viewer == null) {
            return;
        }
        UUID viewerUuid = viewer.getUniqueId();
        inboxSessions.remove(viewerUuid);
        packageSessions.remove(viewerUuid);
        BukkitTask pending = pendingRefreshTasks.remove(viewerUuid);
        if (pending != null) {
            pending.cancel();
        }
    }

    /**
     * Writes replacements into the array returned by displayItems() and, if any slot changed,
     * wraps that array in a new ViewResult with every other field copied over.
     */
    private InboxViewService.ViewResult applyCheckDisplayRules(Player viewer, InboxViewService.ViewResult result) {
        if (result == null) {
            return result;
        }

        // Letters stay readable unless this is false, in which case letter items are swapped for
        // the check-mode paper display.
        boolean paperReadable = plugin.getConfig().getBoolean("mailbox.mailbox-check-command.paper-letter-readable", true);

        ItemStack[] items = result.displayItems();
        boolean changed = false;
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null || item.getType().isAir()) {
                continue;
            }
            // The clone is processed so the stack from the view result is never edited directly.
            ItemStack displayItem = item.clone();
            if (!paperReadable && plugin.getLetterManager() != null && plugin.getLetterManager().isLetterItem(displayItem)) {
                displayItem = plugin.getLetterManager().createMailboxCheckPaperLetterDisplay(displayItem, viewer);
            }
            displayItem = plugin.getMailNetworkAccessManager().stripRestrictedDeleteAction(viewer, displayItem);
            displayItem = stripMailboxCheckActionLore(displayItem);
            // changed is set for every non-empty slot whose processed item is non-null, even if it
            // looks identical, so nearly any non-empty page yields a new ViewResult.
            if (displayItem != null) {
                items[i] = displayItem;
                changed = true;
            }
        }

        if (!changed) {
            return result;
        }

        return new InboxViewService.ViewResult(
                result.filter(),
                result.filteredCount(),
                result.totalStoredCount(),
                result.totalPages(),
                result.currentPage(),
                result.queuedCount(),
                items,
                result.slotMailIds()
        );
    }

    /**
     * Items without meta come back as the same instance. Items with meta but no lore come back as
     * an unmodified clone. Otherwise a clone is returned with every action-hint line removed.
     * Example: lore ["From: Alex", "Left click to open"] becomes ["From: Alex"].
     */
    public ItemStack stripMailboxCheckActionLore(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return item;
        }
        ItemStack clone = item.clone();
        ItemMeta meta = clone.getItemMeta();
        if (meta == null || !meta.hasLore() || meta.getLore() == null) {
            return clone;
        }

        List<String> filteredLore = new ArrayList<>();
        for (String loreLine : meta.getLore()) {
            if (!isMailboxCheckActionLore(loreLine)) {
                filteredLore.add(loreLine);
            }
        }
        meta.setLore(filteredLore);
        clone.setItemMeta(meta);
        return clone;
    }

    private boolean isMailboxCheckActionLore(String loreLine) {
        if (loreLine == null || loreLine.isBlank()) {
            return false;
        }
        // The line goes through the message manager's colorize before color codes are stripped.
        // Runs of whitespace are then collapsed and the text lowercased. Example: "Press  F to
        // Claim" becomes "press f to claim", which ends with " to claim" and is removed.
        String colored = plugin.getMessageManager().colorize(loreLine);
        String plainText = ChatColor.stripColor(colored);
        String normalized = plainText == null ? "" : plainText.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
        if (normalized.isBlank()) {
            return false;
        }

        // Any line mentioning "click" counts as an action hint, so the exact-match checks below
        // only matter for lines without that word.
        if (normalized.contains("click")) {
            return true;
        }

        return normalized.equals("any click to claim")
                || normalized.equals("claim")
                || normalized.startsWith("claim ")
                || normalized.endsWith(" to claim")
                || normalized.endsWith(" to take")
                || normalized.endsWith(" to delete")
                || normalized.endsWith(" to open")
                || normalized.endsWith(" to preview")
                || normalized.endsWith(" to respond");
    }

    /**
     * The values are copied because scheduleViewerRefresh can remove entries from these maps
     * during the loop. A viewer with both sessions is scheduled twice, and the second call cancels
     * the first, leaving one refresh.
     */
    private void scheduleLiveRefresh(UUID ownerUuid) {
        if (ownerUuid == null) {
            return;
        }
        for (CheckSession session : List.copyOf(inboxSessions.values())) {
            if (ownerUuid.equals(session.ownerUuid)) {
                scheduleViewerRefresh(session.viewerUuid);
            }
        }
        for (PackageCheckSession session : List.copyOf(packageSessions.values())) {
            if (ownerUuid.equals(session.ownerUuid)) {
                scheduleViewerRefresh(session.viewerUuid);
            }
        }
    }

    private void scheduleViewerRefresh(UUID viewerUuid) {
        Player viewer = plugin.getServer().getPlayer(viewerUuid);
        // A viewer who has gone offline loses all state at once instead of getting a task.
        if (viewer == null || !viewer.isOnline()) {
            closeSessionByUuid(viewerUuid);
            return;
        }
        BukkitTask existing = pendingRefreshTasks.remove(viewerUuid);
        if (existing != null) {
            existing.cancel();
        }
        // The task removes its own map entry before refreshing, so the map never holds a finished
        // task.
        BukkitTask task = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            pendingRefreshTasks.remove(viewerUuid);
            refreshViewer(viewerUuid);
        }, LIVE_REFRESH_DEBOUNCE_TICKS);
        pendingRefreshTasks.put(viewerUuid, task);
    }

    /**
     * The package view takes priority. Each branch acts only if a check GUI of that type for that
     * owner is still the top inventory. Otherwise the viewer has left the check GUIs and all state
     * is dropped.
     */
    private void refreshViewer(UUID viewerUuid) {
        Player viewer = plugin.getServer().getPlayer(viewerUuid);
        if (viewer == null || !viewer.isOnline()) {
            closeSessionByUuid(viewerUuid);
            return;
        }

        PackageCheckSession packageSession = packageSessions.get(viewerUuid);
        if (packageSession != null && isHolderOpen(viewer, MailboxGuiHolder.GuiType.PLAYER_PACKAGE_CHECK, packageSession.ownerUuid)) {
            MailboxMutationService.MutationResult result = plugin.getMailboxMutationService()
                    .findMailById(packageSession.ownerUuid, packageSession.mailId);
            // If the package mail vanished, the package session is dropped and the inbox reopens
            // at the stored page.
            if (result.status() != MailboxMutationService.Status.SUCCESS
                    || !plugin.getPackageManager().isPackageItem(result.item())) {
                packageSessions.remove(viewerUuid);
                openCheckInbox(viewer, packageSession.page);
                return;
            }

            List<ItemStack> contents = plugin.getPackageManager().getPackageContents(result.item());
            // The flag is set directly because the top inventory is already known to be a package
            // check GUI; the stored session id is reused.
            internalTransitions.add(viewerUuid);
            plugin.getPackageManager().getReceiveGUI().openReadOnly(
                    viewer,
                    contents == null ? List.of() : contents,
                    plugin.getPackageManager().isReturnedCodPackage(result.item()),
                    packageSession.sessionId,
                    packageSession.ownerUuid,
                    packageSession.page
            );
            return;
        }

        CheckSession inboxSession = inboxSessions.get(viewerUuid);
        if (inboxSession != null && isHolderOpen(viewer, MailboxGuiHolder.GuiType.PLAYER_INBOX_CHECK, inboxSession.ownerUuid)) {
            // The page is read from the open GUI, so the viewer stays on the page they paged to.
            int page = getOpenPage(viewer, inboxSession.page);
            openCheckInbox(viewer, page);
            return;
        }

        closeSessionByUuid(viewerUuid);
    }

    /**
     * True only when the top inventory is a mailbox GUI of the given type for the given owner.
     */
    private boolean isHolderOpen(Player viewer, MailboxGuiHolder.GuiType guiType, UUID ownerUuid) {
        if (viewer == null || viewer.getOpenInventory() == null) {
            return false;
        }
        Inventory top = InventoryViewCompat.getTopInventory(viewer.getOpenInventory());
        if (top == null || !(top.getHolder() instanceof MailboxGuiHolder holder)) {
            return false;
        }
        return holder.getGuiType() == guiType && ownerUuid.equals(holder.getOwnerUuid());
    }

    /**
     * Any mailbox GUI's page is used, not only the check types. Only the fallback is clamped at 0;
     * a holder page is returned as-is.
     */
    private int getOpenPage(Player viewer, int fallback) {
        if (viewer == null || viewer.getOpenInventory() == null) {
            return Math.max(0, fallback);
        }
        Inventory top = InventoryViewCompat.getTopInventory(viewer.getOpenInventory());
        if (top == null || !(top.getHolder() instanceof MailboxGuiHolder holder)) {
            return Math.max(0, fallback);
        }
        return holder.getPage();
    }

    /**
     * The flag is set only when the current top inventory is one of the two check GUIs.
     */
    private void markInternalTransitionIfNeeded(Player viewer) {
        if (viewer == null || viewer.getOpenInventory() == null) {
            return;
        }
        Inventory top = InventoryViewCompat.getTopInventory(viewer.getOpenInventory());
        if (top == null || !(top.getHolder() instanceof MailboxGuiHolder holder)) {
            return;
        }
        if (holder.getGuiType() == MailboxGuiHolder.GuiType.PLAYER_INBOX_CHECK
                || holder.getGuiType() == MailboxGuiHolder.GuiType.PLAYER_PACKAGE_CHECK) {
            internalTransitions.add(viewer.getUniqueId());
        }
    }

    /**
     * Full cleanup, including the transition flag; used when the viewer is offline or no check GUI
     * is open.
     */
    private void closeSessionByUuid(UUID viewerUuid) {
        if (viewerUuid == null) {
            return;
        }
        inboxSessions.remove(viewerUuid);
        packageSessions.remove(viewerUuid);
        internalTransitions.remove(viewerUuid);
        BukkitTask task = pendingRefreshTasks.remove(viewerUuid);
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Snapshot of one open inbox page: the page is clamped at 0, the session id is never null, and
     * the slot map is an immutable copy.
     */
    private static final class CheckSession {
        private final UUID viewerUuid;
        private final UUID ownerUuid;
        private final int page;
        private final String sessionId;
        private final Map<Integer, String> slotMailIds;

        private CheckSession(UUID viewerUuid,
                             UUID ownerUuid,
                             int page,
                             String sessionId,
                             Map<Integer, String> slotMailIds) {
            this.viewerUuid = viewerUuid;
            this.ownerUuid = ownerUuid;
            this.page = Math.max(0, page);
            this.sessionId = sessionId == null ? "" : sessionId;
            // Copying the map means later changes to the view result's map do not reach the
            // session.
            this.slotMailIds = slotMailIds == null ? Map.of() : Map.copyOf(slotMailIds);
        }
    }

    /**
     * Remembers the mail id so a refresh can look the package up again, and the inbox page to
     * return to.
     */
    private static final class PackageCheckSession {
        private final UUID viewerUuid;
        private final UUID ownerUuid;
        private final String mailId;
        private final int page;
        private final String sessionId;

        private PackageCheckSession(UUID viewerUuid,
                                    UUID ownerUuid,
                                    String mailId,
                                    int page,
                                    String sessionId) {
            this.viewerUuid = viewerUuid;
            this.ownerUuid = ownerUuid;
            this.mailId = mailId;
            this.page = Math.max(0, page);
            this.sessionId = sessionId == null ? "" : sessionId;
        }
    }
}
