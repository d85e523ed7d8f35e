/*
 * Drives the admin tools menus of the mail plugin. These cover inspecting and editing one player's
 * inbox, acting on single packages, letters and money mail in it, running the shared admin inbox,
 * and confirming destructive steps such as clearing an inbox or removing a registered mailbox.
 * Most sub-screens are two-step flows: an open method stores a per-admin context in a HashMap
 * keyed by the admin's UUID, and a later confirm, cancel or close call removes it to learn what to
 * act on and where to return. Stored mail is changed through MailboxMutationService by mail id,
 * not through inventory slots. A listener registered in the constructor schedules debounced
 * reopenings of any admin screen showing a changed owner's mailbox. Items shown to admins get
 * extra lore and a persistent-data marker, which sanitizeStoredInboxItem strips again while
 * restoring player-facing lore.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.api.text.MailTextFormatting;
import com.telvetor.mailboxgui.gui.AdminInboxClearConfirmGUI;
import com.telvetor.mailboxgui.gui.AdminInboxPackageActionGUI;
import com.telvetor.mailboxgui.gui.AdminInboxTargetGUI;
import com.telvetor.mailboxgui.gui.AdminInboxViewGUI;
import com.telvetor.mailboxgui.gui.AdminNpcToolsGUI;
import com.telvetor.mailboxgui.gui.AdminPostOfficeGUI;
import com.telvetor.mailboxgui.gui.AdminPostOfficeMailboxGUI;
import com.telvetor.mailboxgui.gui.AdminPostOfficeMailboxListGUI;
import com.telvetor.mailboxgui.gui.AdminRegisteredMailboxDetailGUI;
import com.telvetor.mailboxgui.gui.AdminRegisteredMailboxRemoveConfirmGUI;
import com.telvetor.mailboxgui.gui.AdminRegisteredMailboxTargetGUI;
import com.telvetor.mailboxgui.gui.AdminToolsGUI;
import com.telvetor.mailboxgui.gui.ReturnedCodCleanupConfirmGUI;
import com.telvetor.mailboxgui.gui.SharedAdminInboxClearConfirmGUI;
import com.telvetor.mailboxgui.gui.SharedAdminInboxGUI;
import com.telvetor.mailboxgui.model.AdminInboxClearContext;
import com.telvetor.mailboxgui.model.AdminInboxOpenRoute;
import com.telvetor.mailboxgui.model.AdminInboxPackageActionContext;
import com.telvetor.mailboxgui.model.AdminRegisteredMailboxRemoveContext;
import com.telvetor.mailboxgui.model.InboxAccessRoute;
import com.telvetor.mailboxgui.model.InboxFilterType;
import com.telvetor.mailboxgui.model.InternalMailType;
import com.telvetor.mailboxgui.model.MailboxData;
import com.telvetor.mailboxgui.model.MailboxGUILocale;
import com.telvetor.mailboxgui.model.MailboxGuiHolder;
import com.telvetor.mailboxgui.util.BookLetterInformationRenderer;
import com.telvetor.mailboxgui.util.InventoryViewCompat;
import com.telvetor.mailboxgui.util.SignUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

/**
 * Admin Player Mail Manager
 * 
 * Handles Player Mail Management functionality including:
 * - MailboxGUI player mailbox viewing/removal
 * - Money mail cleanup
 * - Registered mailbox handling
 */
public class AdminManager {

    /**
     * Value written under adminInboxDisplayTypeKey for both plain letters and book letters.
     * Packages are not tagged this way; they carry an integer 1 under adminInboxPackageLoreKey
     * instead.
     */
    private static final String ADMIN_DISPLAY_TYPE_LETTER = "letter";
    /**
     * Value written under adminInboxDisplayTypeKey for money mail shown to an admin.
     * sanitizeStoredInboxItem removes the key whatever value it holds.
     */
    private static final String ADMIN_DISPLAY_TYPE_MONEY = "money";
    /**
     * Delay in server ticks before a live refresh runs. Each new change event for the same viewer
     * cancels the pending task and starts a new one, so a burst of changes arriving less than 3
     * ticks apart causes a single reopen.
     */
    private static final long ADMIN_INBOX_CHECK_LIVE_REFRESH_DEBOUNCE_TICKS = 3L;

    private final MailboxGUIPlugin plugin;
    private final MailboxManager mailboxManager;

    // GUIs
    private final AdminInboxTargetGUI targetGUI;
    private final AdminInboxViewGUI inboxViewGUI;
    private final InboxViewService inboxViewService;
    private final SharedAdminInboxGUI sharedAdminInboxGUI;
    private final AdminToolsGUI adminToolsGUI;
    private final AdminNpcToolsGUI adminNpcToolsGUI;
    private final AdminPostOfficeGUI adminPostOfficeGUI;
    private final AdminPostOfficeMailboxGUI adminPostOfficeMailboxGUI;
    private final AdminPostOfficeMailboxListGUI adminPostOfficeMailboxListGUI;
    private final AdminRegisteredMailboxTargetGUI registeredMailboxTargetGUI;
    private final AdminRegisteredMailboxDetailGUI registeredMailboxDetailGUI;
    private final AdminRegisteredMailboxRemoveConfirmGUI registeredMailboxRemoveConfirmGUI;
    private final AdminInboxPackageActionGUI packageActionGUI;
    private final AdminInboxClearConfirmGUI inboxClearConfirmGUI;
    private final ReturnedCodCleanupConfirmGUI returnedCodCleanupConfirmGUI;
    private final SharedAdminInboxClearConfirmGUI sharedAdminInboxClearConfirmGUI;
    /**
     * One package-action context per admin: target owner, inbox page, mail id, opening session id
     * and the storage revision of the package when the view was built. Live refresh rereads it,
     * and cancel, delete, take and close remove it.
     */
    private final Map<UUID, AdminInboxPackageActionContext> packageActionContexts;
    /**
     * Target and page for the per-player inbox clear confirmation. The entry lives from
     * openInboxClearConfirm until confirmClearInbox or cancelClearInbox removes it.
     */
    private final Map<UUID, AdminInboxClearContext> inboxClearContexts;
    /**
     * Shared admin inbox page to return to after the returned COD cleanup confirmation. Both
     * confirm and cancel read it with a default of 0 and then remove it.
     */
    private final Map<UUID, Integer> returnedCodCleanupPages;
    /**
     * Route and page to return to after the shared admin inbox clear-all confirmation. An absent
     * entry at confirm or cancel time just closes the inventory.
     */
    private final Map<UUID, SharedAdminInboxClearContext> sharedAdminInboxClearContexts;
    /**
     * Pending registered-mailbox removal per admin. Confirm reads it with get and removes it only
     * after a successful removal, so failure paths leave it in place.
     */
    private final Map<UUID, AdminRegisteredMailboxRemoveContext> registeredMailboxRemoveContexts;
    /**
     * Per-admin toggle for the registered mailbox selector. An absent entry means false, which
     * lists only players with registered mailboxes.
     */
    private final Map<UUID, Boolean> registeredMailboxFilterShowAll;
    /**
     * Inbox owner an admin was browsing when they opened a book letter.
     * returnToLastAdminReadBookInbox pops it to reopen that inbox.
     */
    private final Map<UUID, UUID> adminReadBookInboxTargets;
    /**
     * Inbox page recorded together with adminReadBookInboxTargets. It is stored as at least 0.
     */
    private final Map<UUID, Integer> adminReadBookInboxPages;
    /**
     * At most one inbox-check session per admin, naming the owner being inspected. Live refresh
     * uses it to find admins whose open screen must be rebuilt.
     */
    private final Map<UUID, AdminInboxCheckSession> inboxCheckSessions;
    /**
     * Debounced live-refresh task per admin for the inbox-check screen. It is kept so a later
     * event or a session clear can cancel it.
     */
    private final Map<UUID, BukkitTask> pendingInboxCheckRefreshTasks;
    /**
     * One-tick delayed close check per admin. trackInboxCheckSession cancels it when the same
     * admin reopens an inbox-check screen before it runs.
     */
    private final Map<UUID, BukkitTask> pendingInboxCheckCloseTasks;
    /**
     * Debounced live-refresh task per admin for the package-action screen. It is cancelled on a
     * real close or by clearInboxPackageAction.
     */
    private final Map<UUID, BukkitTask> pendingPackageActionRefreshTasks;
    /**
     * Admins whose package view is being reopened by refreshPackageActionSession.
     * handleInboxPackageActionClose consumes this marker and returns early, so the context that
     * was just put back survives the close handling tied to that reopen.
     */
    private final Set<UUID> packageActionRefreshes;
    /**
     * Marker set on package display copies. sanitizeStoredInboxItem removes it.
     */
    private final NamespacedKey adminInboxPackageLoreKey;
    /**
     * Marker set on letter, book letter and money display copies, holding one of the display type
     * strings above.
     */
    private final NamespacedKey adminInboxDisplayTypeKey;

    /**
     * Builds every admin GUI once and starts all per-admin maps empty. When the plugin exposes a
     * change broadcaster, each published mailbox change triggers both live refreshes for the owner
     * named in the event. Without a broadcaster, open admin screens are never refreshed
     * automatically.
     */
    public AdminManager(MailboxGUIPlugin plugin, MailboxManager mailboxManager) {
        this.plugin = plugin;
        this.mailboxManager = mailboxManager;
        this.targetGUI = new AdminInboxTargetGUI(plugin);
        this.inboxViewGUI = new AdminInboxViewGUI();
        this.inboxViewService = new InboxViewService(plugin);
        this.sharedAdminInboxGUI = new SharedAdminInboxGUI(plugin);
        this.adminToolsGUI = new AdminToolsGUI();
        this.adminNpcToolsGUI = new AdminNpcToolsGUI();
        this.adminPostOfficeGUI = new AdminPostOfficeGUI(plugin);
        this.adminPostOfficeMailboxGUI = new AdminPostOfficeMailboxGUI(plugin);
        this.adminPostOfficeMailboxListGUI = new AdminPostOfficeMailboxListGUI(plugin);
        this.registeredMailboxTargetGUI = new AdminRegisteredMailboxTargetGUI(plugin);
        this.registeredMailboxDetailGUI = new AdminRegisteredMailboxDetailGUI();
        this.registeredMailboxRemoveConfirmGUI = new AdminRegisteredMailboxRemoveConfirmGUI();
        this.packageActionGUI = new AdminInboxPackageActionGUI();
        this.inboxClearConfirmGUI = new AdminInboxClearConfirmGUI();
        this.returnedCodCleanupConfirmGUI = new ReturnedCodCleanupConfirmGUI(plugin);
        this.sharedAdminInboxClearConfirmGUI = new SharedAdminInboxClearConfirmGUI(plugin);
        this.packageActionContexts = new HashMap<>();
        this.inboxClearContexts = new HashMap<>();
        this.returnedCodCleanupPages = new HashMap<>();
        this.sharedAdminInboxClearContexts = new HashMap<>();
        this.registeredMailboxRemoveContexts = new HashMap<>();
        this.registeredMailboxFilterShowAll = new HashMap<>();
        this.adminReadBookInboxTargets = new HashMap<>();
        this.adminReadBookInboxPages = new HashMap<>();
        this.inboxCheckSessions = new HashMap<>();
        this.pendingInboxCheckRefreshTasks = new HashMap<>();
        this.pendingInboxCheckCloseTasks = new HashMap<>();
        this.pendingPackageActionRefreshTasks = new HashMap<>();
        this.packageActionRefreshes = new HashSet<>();
        this.adminInboxPackageLoreKey = new NamespacedKey(plugin, "MailboxGUI_admin_inbox_package_lore");
        this.adminInboxDisplayTypeKey = new NamespacedKey(plugin, "MailboxGUI_admin_inbox_display_type");
        if (plugin.getMailboxChangeBroadcaster() != null) {
            plugin.getMailboxChangeBroadcaster().register(event -> {
                scheduleInboxCheckLiveRefresh(event.ownerUuid());
                schedulePackageActionLiveRefresh(event.ownerUuid());
            });
        }
    }

    public void openInboxCheckSelection(Player sender) {
        openInboxCheckSelection(sender, 0);
    }

    /**
     * Lists the targets MailboxManager reports as available for delivery and opens the selector on
     * the given page, handing the page to the GUI as received.
     */
    public void openInboxCheckSelection(Player sender, int page) {
        List<MailboxData> availableTargets = mailboxManager.getAvailableDeliveryTargets();
        targetGUI.open(sender, availableTargets, page);
        plugin.getSoundManager().play(sender, "selector-open");
    }

    public AdminInboxTargetGUI getTargetGUI() {
        return targetGUI;
    }

    public AdminInboxViewGUI getInboxViewGUI() {
        return inboxViewGUI;
    }

    public SharedAdminInboxGUI getSharedAdminInboxGUI() {
        return sharedAdminInboxGUI;
    }

    public ReturnedCodCleanupConfirmGUI getReturnedCodCleanupConfirmGUI() {
        return returnedCodCleanupConfirmGUI;
    }

    public SharedAdminInboxClearConfirmGUI getSharedAdminInboxClearConfirmGUI() {
        return sharedAdminInboxClearConfirmGUI;
    }

    /**
     * Checks run in a fixed order: feature flag, then permission, then expiry cleanup, then
     * opening. A disabled feature or a denied permission only sends a message and opens nothing.
     */
    public void openSharedAdminInbox(Player sender, AdminInboxOpenRoute route, int page) {
        if (!plugin.isAdminInboxEnabled()) {
            sender.sendMessage(plugin.getMessageManager().getMessage(sender, "admin-inbox-disabled"));
            return;
        }
        if (!canUseSharedAdminInbox(sender, "mailboxgui.admin.admininbox.open")) {
            sender.sendMessage(plugin.getMessageManager().getMessage(sender, "admin-no-permission"));
            return;
        }
        // Walks the latest loaded snapshot and removes each expired item by its mail id before the
        // GUI renders, so expired mail is not shown. Nothing is purged when no admin inbox manager
        // exists.
        if (plugin.getAdminInboxManager() != null) {
            for (ItemStack item : plugin.getAdminInboxManager().loadLatest().getMailItems()) {
                if (plugin.getMailMetadataManager().isExpired(item)) {
                    String mailId = plugin.getMailMetadataManager().getMailId(item);
                    plugin.getAdminInboxManager().removeExpiredMailById(mailId);
                }
            }
        }
        sharedAdminInboxGUI.open(sender, route, page);
        plugin.getSoundManager().play(sender, "inbox-open");
    }

    public void openInboxView(Player sender, UUID targetUuid, int page) {
        openInboxView(sender, targetUuid, page, true);
    }

    /**
     * Rebuilds a player's inbox for an admin from stored data each time it opens. It cleans
     * expired mail, flushes queued items, and saves only if something changed. It then builds a
     * by-date view with no filters, records an inbox session mapping slots to mail ids, tracks the
     * check session for live refresh and opens the GUI. A missing mailbox only sends a not-found
     * message.
     */
    public void openInboxView(Player sender, UUID targetUuid, int page, boolean playSound) {
        MailboxData data = mailboxManager.getMailboxData(targetUuid);
        if (data == null) {
            sender.sendMessage(plugin.getMessageManager().getMessage(sender, "admin-player-not-found"));
            return;
        }
        
        // Each step is written as call() || changed, so the call always runs first; putting
        // changed first would let short-circuiting skip the cleanup or flush once an earlier step
        // had reported a change.
        boolean changed = false;
        if (plugin.getMailExpirationManager() != null) {
            changed = plugin.getMailExpirationManager().cleanupExpiredMail(data, "admin_inbox_expiration_cleanup") || changed;
        }
        
        // A null or blank last known name falls back to the viewer's localized unknown-player
        // text.
        String targetName = data.getLastKnownName() != null && !data.getLastKnownName().isBlank()
                ? data.getLastKnownName()
                : plugin.getMessageManager().getRawMessage(sender, "gui-common-unknown-player");
                
        // Compaction and the queue flush run before the view is built, so the view is built from
        // the contents as they will be saved.
        data.compactInboxContents();
        changed = data.flushQueuedInboxItems() || changed;
        if (changed) {
            plugin.getMailDataManager().saveMailboxData(data);
        }
        
        // The page the view settles on can differ from the requested one. view.currentPage() is
        // what the session, the tracked inbox-check session and later refreshes use.
        InboxViewService.ViewResult view = inboxViewService.build(data, InboxFilterType.BY_DATE, java.util.Set.of(), java.util.Set.of(), page);
        int resolvedPage = view.currentPage();
        InboxSessionManager.InboxSession session = plugin.getInboxSessionManager().startOrUpdate(
                sender,
                targetUuid,
                resolvedPage,
                InboxAccessRoute.ADMIN_INBOX_CHECK,
                view.slotMailIds());
        // Called after the session update and before the new GUI replaces the current screen.
        // InboxSessionManager's transition handling therefore applies to the close of the screen
        // being replaced.
        plugin.getInboxSessionManager().beginInternalTransition(sender.getUniqueId());

        // Tracking happens before opening. This cancels any pending close check for this admin,
        // and the check scheduled by the close of the old screen then finds this target's
        // inbox-check screen open and keeps the session.
        trackInboxCheckSession(sender, targetUuid, targetName, resolvedPage);
        // Passes an empty session id when the session manager returned no session.
        inboxViewGUI.open(
                sender,
                targetName,
                view,
                session == null ? "" : session.getSessionId(),
                targetUuid);
        if (playSound) {
            plugin.getSoundManager().play(sender, "inbox-open");
        }
    }

    /**
     * Defers the decision by one tick, because a close may only be the step before another
     * inbox-check screen opens, such as a page turn or a refresh. After the tick, the session is
     * kept only if the admin is online and still has an inbox-check screen for the same target;
     * otherwise the session and its pending tasks are cleared.
     */
    public void handleInboxViewClosed(Player viewer) {
        if (viewer == null) {
            return;
        }

        UUID viewerUuid = viewer.getUniqueId();
        // Only one close check per admin is pending at a time. An earlier one is cancelled before
        // the new one is scheduled.
        BukkitTask existing = pendingInboxCheckCloseTasks.remove(viewerUuid);
        if (existing != null) {
            existing.cancel();
        }

        BukkitTask task = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            pendingInboxCheckCloseTasks.remove(viewerUuid);
            AdminInboxCheckSession session = inboxCheckSessions.get(viewerUuid);
            if (session == null) {
                return;
            }

            Player liveViewer = plugin.getServer().getPlayer(viewerUuid);
            if (liveViewer == null
                    || !liveViewer.isOnline()
                    || !isAdminInboxCheckOpen(liveViewer, session.targetUuid)) {
                clearInboxCheckSession(viewerUuid);
            }
        }, 1L);
        pendingInboxCheckCloseTasks.put(viewerUuid, task);
    }

    public void openAdminTools(Player sender) {
        adminToolsGUI.open(sender);
        plugin.getSoundManager().play(sender, "selector-open");
    }

    /**
     * The selector sound plays only when a network bridge exists and reports that it opened the
     * screen. Otherwise the method does nothing visible.
     */
    public void openAdminNetworkTools(Player sender) {
        if (plugin.getNetworkBridge() != null && plugin.getNetworkBridge().openAdminNetworkTools(sender)) {
            plugin.getSoundManager().play(sender, "selector-open");
        }
    }

    public void openAdminNetworkBackendStatus(Player sender) {
        if (plugin.getNetworkBridge() != null && plugin.getNetworkBridge().openAdminNetworkBackendStatus(sender)) {
            plugin.getSoundManager().play(sender, "selector-open");
        }
    }

    public void openAdminNetworkBackendGroups(Player sender) {
        if (plugin.getNetworkBridge() != null && plugin.getNetworkBridge().openAdminNetworkBackendGroups(sender)) {
            plugin.getSoundManager().play(sender, "selector-open");
        }
    }

    public void openAdminNetworkDelayedMailRouting(Player sender) {
        if (plugin.getNetworkBridge() != null && plugin.getNetworkBridge().openAdminNetworkDelayedMailRouting(sender)) {
            plugin.getSoundManager().play(sender, "selector-open");
        }
    }

    public void openNpcTools(Player sender) {
        adminNpcToolsGUI.open(sender);
        plugin.getSoundManager().play(sender, "selector-open");
    }

    public void openPostOfficeRegistration(Player sender) {
        adminPostOfficeGUI.open(sender);
        plugin.getSoundManager().play(sender, "selector-open");
    }

    public void openPostOfficeMailboxRegistration(Player sender) {
        adminPostOfficeMailboxGUI.open(sender);
        plugin.getSoundManager().play(sender, "selector-open");
    }

    public void openPostOfficeMailboxList(Player sender) {
        openPostOfficeMailboxList(sender, 0);
    }

    /**
     * With no registered post-office mailboxes, the admin gets a message and is sent to the
     * registration screen instead. That screen plays its own sound, so the sound at the end of
     * this method is not played twice.
     */
    public void openPostOfficeMailboxList(Player sender, int page) {
        if (plugin.getPostOfficeMailboxManager().getRegisteredMailboxCount() <= 0) {
            sender.sendMessage(plugin.getMessageManager().getMessage(sender, "postoffice-no-registered-mailboxes"));
            openPostOfficeMailboxRegistration(sender);
            return;
        }

        adminPostOfficeMailboxListGUI.open(sender, page);
        plugin.getSoundManager().play(sender, "selector-open");
    }

    /**
     * Switches the post-office manager into name-prompt mode for this admin, closes the open
     * inventory and sends the prompt message.
     */
    public void startPostOfficeMailboxNamePrompt(Player sender) {
        plugin.getPostOfficeMailboxManager().startNamePromptMode(sender);
        sender.closeInventory();
        sender.sendMessage(plugin.getMessageManager().getMessage(sender, "postoffice-name-prompt"));
    }

    /**
     * Switches the post-office manager into remove-selection mode for this admin, closes the
     * inventory and sends the matching prompt.
     */
    public void startPostOfficeMailboxRemoveSelector(Player sender) {
        plugin.getPostOfficeMailboxManager().startRemoveMode(sender);
        sender.closeInventory();
        sender.sendMessage(plugin.getMessageManager().getMessage(sender, "postoffice-selector-remove-prompt"));
    }

    public AdminToolsGUI getAdminToolsGUI() {
        return adminToolsGUI;
    }

    public AdminNpcToolsGUI getAdminNpcToolsGUI() {
        return adminNpcToolsGUI;
    }

    public AdminPostOfficeGUI getAdminPostOfficeGUI() {
        return adminPostOfficeGUI;
    }

    public AdminPostOfficeMailboxGUI getAdminPostOfficeMailboxGUI() {
        return adminPostOfficeMailboxGUI;
    }

    public AdminPostOfficeMailboxListGUI getAdminPostOfficeMailboxListGUI() {
        return adminPostOfficeMailboxListGUI;
    }

    public void openRegisteredMailboxSelection(Player sender) {
        openRegisteredMailboxSelection(sender, 0);
    }

    /**
     * The per-admin filter picks the list. Show-all uses every available delivery target, while
     * the default lists only players with registered mailboxes.
     */
    public void openRegisteredMailboxSelection(Player sender, int page) {
        boolean showAll = isRegisteredMailboxFilterShowingAll(sender.getUniqueId());
        List<MailboxData> targets = showAll
                ? mailboxManager.getAvailableDeliveryTargets()
                : mailboxManager.getRegisteredMailboxes();
        registeredMailboxTargetGUI.open(sender, targets, page);
        plugin.getSoundManager().play(sender, "selector-open");
    }

    /**
     * Opens the registered-mailbox detail screen for one player. A missing mailbox record only
     * sends a not-found message.
     */
    public void openRegisteredMailboxDetail(Player sender, UUID targetUuid, int page) {
        MailboxData data = mailboxManager.getMailboxData(targetUuid);
        if (data == null) {
            sender.sendMessage(plugin.getMessageManager().getMessage(sender, "admin-player-not-found"));
            return;
        }
        registeredMailboxDetailGUI.open(sender, data, page);
        plugin.getSoundManager().play(sender, "selector-open");
    }

    public AdminRegisteredMailboxTargetGUI getRegisteredMailboxTargetGUI() {
        return registeredMailboxTargetGUI;
    }

    public AdminRegisteredMailboxDetailGUI getRegisteredMailboxDetailGUI() {
        return registeredMailboxDetailGUI;
    }

    public AdminInboxPackageActionGUI getPackageActionGUI() {
        return packageActionGUI;
    }

    /**
     * Returns a rendered copy for the admin inbox grid. Action lore is added only when the viewer
     * may edit admin inboxes, the copy has meta, and canDeleteRestrictedMail reports false for the
     * original. The first matching type decides the lore, so the book-letter check comes before
     * the plain-letter check. Items of no known type are returned rendered but unchanged.
     */
    public ItemStack createAdminInboxDisplayItem(ItemStack original, Player viewer) {
        // Null or air input is returned as the same reference, with no rendering.
        if (original == null || original.getType().isAir()) {
            return original;
        }

        ItemStack copy = plugin.getMailDisplayRenderer().renderAdminInboxItem(original, viewer);
        if (!canEditAdminInbox(viewer) || !copy.hasItemMeta()) {
            return copy;
        }

        if (plugin.getMailNetworkAccessManager().canDeleteRestrictedMail(original)) {
            return copy;
        }

        if (plugin.getPackageManager().isPackageItem(copy)) {
            return createAdminPackageDisplayItem(copy, viewer);
        }
        if (plugin.getLetterManager().isBookLetterItem(copy)) {
            return createAdminBookLetterDisplayItem(copy, viewer);
        }
        if (plugin.getLetterManager().isLetterItem(copy)) {
            return createAdminLetterDisplayItem(copy, viewer);
        }

        if (plugin.getMoneyMailManager().isMoneyItem(copy)) {
            return createAdminMoneyDisplayItem(copy, viewer);
        }

        return copy;
    }

    /**
     * Alias kept for callers that strip display items; it behaves exactly like
     * sanitizeStoredInboxItem.
     */
    public ItemStack stripAdminInboxDisplayItem(ItemStack item) {
        return sanitizeStoredInboxItem(item);
    }

    /**
     * Reverses admin decoration before an item is stored. For each matching type it removes admin
     * lines and player action lines in every known locale, appends fresh player action lines in
     * the server's default language, and deletes the display marker. Items matching no type come
     * back as the same reference. Any match returns a modified clone even if no line was actually
     * present.
     */
    public ItemStack sanitizeStoredInboxItem(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return item;
        }

        ItemStack copy = item.clone();
        ItemMeta copyMeta = copy.getItemMeta();
        if (copyMeta == null) {
            return copy;
        }

        List<String> lore = copyMeta.hasLore() && copyMeta.getLore() != null
                ? new ArrayList<>(copyMeta.getLore())
                : new ArrayList<>();
        boolean changed = false;

        // Unlike display creation, these type checks are not exclusive. An item passing several
        // checks runs through each block in turn.
        if (plugin.getPackageManager().isPackageItem(copy)) {
            removeKnownLoreLine(lore, "gui-admin-inbox-package-edit-lore");
            removeKnownLoreLine(lore, "gui-admin-inbox-package-delete-lore");
            removePlayerPackageActionLore(lore);
            restorePlayerPackageActionLore(lore, copy);
            copyMeta.getPersistentDataContainer().remove(adminInboxPackageLoreKey);
            changed = true;
        }

        // Each letter restore step starts by removing all player letter lines. If an item also
        // passes the plain-letter check below, its lines replace the book-letter lines rather than
        // stacking with them.
        if (plugin.getLetterManager().isBookLetterItem(copy)) {
            removeKnownLoreLine(lore, "item-admin-inbox-lore-remove");
            removePlayerLetterActionLore(lore);
            restorePlayerBookLetterActionLore(lore);
            copyMeta.getPersistentDataContainer().remove(adminInboxDisplayTypeKey);
            changed = true;
        }

        if (plugin.getLetterManager().isLetterItem(copy)) {
            removeKnownLoreLine(lore, "item-admin-inbox-lore-remove");
            removePlayerLetterActionLore(lore);
            restorePlayerLetterActionLore(lore, copy);
            copyMeta.getPersistentDataContainer().remove(adminInboxDisplayTypeKey);
            changed = true;
        }

        // The claim line is removed before being appended, so repeated sanitizing leaves exactly
        // one. For example, a money item with delete, take and warning lines ends with its
        // original lore plus a single claim line.
        if (plugin.getMoneyMailManager().isMoneyItem(copy)) {
            removeKnownLoreLine(lore, "item-admin-inbox-lore-remove");
            removeKnownLoreLine(lore, "item-admin-inbox-money-lore-warning");
            removeKnownLoreLine(lore, "item-money-lore-claim");
            removeKnownLoreLine(lore, "item-admin-inbox-money-delete-lore");
            removeKnownLoreLine(lore, "item-admin-inbox-money-take-lore");
            lore.add(plugin.getMessageManager().getRawMessage("item-money-lore-claim"));
            copyMeta.getPersistentDataContainer().remove(adminInboxDisplayTypeKey);
            changed = true;
        }

        // Returning the original rather than the clone keeps identity for items this method does
        // not touch.
        if (!changed) {
            return item;
        }

        copyMeta.setLore(lore);
        copy.setItemMeta(copyMeta);
        return copy;
    }

    /**
     * Every known view, edit and delete line is removed before the view and delete lines are
     * appended in the viewer's locale. Rendering an already-marked copy again therefore still
     * yields exactly one of each. The integer marker 1 tells sanitizeStoredInboxItem this copy was
     * decorated.
     */
    private ItemStack createAdminPackageDisplayItem(ItemStack copy, Player viewer) {
        ItemMeta meta = copy.getItemMeta();
        if (meta == null) {
            return copy;
        }

        List<String> lore = meta.hasLore() && meta.getLore() != null
                ? new ArrayList<>(meta.getLore())
                : new ArrayList<>();
        removePlayerPackageActionLore(lore);
        removeKnownLoreLine(lore, "gui-admin-inbox-package-edit-lore");
        removeKnownLoreLine(lore, "gui-admin-inbox-package-view-lore");
        removeKnownLoreLine(lore, "gui-admin-inbox-package-delete-lore");
        lore.add(plugin.getMessageManager().getRawMessage(viewer, "gui-admin-inbox-package-view-lore"));
        lore.add(plugin.getMessageManager().getRawMessage(viewer, "gui-admin-inbox-package-delete-lore"));
        meta.setLore(lore);
        meta.getPersistentDataContainer().set(adminInboxPackageLoreKey, PersistentDataType.INTEGER, 1);
        copy.setItemMeta(meta);
        return copy;
    }

    /**
     * Strips player letter action lines and any earlier admin lines, then appends only the
     * localized delete line and tags the copy as a letter display.
     */
    private ItemStack createAdminLetterDisplayItem(ItemStack copy, Player viewer) {
        ItemMeta meta = copy.getItemMeta();
        if (meta == null) {
            return copy;
        }

        List<String> lore = meta.hasLore() && meta.getLore() != null
                ? new ArrayList<>(meta.getLore())
                : new ArrayList<>();
        removePlayerLetterActionLore(lore);
        removeKnownLoreLine(lore, "item-admin-inbox-lore-remove");
        removeKnownLoreLine(lore, "item-admin-inbox-letter-delete-lore");
        lore.add(plugin.getMessageManager().getRawMessage(viewer, "item-admin-inbox-letter-delete-lore"));
        meta.setLore(lore);
        meta.getPersistentDataContainer().set(adminInboxDisplayTypeKey, PersistentDataType.STRING, ADMIN_DISPLAY_TYPE_LETTER);
        copy.setItemMeta(meta);
        return copy;
    }

    /**
     * Same as the plain-letter display, but a read line comes before the delete line, since book
     * letters can be opened by admins through readAdminInboxBookLetter.
     */
    private ItemStack createAdminBookLetterDisplayItem(ItemStack copy, Player viewer) {
        ItemMeta meta = copy.getItemMeta();
        if (meta == null) {
            return copy;
        }

        List<String> lore = meta.hasLore() && meta.getLore() != null
                ? new ArrayList<>(meta.getLore())
                : new ArrayList<>();
        removePlayerLetterActionLore(lore);
        removeKnownLoreLine(lore, "item-admin-inbox-lore-remove");
        removeKnownLoreLine(lore, "item-admin-inbox-letter-delete-lore");
        lore.add(plugin.getMessageManager().getRawMessage(viewer, "item-book-letter-lore-read"));
        lore.add(plugin.getMessageManager().getRawMessage(viewer, "item-admin-inbox-letter-delete-lore"));
        meta.setLore(lore);
        meta.getPersistentDataContainer().set(adminInboxDisplayTypeKey, PersistentDataType.STRING, ADMIN_DISPLAY_TYPE_LETTER);
        copy.setItemMeta(meta);
        return copy;
    }

    /**
     * Replaces the player claim line with delete and take lines followed by a warning line, all in
     * the viewer's locale, and tags the copy as money. Earlier admin lines are removed first, so
     * repeated rendering does not duplicate them.
     */
    private ItemStack createAdminMoneyDisplayItem(ItemStack copy, Player viewer) {
        ItemMeta meta = copy.getItemMeta();
        if (meta == null) {
            return copy;
        }

        List<String> lore = meta.hasLore() && meta.getLore() != null
                ? new ArrayList<>(meta.getLore())
                : new ArrayList<>();
        removeKnownLoreLine(lore, "item-money-lore-claim");
        removeKnownLoreLine(lore, "item-admin-inbox-money-delete-lore");
        removeKnownLoreLine(lore, "item-admin-inbox-money-take-lore");
        lore.add(plugin.getMessageManager().getRawMessage(viewer, "item-admin-inbox-money-delete-lore"));
        lore.add(plugin.getMessageManager().getRawMessage(viewer, "item-admin-inbox-money-take-lore"));
        lore.add(plugin.getMessageManager().getRawMessage(viewer, "item-admin-inbox-money-lore-warning"));
        meta.setLore(lore);
        meta.getPersistentDataContainer().set(adminInboxDisplayTypeKey, PersistentDataType.STRING, ADMIN_DISPLAY_TYPE_MONEY);
        copy.setItemMeta(meta);
        return copy;
    }

    /**
     * The clicked item only supplies the mail id. The letter is fetched again from storage by id,
     * and it must still be a book letter with BookMeta and usable on the current backend. Any
     * failing check returns false and opens nothing. On success, the owner and page (negative
     * clamped to 0) are remembered for the return trip, any physical mailbox session is closed for
     * book reading, and the readable copy opens.
     */
    public boolean readAdminInboxBookLetter(Player admin, UUID targetUuid, int page, ItemStack item) {
        if (admin == null || targetUuid == null || !plugin.getLetterManager().isBookLetterItem(item)) {
            return false;
        }

        String mailId = plugin.getMailMetadataManager().getMailId(item);
        if (mailId == null || mailId.isBlank()) {
            return false;
        }

        MailboxMutationService.MutationResult result = plugin.getMailboxMutationService().findMailById(targetUuid, mailId);
        if (result.status() != MailboxMutationService.Status.SUCCESS
                || !plugin.getLetterManager().isBookLetterItem(result.item())
                || !(result.item().getItemMeta() instanceof BookMeta)) {
            return false;
        }

        if (plugin.getMailNetworkAccessManager() != null
                && !plugin.getMailNetworkAccessManager().canUseOnCurrentBackend(result.item())) {
            // A backend restriction sends the restriction message before returning false; the
            // other failure paths return silently.
            plugin.getMailNetworkAccessManager().sendRestrictedMessage(admin, result.item());
            return false;
        }

        ItemStack readableBook = createAdminReadableBookLetter(admin, result.item());
        adminReadBookInboxTargets.put(admin.getUniqueId(), targetUuid);
        adminReadBookInboxPages.put(admin.getUniqueId(), Math.max(0, page));
        if (plugin.getPhysicalMailboxSessionManager() != null) {
            plugin.getPhysicalMailboxSessionManager().closeForBookRead(admin);
        }
        admin.openBook(readableBook);
        return true;
    }

    /**
     * Pops the remembered owner and page, defaulting the page to 0. Without a remembered owner,
     * for example after the entry was already consumed, the admin lands on the inbox-check
     * selector instead.
     */
    public void returnToLastAdminReadBookInbox(Player admin) {
        if (admin == null) {
            return;
        }

        if (plugin.getPhysicalMailboxSessionManager() != null) {
            plugin.getPhysicalMailboxSessionManager().closeForBookRead(admin);
        }
        UUID adminUuid = admin.getUniqueId();
        UUID targetUuid = adminReadBookInboxTargets.remove(adminUuid);
        int page = adminReadBookInboxPages.getOrDefault(adminUuid, 0);
        adminReadBookInboxPages.remove(adminUuid);
        if (targetUuid == null) {
            openInboxCheckSelection(admin);
            return;
        }
        openInboxView(admin, targetUuid, page);
    }

    /**
     * Works on a clone, so the stored book is not modified. Page one is replaced by a generated
     * information page; pages two onward are kept, passed through legacy formatting and given dark
     * green colour. A three-page book becomes the info page plus original pages two and three, and
     * a book with no pages becomes one info page. Non-book meta returns the plain clone.
     */
    private ItemStack createAdminReadableBookLetter(Player admin, ItemStack item) {
        ItemStack readableBook = item.clone();
        ItemMeta rawMeta = readableBook.getItemMeta();
        if (!(rawMeta instanceof BookMeta bookMeta)) {
            return readableBook;
        }

        List<String> pages = bookMeta.getPages();
        List<BaseComponent[]> adminPages = new ArrayList<>();
        String firstPage = pages == null || pages.isEmpty() ? "" : pages.get(0);
        adminPages.add(buildAdminReadableBookInfoPage(admin, item, firstPage));
        if (pages != null) {
            for (int index = 1; index < pages.size(); index++) {
                adminPages.add(TextComponent.fromLegacyText(ChatColor.DARK_GREEN + MailTextFormatting.legacy(pages.get(index))));
            }
        }
        bookMeta.spigot().setPages(adminPages.toArray(new BaseComponent[0][]));
        readableBook.setItemMeta(bookMeta);
        return readableBook;
    }

    /**
     * Sender name falls back in three steps: the letter manager's stored name, then the From: line
     * of the original first page, then the localized unknown-player text. A page without any From:
     * line yields the literal Unknown through extractBookInfoLine, so the localized text is used
     * only when the matching line is empty after the prefix. A missing sent time is passed as 0.
     */
    private BaseComponent[] buildAdminReadableBookInfoPage(Player admin, ItemStack sourceBook, String existingFirstPage) {
        String senderName = plugin.getLetterManager().getBookLetterSenderName(sourceBook);
        if (senderName == null || senderName.isBlank()) {
            senderName = extractBookInfoValue(existingFirstPage, "From:");
        }
        if (senderName == null || senderName.isBlank()) {
            senderName = plugin.getMessageManager().getRawMessage(admin, "gui-common-unknown-player");
        }

        Long sentAt = plugin.getMailLoreManager().getSentAt(sourceBook);
        String title = sourceBook.getItemMeta() instanceof BookMeta meta ? meta.getTitle() : "";
        return BookLetterInformationRenderer.renderAdmin(
                plugin,
                admin,
                title,
                senderName,
                sentAt == null ? 0L : sentAt,
                plugin.getMailMetadataManager().getExpirationTimestampMillis(sourceBook));
    }

    /**
     * Returns the text after the prefix, trimmed. A matched line that is exactly the prefix, such
     * as From:, gives an empty string.
     */
    private String extractBookInfoValue(String page, String prefix) {
        String line = extractBookInfoLine(page, prefix);
        if (line == null || line.isBlank() || line.length() <= prefix.length()) {
            return "";
        }
        return line.substring(prefix.length()).trim();
    }

    /**
     * Colour codes are applied and then stripped before matching, so formatted lines still match.
     * The prefix test ignores case and the first matching line wins. When the page is blank or no
     * line matches, the prefix followed by Unknown is returned instead of null.
     */
    private String extractBookInfoLine(String page, String prefix) {
        if (page == null || page.isBlank()) {
            return prefix + " Unknown";
        }

        // \R splits on any line break sequence, including CRLF.
        for (String line : page.split("\\R")) {
            String stripped = ChatColor.stripColor(plugin.getMessageManager().colorize(line));
            String normalized = stripped == null ? "" : stripped.trim();
            if (normalized.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT))) {
                return normalized;
            }
        }
        return prefix + " Unknown";
    }

    /**
     * Removes the key's text as configured in every locale, then as resolved by the current
     * default. Lore written while another language was active is therefore still removed. A locale
     * without the key is skipped.
     */
    private void removeKnownLoreLine(List<String> lore, String messageKey) {
        for (MailboxGUILocale locale : MailboxGUILocale.values()) {
            String value = getLocaleRawMessage(locale, messageKey);
            if (value != null) {
                removeLoreLine(lore, value);
            }
        }
        removeLoreLine(lore, plugin.getMessageManager().getRawMessage(messageKey));
    }

    /**
     * Removes every lore line equal to the target after both are normalised. Blank targets are
     * ignored, since a blank target would normalise to an empty string and match every spacer
     * line.
     */
    private void removeLoreLine(List<String> lore, String target) {
        if (lore == null || target == null || target.isBlank()) {
            return;
        }
        String normalizedTarget = normalizeLoreLine(target);
        if (normalizedTarget.isBlank()) {
            return;
        }

        lore.removeIf(line -> normalizeLoreLine(line).equals(normalizedTarget));
    }

    /**
     * Applies removeLoreLine to each literal target. A null array is a no-op.
     */
    private void removeLoreLines(List<String> lore, String... targets) {
        if (targets == null) {
            return;
        }
        for (String target : targets) {
            removeLoreLine(lore, target);
        }
    }

    /**
     * Normalisation applies colour codes, strips them, trims, collapses whitespace runs to one
     * space and lowercases. For example, &7Right-Click  to Open becomes right-click to open, so
     * matching ignores colour, spacing and case.
     */
    private String normalizeLoreLine(String input) {
        String colored = plugin.getMessageManager().colorize(input == null ? "" : input);
        String stripped = ChatColor.stripColor(colored);
        return stripped == null ? "" : stripped.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    /**
     * Reads messages.<key> from a locale file and colourises it. It returns null when the locale
     * config or the key is missing, and callers skip that locale.
     */
    private String getLocaleRawMessage(MailboxGUILocale locale, String messageKey) {
        YamlConfiguration config = plugin.getMessageManager().getLocaleConfig(locale);
        if (config == null) {
            return null;
        }

        String value = config.getString("messages." + messageKey);
        if (value == null) {
            return null;
        }

        return plugin.getMessageManager().colorize(value);
    }

    private void removePlayerLetterActionLore(List<String> lore) {
        removeKnownLoreLine(lore, "item-letter-lore-delete");
        removeKnownLoreLine(lore, "item-letter-lore-take");
        removeKnownLoreLine(lore, "item-letter-lore-reply");
        removeKnownLoreLine(lore, "item-book-letter-lore-read");
        removeKnownLoreLine(lore, "item-book-letter-lore-reply");

        // Literal English wordings are matched in addition to the configured keys. Comparison goes
        // through normalizeLoreLine, so case and extra spaces do not matter.
        removeLoreLines(
                lore,
                "Left-click to delete",
                "Left-Click to Read",
                "Right-click to take",
                "Shift-left click to reply",
                "Shift-Left Click to reply",
                "Shift-Right-Click to Respond",
                "Left-click to reply",
                "Left-Click to Respond",
                "Shift-left click to take",
                "Shift-Left-Click to Take",
                "Right-click to delete",
                "Right-Click to Delete"
        );
    }

    /**
     * Reply is offered only for letters the letter manager reports as replyable player letters.
     * Take and delete always follow, in that order and in the server's default language.
     */
    private void restorePlayerLetterActionLore(List<String> lore, ItemStack item) {
        removePlayerLetterActionLore(lore);
        if (plugin.getLetterManager().isReplyablePlayerLetter(item)) {
            lore.add(plugin.getMessageManager().getRawMessage("item-letter-lore-reply"));
        }
        lore.add(plugin.getMessageManager().getRawMessage("item-letter-lore-take"));
        lore.add(plugin.getMessageManager().getRawMessage("item-letter-lore-delete"));
    }

    /**
     * Book letters always get read, take and delete lines. No reply check is made here.
     */
    private void restorePlayerBookLetterActionLore(List<String> lore) {
        removePlayerLetterActionLore(lore);
        lore.add(plugin.getMessageManager().getRawMessage("item-book-letter-lore-read"));
        lore.add(plugin.getMessageManager().getRawMessage("item-letter-lore-take"));
        lore.add(plugin.getMessageManager().getRawMessage("item-letter-lore-delete"));
    }

    /**
     * Also removes the admin view line. When an admin display copy is sanitized, the package block
     * relies on this together with the edit and delete keys it removes itself.
     */
    private void removePlayerPackageActionLore(List<String> lore) {
        removeKnownLoreLine(lore, "package-item-open-lore");
        removeKnownLoreLine(lore, "package-item-preview-lore");
        removeKnownLoreLine(lore, "gui-admin-inbox-package-view-lore");
        removeLoreLines(
                lore,
                "Right-click to open",
                "Right-Click to Open",
                "Right-click to preview",
                "Right-Click to Preview",
                "Right-click to preview contents",
                "Right Click to remove from player's inbox",
                "Right-Click to remove from player's inbox",
                "Right-Click to Manage this package",
                "Right-Click to View Package"
        );
    }

    /**
     * COD packages are only previewable by the player, so they get the preview line; every other
     * package gets the open line.
     */
    private void restorePlayerPackageActionLore(List<String> lore, ItemStack item) {
        removePlayerPackageActionLore(lore);
        if (plugin.getPackageManager().isCodPackage(item)) {
            lore.add(plugin.getMessageManager().getRawMessage("package-item-preview-lore"));
        } else {
            lore.add(plugin.getMessageManager().getRawMessage("package-item-open-lore"));
        }
    }

    /**
     * Replaces any earlier session for this admin, so inspecting a different player moves live
     * refresh to the new target. Cancelling the pending close check here keeps a reopen from being
     * undone by the close of the previous screen.
     */
    private void trackInboxCheckSession(Player viewer, UUID targetUuid, String targetName, int page) {
        if (viewer == null || targetUuid == null) {
            return;
        }

        UUID viewerUuid = viewer.getUniqueId();
        BukkitTask pendingClose = pendingInboxCheckCloseTasks.remove(viewerUuid);
        if (pendingClose != null) {
            pendingClose.cancel();
        }

        inboxCheckSessions.put(viewerUuid, new AdminInboxCheckSession(viewerUuid, targetUuid, targetName, Math.max(0, page)));
    }

    /**
     * Iterates over a copy because clearInboxCheckSession removes entries during the loop.
     * Sessions whose admin is offline or no longer shows this owner's inbox-check screen are
     * pruned. Each remaining admin gets a debounced refresh, replacing any earlier pending one.
     */
    private void scheduleInboxCheckLiveRefresh(UUID ownerUuid) {
        if (ownerUuid == null) {
            return;
        }

        for (AdminInboxCheckSession session : List.copyOf(inboxCheckSessions.values())) {
            if (!ownerUuid.equals(session.targetUuid)) {
                continue;
            }

            Player viewer = plugin.getServer().getPlayer(session.viewerUuid);
            if (viewer == null || !viewer.isOnline() || !isAdminInboxCheckOpen(viewer, ownerUuid)) {
                clearInboxCheckSession(session.viewerUuid);
                continue;
            }

            BukkitTask existing = pendingInboxCheckRefreshTasks.remove(session.viewerUuid);
            if (existing != null) {
                existing.cancel();
            }

            BukkitTask task = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                pendingInboxCheckRefreshTasks.remove(session.viewerUuid);
                refreshInboxCheckSession(session.viewerUuid);
            }, ADMIN_INBOX_CHECK_LIVE_REFRESH_DEBOUNCE_TICKS);
            pendingInboxCheckRefreshTasks.put(session.viewerUuid, task);
        }
    }

    /**
     * Rechecks that the admin still has this owner's inbox-check screen open, since it may have
     * closed during the delay. It keeps the page currently displayed, so a page turned after
     * tracking is preserved, then reopens silently.
     */
    private void refreshInboxCheckSession(UUID viewerUuid) {
        AdminInboxCheckSession session = inboxCheckSessions.get(viewerUuid);
        if (session == null) {
            return;
        }

        Player viewer = plugin.getServer().getPlayer(viewerUuid);
        if (viewer == null || !viewer.isOnline() || !isAdminInboxCheckOpen(viewer, session.targetUuid)) {
            clearInboxCheckSession(viewerUuid);
            return;
        }

        int currentPage = getOpenAdminInboxCheckPage(viewer, session.page);
        session.page = Math.max(0, currentPage);
        openInboxView(viewer, session.targetUuid, session.page, false);
    }

    /**
     * True only when the top inventory is held by an inbox-check MailboxGuiHolder whose owner
     * equals the target. A null target never matches.
     */
    private boolean isAdminInboxCheckOpen(Player viewer, UUID targetUuid) {
        if (viewer == null || viewer.getOpenInventory() == null) {
            return false;
        }

        Inventory top = InventoryViewCompat.getTopInventory(viewer.getOpenInventory());
        if (top == null || !(top.getHolder() instanceof MailboxGuiHolder holder)) {
            return false;
        }

        return holder.getGuiType() == MailboxGuiHolder.GuiType.ADMIN_INBOX_CHECK
                && targetUuid != null
                && targetUuid.equals(holder.getOwnerUuid());
    }

    /**
     * Uses the holder's page when any inbox-check screen is open, without checking its owner.
     * Otherwise it uses the fallback, clamped to at least 0.
     */
    private int getOpenAdminInboxCheckPage(Player viewer, int fallbackPage) {
        if (viewer == null || viewer.getOpenInventory() == null) {
            return Math.max(0, fallbackPage);
        }

        Inventory top = InventoryViewCompat.getTopInventory(viewer.getOpenInventory());
        if (top != null
                && top.getHolder() instanceof MailboxGuiHolder holder
                && holder.getGuiType() == MailboxGuiHolder.GuiType.ADMIN_INBOX_CHECK) {
            return holder.getPage();
        }
        return Math.max(0, fallbackPage);
    }

    /**
     * Drops the session and cancels both of its pending tasks, so no scheduled callback runs
     * against a cleared session.
     */
    private void clearInboxCheckSession(UUID viewerUuid) {
        if (viewerUuid == null) {
            return;
        }

        inboxCheckSessions.remove(viewerUuid);
        BukkitTask refreshTask = pendingInboxCheckRefreshTasks.remove(viewerUuid);
        if (refreshTask != null) {
            refreshTask.cancel();
        }
        BukkitTask closeTask = pendingInboxCheckCloseTasks.remove(viewerUuid);
        if (closeTask != null) {
            closeTask.cancel();
        }
    }

    /**
     * Same debounce pattern as the inbox-check refresh, applied to package-action views of the
     * changed owner. The package screen is recognised by its inventory title. Contexts whose admin
     * is offline or no longer shows that screen are dropped.
     */
    private void schedulePackageActionLiveRefresh(UUID ownerUuid) {
        if (ownerUuid == null) {
            return;
        }

        for (Map.Entry<UUID, AdminInboxPackageActionContext> entry : List.copyOf(packageActionContexts.entrySet())) {
            AdminInboxPackageActionContext context = entry.getValue();
            if (context == null || !ownerUuid.equals(context.getTargetUuid())) {
                continue;
            }

            UUID viewerUuid = entry.getKey();
            Player viewer = plugin.getServer().getPlayer(viewerUuid);
            if (viewer == null
                    || !viewer.isOnline()
                    || !packageActionGUI.isTitle(InventoryViewCompat.getTitle(viewer.getOpenInventory()))) {
                packageActionContexts.remove(viewerUuid);
                continue;
            }

            BukkitTask existing = pendingPackageActionRefreshTasks.remove(viewerUuid);
            if (existing != null) {
                existing.cancel();
            }

            BukkitTask task = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                pendingPackageActionRefreshTasks.remove(viewerUuid);
                refreshPackageActionSession(viewerUuid);
            }, ADMIN_INBOX_CHECK_LIVE_REFRESH_DEBOUNCE_TICKS);
            pendingPackageActionRefreshTasks.put(viewerUuid, task);
        }
    }

    /**
     * Fetches the package again by id. If it is gone or no longer a package, the context is
     * dropped and the admin goes back to the inbox view. Otherwise the context is replaced with
     * one holding the package's current storage revision, so later claims use the fresh revision,
     * and the view is reopened.
     */
    private void refreshPackageActionSession(UUID viewerUuid) {
        AdminInboxPackageActionContext context = packageActionContexts.get(viewerUuid);
        if (context == null) {
            return;
        }

        Player viewer = plugin.getServer().getPlayer(viewerUuid);
        if (viewer == null
                || !viewer.isOnline()
                || !packageActionGUI.isTitle(InventoryViewCompat.getTitle(viewer.getOpenInventory()))) {
            packageActionContexts.remove(viewerUuid);
            return;
        }

        MailboxMutationService.MutationResult result = plugin.getMailboxMutationService()
                .findMailById(context.getTargetUuid(), context.getMailId());
        if (result.status() != MailboxMutationService.Status.SUCCESS
                || !plugin.getPackageManager().isPackageItem(result.item())) {
            packageActionContexts.remove(viewerUuid);
            openInboxView(viewer, context.getTargetUuid(), context.getPage(), false);
            return;
        }

        MailboxData data = mailboxManager.getMailboxData(context.getTargetUuid());
        String targetName = data == null || data.getLastKnownName() == null || data.getLastKnownName().isBlank()
                ? plugin.getMessageManager().getRawMessage(viewer, "gui-common-unknown-player")
                : data.getLastKnownName();
        // The marker is added before opening, so the close handling tied to the reopen leaves the
        // replacement context alone.
        packageActionRefreshes.add(viewerUuid);
        packageActionContexts.put(viewerUuid, new AdminInboxPackageActionContext(
                context.getTargetUuid(),
                context.getPage(),
                context.getMailId(),
                context.getOpeningSessionId(),
                MailboxMutationService.revisionOf(result.item())));
        packageActionGUI.open(viewer, result.item(), targetName, packageActionContexts.get(viewerUuid));
    }

    /**
     * Publishes to the local broadcaster, whose listener this constructor registered, so admins
     * viewing this owner are refreshed. It also publishes to the network bridge when one exists.
     */
    private void publishInboxDataChanged(String reason, UUID ownerUuid) {
        if (plugin.getMailboxChangeBroadcaster() != null) {
            plugin.getMailboxChangeBroadcaster().publish(ownerUuid, reason);
        }
        if (plugin.getNetworkBridge() == null) {
            return;
        }
        plugin.getNetworkBridge().publishMailboxDataChanged(reason, ownerUuid);
    }

    /**
     * Legacy full-page save requests are ignored; only a warning is logged.
     */
    public void saveAdminInboxPage(UUID uuid, Inventory inventory, int page) {
        plugin.getLogger().warning("[Inbox] Ignored legacy Admin InboxCheck full-page save request for " + uuid + ".");
    }

    /**
     * Mutable holder for one admin's inbox-check session. Only page changes after creation, when a
     * refresh records the page the admin is viewing.
     */
    private static final class AdminInboxCheckSession {
        private final UUID viewerUuid;
        private final UUID targetUuid;
        private final String targetName;
        private int page;

        private AdminInboxCheckSession(UUID viewerUuid, UUID targetUuid, String targetName, int page) {
            this.viewerUuid = viewerUuid;
            this.targetUuid = targetUuid;
            this.targetName = targetName;
            // The page is clamped to at least 0, matching the clamp applied by its callers.
            this.page = Math.max(0, page);
        }
    }

    /**
     * Resolves the mail id from the clicked item's metadata and delegates. A missing id then takes
     * the no-longer-available path.
     */
    public void openInboxPackageAction(Player admin, UUID targetUuid, int page, int inboxSlot, ItemStack packageItem) {
        openInboxPackageAction(admin, targetUuid, page, inboxSlot, plugin.getMailMetadataManager().getMailId(packageItem), packageItem);
    }

    /**
     * Opens the package-action screen only for a valid id, an editing admin and a package that
     * still exists in storage. A missing package sends a message and reopens the inbox. An expired
     * package goes through expiry cleanup. The stored context keeps the admin's current inbox
     * session id and the package's storage revision for later claims.
     */
    public void openInboxPackageAction(Player admin, UUID targetUuid, int page, int inboxSlot, String mailId, ItemStack packageItem) {
        if (admin == null || targetUuid == null || mailId == null || mailId.isBlank()) {
            if (admin != null) {
                admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-package-view-no-longer-available"));
            }
            return;
        }

        if (!canEditAdminInbox(admin)) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-no-permission"));
            return;
        }

        MailboxMutationService.MutationResult result = plugin.getMailboxMutationService().findMailById(targetUuid, mailId);
        if (result.status() != MailboxMutationService.Status.SUCCESS
                || !plugin.getPackageManager().isPackageItem(result.item())) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-package-view-no-longer-available"));
            openInboxView(admin, targetUuid, page);
            return;
        }

        if (plugin.getMailMetadataManager().isExpired(result.item())) {
            processExpiredPackage(admin, targetUuid, mailId, page);
            return;
        }

        // With no session manager or no session for this admin, the context stores an empty
        // session id.
        InboxSessionManager.InboxSession session = plugin.getInboxSessionManager() == null
                ? null
                : plugin.getInboxSessionManager().getSession(admin.getUniqueId());
        AdminInboxPackageActionContext context = new AdminInboxPackageActionContext(
                targetUuid,
                Math.max(0, page),
                mailId,
                session == null ? "" : session.getSessionId(),
                MailboxMutationService.revisionOf(result.item()));
        packageActionContexts.put(admin.getUniqueId(), context);

        MailboxData data = mailboxManager.getMailboxData(targetUuid);
        String targetName = data == null || data.getLastKnownName() == null || data.getLastKnownName().isBlank()
                ? plugin.getMessageManager().getRawMessage(admin, "gui-common-unknown-player")
                : data.getLastKnownName();
        packageActionGUI.open(admin, result.item(), targetName, context);
        plugin.getSoundManager().play(admin, "selector-open");
    }

    public void cancelInboxPackageAction(Player admin) {
        cancelInboxPackageAction(admin, null);
    }

    /**
     * Removes the context first. Without one, the inventory just closes. With one, changes are
     * handed to the save step and the admin returns to the stored inbox page.
     */
    public void cancelInboxPackageAction(Player admin, Inventory inventory) {
        AdminInboxPackageActionContext context = packageActionContexts.remove(admin.getUniqueId());
        if (context == null) {
            admin.closeInventory();
            return;
        }
        saveInboxPackageViewChanges(admin, context, inventory);
        openInboxView(admin, context.getTargetUuid(), context.getPage());
    }

    /**
     * The context is consumed before the overload checks permission, so the stored target, page
     * and mail id are used exactly once.
     */
    public void deleteInboxPackage(Player admin) {
        AdminInboxPackageActionContext context = packageActionContexts.remove(admin.getUniqueId());
        if (context == null) {
            admin.closeInventory();
            return;
        }
        deleteInboxPackage(admin, context.getTargetUuid(), context.getPage(), context.getMailId());
    }

    /**
     * Deletes by mail id through the mutation service. EXPIRED takes the expiry path, which sends
     * its own message and reopens the inbox. Every other status is reported through the shared
     * message mapping, after which dynmap markers are refreshed when the hook is present and the
     * inbox reopens.
     */
    public void deleteInboxPackage(Player admin, UUID targetUuid, int page, String mailId) {
        if (!canEditAdminInbox(admin)) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-no-permission"));
            return;
        }

        MailboxMutationService.MutationResult result = plugin.getMailboxMutationService()
                .removePackageById(targetUuid, mailId, "admin_inbox_package_delete");
        if (result.status() == MailboxMutationService.Status.EXPIRED) {
            processExpiredPackage(admin, targetUuid, mailId, page);
            return;
        }
        handleAdminPackageMutationMessage(admin, result, "admin-package-view-deleted");
        if (plugin.getDynmapHookManager() != null) {
            plugin.getDynmapHookManager().refreshMarkersAfterUnregister();
        }
        openInboxView(admin, targetUuid, page);
    }

    public void takeInboxPackageContents(Player admin) {
        takeInboxPackageContents(admin, null);
    }

    /**
     * Passes the storage revision captured when the view opened or was last refreshed. Expired
     * packages follow the expiry path; every other result is reported and the inbox reopens.
     */
    public void takeInboxPackageContents(Player admin, Inventory inventory) {
        AdminInboxPackageActionContext context = packageActionContexts.remove(admin.getUniqueId());
        if (context == null) {
            admin.closeInventory();
            return;
        }

        if (!canEditAdminInbox(admin)) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-no-permission"));
            return;
        }

        MailboxMutationService.MutationResult result = plugin.getMailboxMutationService()
                .takePackageContentsById(context.getTargetUuid(), context.getMailId(), admin, context.getStorageRevision());
        if (result.status() == MailboxMutationService.Status.EXPIRED) {
            processExpiredPackage(admin, context.getTargetUuid(), context.getMailId(), context.getPage());
            return;
        }
        handleAdminPackageMutationMessage(admin, result, "admin-package-view-contents-taken");
        openInboxView(admin, context.getTargetUuid(), context.getPage());
    }

    /**
     * A close that follows a refresh reopen only consumes the marker. A real close drops the
     * context, cancels any pending refresh and hands the inventory to the save step.
     */
    public void handleInboxPackageActionClose(Player admin, Inventory inventory) {
        if (admin != null && packageActionRefreshes.remove(admin.getUniqueId())) {
            return;
        }
        AdminInboxPackageActionContext context = packageActionContexts.remove(admin.getUniqueId());
        BukkitTask refreshTask = pendingPackageActionRefreshTasks.remove(admin.getUniqueId());
        if (refreshTask != null) {
            refreshTask.cancel();
        }
        if (context == null) {
            return;
        }
        saveInboxPackageViewChanges(admin, context, inventory);
    }

    /**
     * Claims money mail by id for the admin and maps each status to a message. For example,
     * NOT_FOUND reports that the mail is no longer available, and ECONOMY_UNAVAILABLE reports a
     * failed money claim. The admin returns to the inbox page whatever the outcome.
     */
    public void takeInboxMoney(Player admin, UUID targetUuid, int page, String mailId) {
        if (admin == null || targetUuid == null || mailId == null || mailId.isBlank()) {
            if (admin != null) {
                admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-package-view-no-longer-available"));
            }
            return;
        }

        if (!canEditAdminInbox(admin)) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-no-permission"));
            return;
        }

        MailboxMutationService.MutationResult result =
                plugin.getMailboxMutationService().claimMoneyMailById(targetUuid, mailId, admin);
        String messageKey = switch (result.status()) {
            case SUCCESS -> "admin-inboxcheck-money-taken";
            case NOT_FOUND -> "admin-package-view-no-longer-available";
            case EXPIRED -> "admin-package-view-expired";
            case BUSY -> "admin-package-view-claim-failed";
            case ECONOMY_UNAVAILABLE, INVENTORY_PROCESSING_FAILED -> "money-claim-failed";
            default -> "admin-package-view-claim-failed";
        };
        admin.sendMessage(plugin.getMessageManager().getMessage(admin, messageKey));
        openInboxView(admin, targetUuid, page);
    }

    /**
     * Drops the package context and cancels its pending refresh without saving, reopening or
     * messaging.
     */
    public void clearInboxPackageAction(Player admin) {
        if (admin != null) {
            packageActionContexts.remove(admin.getUniqueId());
            BukkitTask refreshTask = pendingPackageActionRefreshTasks.remove(admin.getUniqueId());
            if (refreshTask != null) {
                refreshTask.cancel();
            }
        }
    }

    /**
     * Runs the save step for the open package view while keeping the context. It does nothing
     * without an inventory or a context.
     */
    public void saveOpenInboxPackageAction(Player admin, Inventory inventory) {
        if (admin == null || inventory == null) {
            return;
        }
        AdminInboxPackageActionContext context = packageActionContexts.get(admin.getUniqueId());
        if (context == null) {
            return;
        }
        saveInboxPackageViewChanges(admin, context, inventory);
    }

    public boolean hasInboxPackageAction(Player admin) {
        return admin != null && packageActionContexts.containsKey(admin.getUniqueId());
    }

    /**
     * Turns a clicked slot into a content index by its position in the package's content-slot
     * list. For example, with slots [10, 11, 12], slot 12 is index 2, and a slot not in the list
     * is ignored. The claim carries the stored revision. Afterwards the view is always refreshed,
     * which may send the admin back to the inbox if the package is gone.
     */
    public void claimInboxPackageItem(Player admin, int slot) {
        AdminInboxPackageActionContext context = packageActionContexts.get(admin.getUniqueId());
        if (context == null || !canEditAdminInbox(admin)) {
            return;
        }

        int contentIndex = plugin.getPackageManager().getPackageContentSlots().indexOf(slot);
        if (contentIndex < 0) {
            return;
        }

        MailboxMutationService.MutationResult result = plugin.getMailboxMutationService()
                .claimPackageContentById(context.getTargetUuid(), context.getMailId(), contentIndex,
                        context.getStorageRevision(), admin);
        if (result.status() == MailboxMutationService.Status.SUCCESS) {
            // By now the claim is already committed in storage, so a delivery failure is only
            // logged and reported.
            if (!deliverPackageContentsToAdmin(admin, List.of(result.item()))) {
                plugin.getLogger().severe("Package item was committed but inventory delivery failed for "
                        + admin.getUniqueId() + ", mail " + context.getMailId()
                        + ". Recover the committed item from a backup; do not retry the stale claim.");
                admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-package-view-claim-failed"));
            }
        } else {
            handleAdminPackageMutationMessage(admin, result, "admin-package-view-contents-taken");
        }
        refreshPackageActionSession(admin.getUniqueId());
    }

    /**
     * Runs id-based expiry cleanup when the expiration manager exists, then reports expiry and
     * reopens the inbox page.
     */
    private void processExpiredPackage(Player admin, UUID targetUuid, String mailId, int page) {
        if (plugin.getMailExpirationManager() != null) {
            plugin.getMailExpirationManager().cleanupExpiredMailById(
                    targetUuid,
                    mailId,
                    "admin_package_view_expired_cleanup");
        }
        admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-package-view-expired"));
        openInboxView(admin, targetUuid, page);
    }

    private void saveInboxPackageViewChanges(Player admin, AdminInboxPackageActionContext context, Inventory inventory) {
        // Package contents are taken one slot at a time; there is no full-inventory writeback.
    }

    /**
     * Collects clones of every non-air item in the package content slots, skipping filler panes.
     * It returns an empty list when the inventory or the package manager is missing.
     */
    private List<ItemStack> readPackageViewContents(Inventory inventory) {
        List<ItemStack> contents = new ArrayList<>();
        if (inventory == null || plugin.getPackageManager() == null) {
            return contents;
        }

        for (int slot : plugin.getPackageManager().getPackageContentSlots()) {
            ItemStack item = inventory.getItem(slot);
            if (item == null || item.getType().isAir() || isPackageViewFiller(item)) {
                continue;
            }
            contents.add(item.clone());
        }
        return contents;
    }

    /**
     * Filler is a black or gray control pane whose display name exists but is blank after
     * stripping colours. A pane without any display name is treated as content.
     */
    private boolean isPackageViewFiller(ItemStack item) {
        if (item == null
                || (!plugin.getGuiAppearanceManager().isControlMaterial(item, Material.BLACK_STAINED_GLASS_PANE)
                        && !plugin.getGuiAppearanceManager().isControlMaterial(item, Material.GRAY_STAINED_GLASS_PANE))) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.hasDisplayName() && ChatColor.stripColor(meta.getDisplayName()).isBlank();
    }

    /**
     * Experience items grant their stored amount, and a zero or negative amount gives nothing.
     * Other items are added as clones, and whatever does not fit is dropped at the admin's feet. A
     * RuntimeException logs a warning and returns false; items already given before it are not
     * taken back.
     */
    private boolean deliverPackageContentsToAdmin(Player admin, List<ItemStack> contents) {
        if (admin == null || contents == null) {
            return false;
        }

        try {
            for (ItemStack item : contents) {
                if (item == null || item.getType().isAir()) {
                    continue;
                }
                if (plugin.getPackageManager().isPackageExperienceItem(item)) {
                    int experience = plugin.getPackageManager().getPackageExperienceAmount(item);
                    if (experience > 0) {
                        admin.giveExp(experience);
                    }
                    continue;
                }
                Map<Integer, ItemStack> leftover = admin.getInventory().addItem(item.clone());
                for (ItemStack overflow : leftover.values()) {
                    if (overflow != null && !overflow.getType().isAir()) {
                        admin.getWorld().dropItemNaturally(admin.getLocation(), overflow.clone());
                    }
                }
            }
            return true;
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Failed to give admin package view contents to " + admin.getName() + ": " + exception.getMessage());
            return false;
        }
    }

    /**
     * Maps a mutation status to a message, using the caller's key only for SUCCESS. Busy,
     * inventory failures and any other status share the claim-failed message.
     */
    private void handleAdminPackageMutationMessage(Player admin,
                                                   MailboxMutationService.MutationResult result,
                                                   String successKey) {
        String messageKey = switch (result.status()) {
            case NOT_FOUND -> "admin-package-view-no-longer-available";
            case EXPIRED -> "admin-package-view-expired";
            case SUCCESS -> successKey;
            case INVENTORY_PROCESSING_FAILED, BUSY -> "admin-package-view-claim-failed";
            default -> "admin-package-view-claim-failed";
        };
        admin.sendMessage(plugin.getMessageManager().getMessage(admin, messageKey));
    }

    public boolean isRegisteredMailboxFilterShowingAll(UUID uuid) {
        return registeredMailboxFilterShowAll.getOrDefault(uuid, false);
    }

    /**
     * Flips the stored filter and reopens the selector at page 0, because page counts differ
     * between the two lists.
     */
    public void toggleRegisteredMailboxFilter(Player player) {
        UUID uuid = player.getUniqueId();
        boolean current = registeredMailboxFilterShowAll.getOrDefault(uuid, false);
        registeredMailboxFilterShowAll.put(uuid, !current);
        openRegisteredMailboxSelection(player, 0);
    }

    /**
     * Sends chest and sign coordinates plus the server id over the network bridge. Nothing is sent
     * without a bridge or a mailbox.
     */
    private void publishRegisteredMailboxRemoved(UUID ownerUuid, MailboxData.PhysicalMailbox mailbox) {
        if (plugin.getNetworkBridge() == null || mailbox == null) {
            return;
        }
        plugin.getNetworkBridge().publishRegisteredMailboxRemoved(
                "admin_registered_mailbox_remove",
                ownerUuid,
                mailbox.getChestWorldName(),
                mailbox.getChestX(),
                mailbox.getChestY(),
                mailbox.getChestZ(),
                mailbox.getSignWorldName(),
                mailbox.getSignX(),
                mailbox.getSignY(),
                mailbox.getSignZ(),
                mailbox.getServerId()
        );
    }

    /**
     * Bukkit.getWorld returns null for worlds that are not loaded, so the sign is cleared only
     * when its world is currently loaded.
     */
    private void clearMailboxSignIfLoaded(Location signLocation) {
        if (signLocation == null || signLocation.getWorld() == null) {
            return;
        }

        if (Bukkit.getWorld(signLocation.getWorld().getName()) == null) {
            return;
        }

        SignUtils.clearSign(signLocation.getBlock());
    }

    /**
     * Any one of the four permissions allows editing.
     */
    private boolean canEditAdminInbox(Player player) {
        return player.hasPermission("mailboxgui.admin")
                || player.hasPermission("mailboxgui.admin.tools.*")
                || player.hasPermission("mailboxgui.admin.tools.inboxcheck.*")
                || player.hasPermission("mailboxgui.admin.tools.inboxcheck.edit");
    }

    /**
     * Any of the general admin, tools wildcard, admin inbox or action-specific permissions allows
     * the action. A null player is always refused.
     */
    private boolean canUseSharedAdminInbox(Player player, String specificPermission) {
        return player != null && (
                player.hasPermission("mailboxgui.admin")
                        || player.hasPermission("mailboxgui.admin.tools.*")
                        || player.hasPermission("mailboxgui.admin.admininbox")
                        || player.hasPermission(specificPermission));
    }

    /**
     * The compact constructor turns a null route into COMMAND and a negative page into 0.
     * Reopening after confirm or cancel therefore always has usable values.
     */
    private record SharedAdminInboxClearContext(AdminInboxOpenRoute route, int page) {
        private SharedAdminInboxClearContext {
            route = route == null ? AdminInboxOpenRoute.COMMAND : route;
            page = Math.max(0, page);
        }
    }

    /**
     * Counts returned COD packages in the latest snapshot first. When there are none, only a
     * message is sent and no confirmation screen or page entry is created.
     */
    public void openReturnedCodCleanupConfirm(Player admin, int page) {
        if (!plugin.isAdminInboxEnabled()) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-inbox-disabled"));
            return;
        }
        if (!canUseSharedAdminInbox(admin, "mailboxgui.admin.admininbox.clearcodreturns")) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-no-permission"));
            return;
        }
        long returnedCount = plugin.getAdminInboxManager().loadLatest().getMailItems().stream()
                .filter(item -> plugin.getMailMetadataManager().getMailType(item)
                        == InternalMailType.RETURNED_COD_PACKAGE)
                .count();
        if (returnedCount <= 0L) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-inbox-cleanup-none"));
            return;
        }
        returnedCodCleanupPages.put(admin.getUniqueId(), Math.max(0, page));
        returnedCodCleanupConfirmGUI.open(admin);
        plugin.getSoundManager().play(admin, "selector-open");
    }

    /**
     * Pops the stored page with a default of 0. The cleanup result is turned into a message with
     * %count% replaced by the removed count. When the provider data changed, all admin inbox
     * sessions are marked stale. The shared inbox then reopens through the admin tools route.
     */
    public void confirmReturnedCodCleanup(Player admin) {
        int page = returnedCodCleanupPages.getOrDefault(admin.getUniqueId(), 0);
        returnedCodCleanupPages.remove(admin.getUniqueId());
        var result = plugin.getAdminInboxManager().clearReturnedCodPackages(admin);
        String messageKey = switch (result.status()) {
            case SUCCESS -> "admin-inbox-cleanup-success";
            case NOTHING_TO_REMOVE -> "admin-inbox-cleanup-none";
            case BUSY -> "admin-inbox-cleanup-busy";
            case FEATURE_DISABLED -> "admin-inbox-disabled";
            case PERMISSION_DENIED -> "admin-no-permission";
            default -> "admin-inbox-cleanup-failed";
        };
        admin.sendMessage(plugin.getMessageManager().getMessage(admin, messageKey)
                .replace("%count%", String.valueOf(result.removedCount())));
        if (result.providerDataChanged() && plugin.getAdminInboxSessionManager() != null) {
            plugin.getAdminInboxSessionManager().markAllStale();
        }
        openSharedAdminInbox(admin, AdminInboxOpenRoute.ADMIN_TOOLS, page);
    }

    public void cancelReturnedCodCleanup(Player admin) {
        int page = returnedCodCleanupPages.getOrDefault(admin.getUniqueId(), 0);
        returnedCodCleanupPages.remove(admin.getUniqueId());
        openSharedAdminInbox(admin, AdminInboxOpenRoute.ADMIN_TOOLS, page);
    }

    /**
     * On missing permission the admin is still sent back to the shared inbox. On SUCCESS the money
     * sound plays. When provider data changed, sessions are marked stale before the inbox reopens.
     */
    public void collectSharedAdminInboxMoney(Player admin, AdminInboxOpenRoute route, int page) {
        if (!canUseSharedAdminInbox(admin, "mailboxgui.admin.admininbox.collectmoney")) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-no-permission"));
            openSharedAdminInbox(admin, route == null ? AdminInboxOpenRoute.COMMAND : route, page);
            return;
        }
        var result = plugin.getAdminInboxManager().collectAllMoneyPayouts(admin);
        String messageKey = switch (result.status()) {
            case SUCCESS -> "admin-inbox-collect-money-success";
            case NOTHING_TO_REMOVE -> "admin-inbox-collect-money-none";
            case BUSY -> "admin-inbox-cleanup-busy";
            case FEATURE_DISABLED -> "admin-inbox-disabled";
            case PERMISSION_DENIED -> "admin-no-permission";
            case ECONOMY_UNAVAILABLE -> "admin-inbox-claim-economy-unavailable";
            default -> "admin-inbox-collect-money-failed";
        };
        admin.sendMessage(plugin.getMessageManager().getMessage(admin, messageKey)
                .replace("%count%", String.valueOf(result.removedCount())));
        if (result.status() == com.telvetor.mailboxgui.manager.AdminInboxManager.CleanupStatus.SUCCESS
                && plugin.getSoundManager() != null) {
            plugin.getSoundManager().play(admin, "money-claim");
        }
        if (result.providerDataChanged() && plugin.getAdminInboxSessionManager() != null) {
            plugin.getAdminInboxSessionManager().markAllStale();
        }
        openSharedAdminInbox(admin, route == null ? AdminInboxOpenRoute.COMMAND : route, page);
    }

    /**
     * Checks the feature flag, the clear-all permission and that the shared inbox is not empty,
     * each failure sending its own message. Only then does it store the return route and page and
     * open the confirmation.
     */
    public void openSharedAdminInboxClearConfirm(Player admin, AdminInboxOpenRoute route, int page) {
        if (!plugin.isAdminInboxEnabled()) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-inbox-disabled"));
            return;
        }
        if (!canUseSharedAdminInbox(admin, "mailboxgui.admin.admininbox.clearall")) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-no-permission"));
            return;
        }
        if (plugin.getAdminInboxManager().count() <= 0) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-inbox-clear-all-none"));
            return;
        }
        sharedAdminInboxClearContexts.put(
                admin.getUniqueId(),
                new SharedAdminInboxClearContext(route, Math.max(0, page))
        );
        sharedAdminInboxClearConfirmGUI.open(admin);
        plugin.getSoundManager().play(admin, "selector-open");
    }

    /**
     * Permission is checked again at confirm time, not only when the screen opened. A SUCCESS with
     * 0 affected mails sends the nothing-to-clear message, while a SUCCESS with for example 4
     * sends the success text with %count% set to 4.
     */
    public void confirmSharedAdminInboxClear(Player admin) {
        SharedAdminInboxClearContext context = sharedAdminInboxClearContexts.remove(admin.getUniqueId());
        if (context == null) {
            admin.closeInventory();
            return;
        }
        if (!canUseSharedAdminInbox(admin, "mailboxgui.admin.admininbox.clearall")) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-no-permission"));
            openSharedAdminInbox(admin, context.route(), context.page());
            return;
        }

        var result = plugin.getAdminInboxManager().clearAll();
        String messageKey = switch (result.status()) {
            case SUCCESS -> result.affectedCount() > 0 ? "admin-inbox-clear-all-success" : "admin-inbox-clear-all-none";
            case BUSY -> "admin-inbox-cleanup-busy";
            default -> "admin-inbox-clear-all-failed";
        };
        admin.sendMessage(plugin.getMessageManager().getMessage(admin, messageKey)
                .replace("%count%", String.valueOf(result.affectedCount())));
        // Sessions are marked stale on SUCCESS even when nothing was removed.
        if (result.status() == com.telvetor.mailboxgui.manager.AdminInboxManager.Status.SUCCESS
                && plugin.getAdminInboxSessionManager() != null) {
            plugin.getAdminInboxSessionManager().markAllStale();
        }
        openSharedAdminInbox(admin, context.route(), context.page());
    }

    public void cancelSharedAdminInboxClear(Player admin) {
        SharedAdminInboxClearContext context = sharedAdminInboxClearContexts.remove(admin.getUniqueId());
        if (context == null) {
            admin.closeInventory();
            return;
        }
        openSharedAdminInbox(admin, context.route(), context.page());
    }

    public AdminInboxClearConfirmGUI getInboxClearConfirmGUI() {
        return inboxClearConfirmGUI;
    }

    /**
     * Stores the target and page and opens the confirmation. No permission check is made in this
     * method.
     */
    public void openInboxClearConfirm(Player admin, UUID targetUuid, int page) {
        inboxClearContexts.put(admin.getUniqueId(), new AdminInboxClearContext(targetUuid, page));
        inboxClearConfirmGUI.open(admin);
        plugin.getSoundManager().play(admin, "selector-open");
    }

    /**
     * Replaces the inbox with 36 empty slots and an empty queue, saves, and publishes the change
     * so other admins viewing this owner are refreshed. Visual notifications are reconciled when
     * their manager exists, and the admin reopens at page 0 because the old page no longer exists.
     */
    public void confirmClearInbox(Player admin) {
        AdminInboxClearContext context = inboxClearContexts.remove(admin.getUniqueId());
        if (context == null) {
            admin.closeInventory();
            return;
        }

        MailboxData data = mailboxManager.getMailboxData(context.getTargetUuid());
        if (data == null) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-player-not-found"));
            return;
        }

        data.setInboxContents(new ItemStack[36]);
        data.setQueuedInboxItems(List.of());
        plugin.getMailDataManager().saveMailboxData(data);
        publishInboxDataChanged("admin_inbox_clear_mailbox_data", context.getTargetUuid());
        if (plugin.getVisualNotificationManager() != null) {
            plugin.getVisualNotificationManager().reconcileMailboxData(data);
        }
        openInboxView(admin, context.getTargetUuid(), 0);
    }

    public void cancelClearInbox(Player admin) {
        AdminInboxClearContext context = inboxClearContexts.remove(admin.getUniqueId());
        if (context == null) {
            admin.closeInventory();
            return;
        }
        openInboxView(admin, context.getTargetUuid(), context.getPage());
    }

    /**
     * Puts the admin into register mode for the target and closes the inventory. The prompt names
     * the player by last known name, or by UUID when no name is known.
     */
    public void startAdminRegisteredMailboxCreate(Player admin, UUID targetUuid) {
        MailboxData data = mailboxManager.getMailboxData(targetUuid);
        if (data == null) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-player-not-found"));
            return;
        }

        mailboxManager.startAdminRegisterMode(admin, targetUuid);
        String playerName = data.getLastKnownName() != null && !data.getLastKnownName().isBlank()
                ? data.getLastKnownName()
                : targetUuid.toString();
        admin.closeInventory();
        admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-register-prompt")
                .replace("%player%", playerName));
    }

    public AdminRegisteredMailboxRemoveConfirmGUI getRegisteredMailboxRemoveConfirmGUI() {
        return registeredMailboxRemoveConfirmGUI;
    }

    /**
     * The return page is stored with the target and mailbox index for both confirm and cancel.
     */
    public void openRegisteredMailboxRemoveConfirm(Player admin, UUID targetUuid, int mailboxIndex, int returnPage) {
        registeredMailboxRemoveContexts.put(admin.getUniqueId(), new AdminRegisteredMailboxRemoveContext(targetUuid, mailboxIndex, returnPage));
        registeredMailboxRemoveConfirmGUI.open(admin);
        plugin.getSoundManager().play(admin, "selector-open");
    }

    /**
     * The index must still be in range when confirming, since the mailbox list may have changed
     * since the screen opened. The sign location is read before removal because the entry is gone
     * afterwards. Clearing the old sign, refreshing the remaining signs, saving and publishing
     * follow in that order. The message shows a 1-based index: mailbox 0 is reported as 1.
     */
    public void confirmRegisteredMailboxRemoval(Player admin) {
        AdminRegisteredMailboxRemoveContext context = registeredMailboxRemoveContexts.get(admin.getUniqueId());
        if (context == null) {
            admin.closeInventory();
            return;
        }

        MailboxData data = mailboxManager.getMailboxData(context.getTargetUuid());
        if (data == null) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-player-not-found"));
            return;
        }

        int mailboxIndex = context.getMailboxIndex();
        if (mailboxIndex < 0 || mailboxIndex >= data.getMailboxes().size()) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-player-not-found"));
            openRegisteredMailboxDetail(admin, context.getTargetUuid(), context.getReturnPage());
            return;
        }

        MailboxData.PhysicalMailbox mailbox = data.getMailboxes().get(mailboxIndex);
        Location signLocation = mailbox.getSignLocation();
        // A missing or blank last known name falls back to the literal Unknown here, not the
        // localized text used by the inbox screens.
        String playerName = data.getLastKnownName() != null && !data.getLastKnownName().isBlank()
                ? data.getLastKnownName()
                : "Unknown";

        boolean removed = data.removeMailboxAtIndex(mailboxIndex);
        if (!removed) {
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-player-not-found"));
            openRegisteredMailboxDetail(admin, context.getTargetUuid(), context.getReturnPage());
            return;
        }

        clearMailboxSignIfLoaded(signLocation);
        mailboxManager.refreshRegisteredMailboxSigns(data);
        plugin.getMailDataManager().saveMailboxData(data);
        publishRegisteredMailboxRemoved(context.getTargetUuid(), mailbox);
        // The context is removed only on this success path. The earlier failure returns keep it,
        // so the same removal can be confirmed again.
        registeredMailboxRemoveContexts.remove(admin.getUniqueId());

        admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-registered-mailbox-removed")
                .replace("%index%", String.valueOf(mailboxIndex + 1))
                .replace("%player%", playerName));
        openRegisteredMailboxDetail(admin, context.getTargetUuid(), context.getReturnPage());
    }

    /**
     * Removes the context and returns the admin to the detail screen and page they came from.
     * Without a context the inventory just closes.
     */
    public void cancelRegisteredMailboxRemoval(Player admin) {
        AdminRegisteredMailboxRemoveContext context = registeredMailboxRemoveContexts.remove(admin.getUniqueId());
        if (context == null) {
            admin.closeInventory();
            return;
        }
        openRegisteredMailboxDetail(admin, context.getTargetUuid(), context.getReturnPage());
    }

}
