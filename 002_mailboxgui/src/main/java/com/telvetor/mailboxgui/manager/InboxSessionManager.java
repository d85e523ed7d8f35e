/*
 * Keeps one in-memory inbox session per viewer UUID and decides when that session really ends.
 * startOrUpdate creates or refreshes a session each time an inbox page is shown.
 * beginInternalTransition marks a GUI swap made by the plugin, and completeExit either finishes
 * the exit at once or, during such a transition, re-checks 100 ticks later. finishExit removes the
 * session and, for a player viewing their own inbox, clears unchecked-mail markers, flushes queued
 * inbox items, saves them and announces the change. Change events for an owner trigger a 3-tick
 * debounced refresh, but only while that owner has their own redesigned main inbox open. Callers
 * only receive copies of sessions, so state changes go through the manager's methods.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.gui.SendMailMenuGUI;
import com.telvetor.mailboxgui.model.InboxAccessRoute;
import com.telvetor.mailboxgui.model.InboxFilterType;
import com.telvetor.mailboxgui.model.MailboxData;
import com.telvetor.mailboxgui.model.MailboxGuiHolder;
import com.telvetor.mailboxgui.util.InventoryViewCompat;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.scheduler.BukkitTask;

/** Sesiones de inbox desacopladas de estados anteriores y transiciones internas. */
public final class InboxSessionManager {
    /**
     * About 5 seconds at 20 ticks per second; the delay before a close that happened during an
     * internal transition is checked again.
     */
    private static final long INBOX_CLOSE_RECHECK_TICKS = 100L;
    /**
     * Each new change event cancels the pending refresh, so a burst of events inside 3 ticks
     * yields a single refresh.
     */
    private static final long LIVE_REFRESH_DEBOUNCE_TICKS = 3L;

    private final MailboxGUIPlugin plugin;
    /**
     * Keyed by viewer UUID, so a player has at most one session, whichever mailbox they are
     * viewing.
     */
    private final Map<UUID, InboxSession> sessions = new HashMap<>();
    /**
     * At most one delayed exit check per viewer; schedulePendingExit ignores new requests while
     * one is pending.
     */
    private final Map<UUID, BukkitTask> pendingExitTasks = new HashMap<>();
    /**
     * At most one debounced refresh per owner, because scheduling replaces and cancels the
     * previous task.
     */
    private final Map<UUID, BukkitTask> pendingLiveRefreshTasks = new HashMap<>();

    public InboxSessionManager(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
        // Without a broadcaster, no listener is registered and mailbox changes never trigger live
        // refreshes.
        if (plugin.getMailboxChangeBroadcaster() != null) {
            plugin.getMailboxChangeBroadcaster().register(event ->
                    scheduleLiveRefresh(event.ownerUuid()));
        }
    }

    /**
     * Returns null if viewer, owner or route is null. Otherwise it returns a copy of the stored
     * session, never the live object.
     */
    public InboxSession startOrUpdate(Player viewer, UUID ownerUuid, int page, InboxAccessRoute route,
            boolean redesigned, Map<Integer, String> slotMailIds, Set<String> unreadSnapshot) {
        if (viewer == null || ownerUuid == null || route == null) {
            return null;
        }
        InboxSession session = sessions.get(viewer.getUniqueId());
        // A session is reused only for the same owner, route and redesign flag, and only while it
        // is not closing. Any difference starts a new session with a fresh random id.
        if (session == null || !session.ownerUuid.equals(ownerUuid) || session.route != route
                || session.redesigned != redesigned || session.closing) {
            session = new InboxSession(UUID.randomUUID().toString(), viewer.getUniqueId(), ownerUuid,
                    route, redesigned);
            // The unread snapshot is captured only when a session is created. On reuse the
            // argument is ignored, so "unread at start" keeps meaning the state when the inbox was
            // first opened.
            if (unreadSnapshot != null) {
                session.unreadMailIdsAtStart.addAll(unreadSnapshot);
            }
            sessions.put(viewer.getUniqueId(), session);
        }
        // Negative pages are clamped, for example -1 becomes 0. Upper bounds are left to the view
        // builder.
        session.currentPage = Math.max(0, page);
        // Showing the inbox again cancels a pending exit check, so a delayed check cannot end a
        // session that is visible again.
        cancelPendingExit(viewer.getUniqueId());
        // A successful open completes any internal transition, so later closes are treated as real
        // exits.
        session.internalTransition = false;
        session.internalTransitionAtMillis = 0L;
        // The slot map is replaced wholesale, so a slot filled on the previous page but empty on
        // this one no longer resolves to a mail id.
        session.slotMailIds.clear();
        if (slotMailIds != null) {
            session.slotMailIds.putAll(slotMailIds);
        }
        session.lastInteractionAtMillis = System.currentTimeMillis();
        return session.copy();
    }

    /**
     * Shortcut for the classic layout: not redesigned and with an empty unread snapshot.
     */
    public InboxSession startOrUpdate(Player viewer, UUID ownerUuid, int page, InboxAccessRoute route,
            Map<Integer, String> slotMailIds) {
        return startOrUpdate(viewer, ownerUuid, page, route, false, slotMailIds, Set.of());
    }

    /**
     * Call this before the plugin itself closes or reopens an inbox GUI; while the flag is set,
     * completeExit defers instead of ending the session.
     */
    public void beginInternalTransition(UUID viewerUuid) {
        InboxSession session = sessions.get(viewerUuid);
        if (session != null) {
            session.internalTransition = true;
            session.internalTransitionAtMillis = System.currentTimeMillis();
        }
    }

    /**
     * Clears the flag without touching pending tasks; an exit check that is already scheduled
     * still runs.
     */
    public void consumeInternalTransition(UUID viewerUuid) {
        InboxSession session = sessions.get(viewerUuid);
        if (session != null) {
            session.internalTransition = false;
            session.internalTransitionAtMillis = 0L;
        }
    }

    /**
     * Looks up the session by using the owner UUID as the viewer key. It is true only when the
     * owner is viewing their own player inbox and the session is not closing.
     */
    public boolean hasActivePlayerInboxSession(UUID ownerUuid) {
        if (ownerUuid == null) {
            return false;
        }
        InboxSession session = sessions.get(ownerUuid);
        return session != null && session.route == InboxAccessRoute.PLAYER_INBOX
                && ownerUuid.equals(session.ownerUuid) && !session.closing;
    }

    /**
     * Returns null when there is no session, the session is closing, or the slot holds no mail.
     * Each lookup also counts as an interaction.
     */
    public String getMailId(UUID viewerUuid, int slot) {
        InboxSession session = sessions.get(viewerUuid);
        if (session == null || session.closing) {
            return null;
        }
        session.lastInteractionAtMillis = System.currentTimeMillis();
        return session.slotMailIds.get(slot);
    }

    public InboxSession getSession(UUID viewerUuid) {
        InboxSession session = sessions.get(viewerUuid);
        return session == null ? null : session.copy();
    }

    /**
     * Without a session the default filter is BY_DATE, which is the same default a new session
     * starts with.
     */
    public InboxFilterType getFilter(UUID viewerUuid) {
        InboxSession session = sessions.get(viewerUuid);
        return session == null ? InboxFilterType.BY_DATE : session.filter;
    }

    /**
     * The page resets to 0 because page counts differ between filters. A null filter falls back to
     * BY_DATE, and the call does nothing without an open session.
     */
    public void setFilterAndResetPage(UUID viewerUuid, InboxFilterType filter) {
        InboxSession session = sessions.get(viewerUuid);
        if (session == null || session.closing) {
            return;
        }
        session.filter = filter == null ? InboxFilterType.BY_DATE : filter;
        session.currentPage = 0;
        session.lastInteractionAtMillis = System.currentTimeMillis();
    }

    /**
     * Returns an immutable copy, or an empty set when there is no session.
     */
    public Set<String> getUnreadSnapshot(UUID viewerUuid) {
        InboxSession session = sessions.get(viewerUuid);
        return session == null ? Set.of() : Set.copyOf(session.unreadMailIdsAtStart);
    }

    public void completeExit(Player viewer) {
        if (viewer == null) {
            return;
        }
        InboxSession session = sessions.get(viewer.getUniqueId());
        if (session == null) {
            return;
        }
        // A close during an internal transition may just be one GUI replacing another, so the
        // decision waits for the delayed check.
        if (session.internalTransition) {
            schedulePendingExit(viewer.getUniqueId());
            return;
        }
        finishExit(viewer, session);
    }

    /**
     * Drops the session and its tasks without calling finishExit, so this path clears no markers
     * and flushes no queued items.
     */
    public void disconnect(Player viewer) {
        if (viewer == null) {
            return;
        }
        cancelPendingExit(viewer.getUniqueId());
        cancelPendingLiveRefresh(viewer.getUniqueId());
        sessions.remove(viewer.getUniqueId());
    }

    /**
     * Cancels every scheduled task before clearing the maps so that none of them runs afterwards.
     * Like disconnect, it skips all exit side effects.
     */
    public void invalidateAll() {
        pendingExitTasks.values().forEach(BukkitTask::cancel);
        pendingLiveRefreshTasks.values().forEach(BukkitTask::cancel);
        pendingExitTasks.clear();
        pendingLiveRefreshTasks.clear();
        sessions.clear();
    }

    /** Refresca el inbox abierto sin cerrar el inventario. */
    public void refreshAppearance(UUID viewerUuid) {
        scheduleLiveRefresh(viewerUuid);
    }

    /**
     * The same UUID has to be the map key, the viewer and the owner. A refresh is scheduled only
     * for a redesigned PLAYER_INBOX session, not in transition or closing, whose player is online
     * with the main inbox open.
     */
    private void scheduleLiveRefresh(UUID ownerUuid) {
        if (ownerUuid == null) {
            return;
        }
        InboxSession session = sessions.get(ownerUuid);
        if (session == null || session.closing || session.internalTransition
                || session.route != InboxAccessRoute.PLAYER_INBOX
                || !ownerUuid.equals(session.viewerUuid)
                || !ownerUuid.equals(session.ownerUuid)
                || !session.redesigned) {
            return;
        }
        Player player = plugin.getServer().getPlayer(ownerUuid);
        if (player == null || !player.isOnline() || !isMainPlayerInboxOpen(player)) {
            return;
        }
        // Debounce: with events at ticks 0, 1 and 2, each cancels its predecessor and one refresh
        // runs at tick 5.
        BukkitTask existing = pendingLiveRefreshTasks.remove(ownerUuid);
        if (existing != null) {
            existing.cancel();
        }
        BukkitTask task = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // The entry is removed before refreshing, so events raised during the refresh can
            // schedule a new one.
            pendingLiveRefreshTasks.remove(ownerUuid);
            refreshLiveInbox(ownerUuid);
        }, LIVE_REFRESH_DEBOUNCE_TICKS);
        pendingLiveRefreshTasks.put(ownerUuid, task);
    }

    /**
     * Repeats every check from scheduling, because the session or the open GUI may have changed
     * during the 3-tick delay.
     */
    private void refreshLiveInbox(UUID ownerUuid) {
        InboxSession session = sessions.get(ownerUuid);
        if (session == null || session.closing || session.internalTransition
                || session.route != InboxAccessRoute.PLAYER_INBOX
                || !ownerUuid.equals(session.viewerUuid)
                || !ownerUuid.equals(session.ownerUuid)
                || !session.redesigned) {
            return;
        }
        Player player = plugin.getServer().getPlayer(ownerUuid);
        if (player == null || !player.isOnline() || !isMainPlayerInboxOpen(player)) {
            return;
        }
        // Setting the flag first means any completeExit that arrives during the refresh goes
        // through the delayed re-check instead of ending the session.
        beginInternalTransition(ownerUuid);
        plugin.getInboxManager().refreshOpenInbox(player);
    }

    /**
     * Ends the session, with all exit side effects, when the player is offline or no inbox-flow
     * GUI is open; otherwise it does nothing.
     */
    public void reconcileOpenInventory(UUID viewerUuid) {
        InboxSession session = sessions.get(viewerUuid);
        if (session == null) {
            return;
        }
        Player player = plugin.getServer().getPlayer(viewerUuid);
        if (player == null || !player.isOnline() || !isInboxFlowOpen(player)) {
            finishExit(player, session);
        }
    }

    /**
     * After the delay, the exit is finished if the player left or no inbox-flow GUI is open.
     * Otherwise the transition flag is cleared and the session continues.
     */
    private void schedulePendingExit(UUID viewerUuid) {
        if (viewerUuid == null || pendingExitTasks.containsKey(viewerUuid)) {
            return;
        }
        BukkitTask task = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            pendingExitTasks.remove(viewerUuid);
            InboxSession session = sessions.get(viewerUuid);
            if (session == null) {
                return;
            }
            Player player = plugin.getServer().getPlayer(viewerUuid);
            if (player == null || !player.isOnline() || !isInboxFlowOpen(player)) {
                finishExit(player, session);
                return;
            }
            session.internalTransition = false;
            session.internalTransitionAtMillis = 0L;
        }, INBOX_CLOSE_RECHECK_TICKS);
        pendingExitTasks.put(viewerUuid, task);
    }

    private void cancelPendingExit(UUID viewerUuid) {
        BukkitTask task = pendingExitTasks.remove(viewerUuid);
        if (task != null) {
            task.cancel();
        }
    }

    private void cancelPendingLiveRefresh(UUID viewerUuid) {
        BukkitTask task = pendingLiveRefreshTasks.remove(viewerUuid);
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * The session is removed before any change is published. Whenever the registered listener's
     * scheduleLiveRefresh runs, it therefore finds no session and schedules no refresh.
     */
    private void finishExit(Player viewer, InboxSession session) {
        if (session == null) {
            return;
        }
        cancelPendingExit(session.viewerUuid);
        cancelPendingLiveRefresh(session.viewerUuid);
        sessions.remove(session.viewerUuid);
        // Markers are cleared only when the owner viewed their own player inbox, so admin or other
        // routes leave them alone. Only ids unread when the session started are cleared.
        if (session.route == InboxAccessRoute.PLAYER_INBOX
                && session.viewerUuid.equals(session.ownerUuid)
                && plugin.getMailNotificationManager() != null) {
            plugin.getMailNotificationManager().clearUncheckedMailMarkersByIds(
                    session.ownerUuid, session.unreadMailIdsAtStart);
        }
        if (session.route == InboxAccessRoute.PLAYER_INBOX
                && session.viewerUuid.equals(session.ownerUuid)
                && plugin.getMailboxManager() != null) {
            MailboxData data = plugin.getMailboxManager().getMailboxData(session.ownerUuid);
            // Saving and notifying happen only when the flush reports true; otherwise nothing is
            // written or published.
            if (data != null && data.flushQueuedInboxItems()) {
                plugin.getMailDataManager().saveMailboxData(data);
                if (plugin.getMailboxChangeBroadcaster() != null) {
                    plugin.getMailboxChangeBroadcaster().publish(
                            session.ownerUuid, "queued_mail_flush");
                }
                if (plugin.getNetworkBridge() != null) {
                    plugin.getNetworkBridge().publishMailboxDataChanged(
                            "queued_mail_flush", session.ownerUuid);
                }
                if (plugin.getVisualNotificationManager() != null) {
                    plugin.getVisualNotificationManager().reconcileMailboxData(data);
                    plugin.getVisualNotificationManager().refreshOwner(session.ownerUuid);
                }
            }
        }
    }

    /**
     * Treats several screens as still inside the inbox flow: the send-mail menu, the package
     * receive and preview screens (matched by title), and any top inventory held by a
     * MailboxGuiHolder of player inbox, inbox filter or admin inbox check type.
     */
    private boolean isInboxFlowOpen(Player player) {
        if (player == null || player.getOpenInventory() == null) {
            return false;
        }
        String title = InventoryViewCompat.getTitle(player.getOpenInventory());
        if (title != null && title.equals(new SendMailMenuGUI(plugin).getTitle(player))) {
            return true;
        }
        if (title != null && (title.equals(plugin.getPackageManager().getReceiveGUI().getTitle(player))
                || plugin.getPackageManager().getPreviewGUI().isTitle(title, player))) {
            return true;
        }
        Inventory top = InventoryViewCompat.getTopInventory(player.getOpenInventory());
        if (top == null || !(top.getHolder() instanceof MailboxGuiHolder holder)) {
            return false;
        }
        MailboxGuiHolder.GuiType type = holder.getGuiType();
        return type == MailboxGuiHolder.GuiType.PLAYER_INBOX
                || type == MailboxGuiHolder.GuiType.PLAYER_INBOX_FILTER
                || type == MailboxGuiHolder.GuiType.ADMIN_INBOX_CHECK;
    }

    /**
     * Stricter than isInboxFlowOpen: only the main player inbox holder qualifies, and both its
     * viewer and its owner must be this player.
     */
    private boolean isMainPlayerInboxOpen(Player player) {
        if (player == null || player.getOpenInventory() == null) {
            return false;
        }
        Inventory top = InventoryViewCompat.getTopInventory(player.getOpenInventory());
        if (top == null || !(top.getHolder() instanceof MailboxGuiHolder holder)) {
            return false;
        }
        return holder.getGuiType() == MailboxGuiHolder.GuiType.PLAYER_INBOX
                && player.getUniqueId().equals(holder.getViewerUuid())
                && player.getUniqueId().equals(holder.getOwnerUuid());
    }

    /**
     * Mutable session state, held only in the manager's map; everything handed out is a copy from
     * copy().
     */
    public static final class InboxSession {
        private final String sessionId;
        private final UUID viewerUuid;
        private final UUID ownerUuid;
        private final InboxAccessRoute route;
        private final boolean redesigned;
        private final long openedAtMillis;
        private int currentPage;
        private InboxFilterType filter = InboxFilterType.BY_DATE;
        private long lastInteractionAtMillis;
        /**
         * A closing session counts as inactive: startOrUpdate replaces it, getMailId returns null
         * and filter changes are ignored.
         */
        private boolean internalTransition, closing;
        private long internalTransitionAtMillis;
        /**
         * Maps inventory slot numbers to mail ids for the page currently shown; it is replaced on
         * every startOrUpdate.
         */
        private final Map<Integer, String> slotMailIds = new HashMap<>();
        /**
         * Filled once at creation and never changed afterwards; it drives marker clearing in
         * finishExit.
         */
        private final Set<String> unreadMailIdsAtStart = new HashSet<>();

        private InboxSession(String sessionId, UUID viewerUuid, UUID ownerUuid, InboxAccessRoute route,
                boolean redesigned) {
            this.sessionId = sessionId;
            this.viewerUuid = viewerUuid;
            this.ownerUuid = ownerUuid;
            this.route = route;
            this.redesigned = redesigned;
            this.openedAtMillis = System.currentTimeMillis();
            this.lastInteractionAtMillis = openedAtMillis;
        }

        /**
         * Deep enough that the copy's map and set are separate collections; the copied ids are
         * immutable strings.
         */
        private InboxSession copy() {
            InboxSession copy = new InboxSession(sessionId, viewerUuid, ownerUuid, route, redesigned);
            copy.currentPage = currentPage;
            copy.filter = filter;
            copy.lastInteractionAtMillis = lastInteractionAtMillis;
            copy.internalTransition = internalTransition;
            copy.internalTransitionAtMillis = internalTransitionAtMillis;
            copy.closing = closing;
            copy.slotMailIds.putAll(slotMailIds);
            copy.unreadMailIdsAtStart.addAll(unreadMailIdsAtStart);
            return copy;
        }

        public String getSessionId() { return sessionId; }
        public UUID getViewerUuid() { return viewerUuid; }
        public UUID getOwnerUuid() { return ownerUuid; }
        public InboxAccessRoute getRoute() { return route; }
        public boolean isRedesigned() { return redesigned; }
        public InboxFilterType getFilter() { return filter; }
        public int getCurrentPage() { return currentPage; }
        /**
         * Read-only views, so holders of a copy cannot change the slot map or the unread set
         * through these getters.
         */
        public Map<Integer, String> getSlotMailIds() { return Collections.unmodifiableMap(slotMailIds); }
        public Set<String> getUnreadMailIdsAtStart() { return Collections.unmodifiableSet(unreadMailIdsAtStart); }
    }
}
