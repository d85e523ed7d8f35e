/*
 * Tracks one shared admin inbox session per viewer UUID, holding the page, filter, route, opened
 * revision and the slot-to-mail-id map of the last render. Opening code calls startOrUpdate, and
 * click handlers look up mail ids by slot. Close handlers call completeExit, which keeps the
 * session through GUI switches flagged with beginInternalTransition. A session is dropped once its
 * viewer is offline or no longer has the inbox or filter view on top. When the map becomes empty,
 * the admin inbox manager is asked to flush pending session mail.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.model.AdminInboxFilterType;
import com.telvetor.mailboxgui.model.AdminInboxOpenRoute;
import com.telvetor.mailboxgui.model.MailboxGuiHolder;
import com.telvetor.mailboxgui.util.InventoryViewCompat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public final class AdminInboxSessionManager {
    /**
     * Window after an internal transition begins during which a close event still counts as part
     * of a GUI switch, even if the new inventory is not open yet.
     */
    private static final long INTERNAL_TRANSITION_GRACE_MILLIS = 750L;

    private final MailboxGUIPlugin plugin;
    /**
     * Live sessions keyed by viewer UUID; the public methods hand out copies, so callers cannot
     * change these entries.
     */
    private final Map<UUID, AdminInboxSession> sessions = new HashMap<>();

    public AdminInboxSessionManager(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * A fresh session with a new random id is created when none exists, when the old one is stale,
     * or when the route differs; the previous filter carries over and defaults to BY_DATE. Page
     * and revision are clamped at zero, so page -1 becomes 0, and the slot map is replaced
     * wholesale. Returns null for a null viewer or route.
     */
    public AdminInboxSession startOrUpdate(Player viewer, int page, AdminInboxOpenRoute route, long openedRevision, Map<Integer, String> slotMailIds) {
        if (viewer == null || route == null) return null;

        AdminInboxSession session = sessions.get(viewer.getUniqueId());
        if (session == null || session.stale || session.route != route) {
            AdminInboxFilterType previousFilter = session == null ? AdminInboxFilterType.BY_DATE : session.filter;
            session = new AdminInboxSession(UUID.randomUUID().toString(), viewer.getUniqueId(), route);
            session.filter = previousFilter;
            sessions.put(viewer.getUniqueId(), session);
        }

        session.currentPage = Math.max(0, page);
        session.openedRevision = Math.max(0L, openedRevision);
        session.slotMailIds.clear();
        if (slotMailIds != null) session.slotMailIds.putAll(slotMailIds);
        session.stale = false;
        session.lastInteractionAtMillis = System.currentTimeMillis();
        return session.copy();
    }

    /**
     * Marks the next inventory close as internal so that completeExit keeps the session; does
     * nothing when the viewer has no session.
     */
    public void beginInternalTransition(UUID viewerUuid) {
        AdminInboxSession session = sessions.get(viewerUuid);
        if (session != null) {
            session.internalTransition = true;
            session.internalTransitionAtMillis = System.currentTimeMillis();
        }
    }

    public void setFilterAndResetPage(UUID viewerUuid, AdminInboxFilterType filter) {
        AdminInboxSession session = sessions.get(viewerUuid);
        if (session == null) return;
        session.filter = filter == null ? AdminInboxFilterType.BY_DATE : filter;
        session.currentPage = 0;
        session.lastInteractionAtMillis = System.currentTimeMillis();
    }

    /**
     * A slot lookup counts as interaction and refreshes the timestamp; returns null for an unknown
     * viewer or an empty slot.
     */
    public String getMailId(UUID viewerUuid, int slot) {
        AdminInboxSession session = sessions.get(viewerUuid);
        if (session == null) return null;
        session.lastInteractionAtMillis = System.currentTimeMillis();
        return session.slotMailIds.get(slot);
    }

    /**
     * Reconciles first, so a viewer who is offline or has closed the inbox gets null rather than a
     * copy of a dead session.
     */
    public AdminInboxSession getSession(UUID viewerUuid) {
        AdminInboxSession session = sessions.get(viewerUuid);
        reconcileOpenInventory(session);
        session = sessions.get(viewerUuid);
        return session == null ? null : session.copy();
    }

    public void markStale(UUID viewerUuid) {
        AdminInboxSession session = sessions.get(viewerUuid);
        if (session != null) session.stale = true;
    }

    public void markAllStale() {
        for (AdminInboxSession session : sessions.values()) {
            session.stale = true;
        }
    }

    public void markOthersStale(UUID viewerUuid) {
        for (Map.Entry<UUID, AdminInboxSession> entry : sessions.entrySet()) {
            if (!entry.getKey().equals(viewerUuid)) entry.getValue().stale = true;
        }
    }

    /**
     * Marks every other session stale. Viewers whose top inventory is the main inbox view, not the
     * filter view, get it reopened on a later tick with the captured filter and page, so they see
     * the change. The transition flag is set before scheduling and again inside the task, so the
     * close caused by reopening does not end the session. The task exits if the session was
     * replaced in the meantime, which shows as a changed session id. Viewers not showing the inbox
     * view are reconciled instead, which may remove them.
     */
    public void refreshOtherOpenInboxViews(UUID viewerUuid) {
        for (AdminInboxSession snapshot : List.copyOf(sessions.values())) {
            UUID targetUuid = snapshot.viewerUuid;
            if (viewerUuid != null && viewerUuid.equals(targetUuid)) continue;

            AdminInboxSession session = sessions.get(targetUuid);
            if (session == null) continue;
            session.stale = true;

            Player player = plugin.getServer().getPlayer(targetUuid);
            if (player != null && player.isOnline() && isSharedAdminInboxViewOpen(player)) {
                String sessionId = session.sessionId;
                AdminInboxOpenRoute route = session.route;
                AdminInboxFilterType filter = session.filter;
                int page = session.currentPage;
                session.internalTransition = true;
                session.internalTransitionAtMillis = System.currentTimeMillis();
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    AdminInboxSession liveSession = sessions.get(targetUuid);
                    if (liveSession == null || !sessionId.equals(liveSession.sessionId)) return;
                    Player livePlayer = plugin.getServer().getPlayer(targetUuid);
                    if (livePlayer == null || !livePlayer.isOnline() || !isSharedAdminInboxViewOpen(livePlayer)) {
                        reconcileOpenInventory(liveSession);
                        return;
                    }
                    liveSession.filter = filter == null ? AdminInboxFilterType.BY_DATE : filter;
                    liveSession.currentPage = Math.max(0, page);
                    liveSession.internalTransition = true;
                    liveSession.internalTransitionAtMillis = System.currentTimeMillis();
                    plugin.getAdminManager().openSharedAdminInbox(livePlayer,
                            route == null ? AdminInboxOpenRoute.ADMIN_TOOLS : route, page);
                });
                continue;
            }

            reconcileOpenInventory(session);
        }
    }

    /**
     * Same effect as clearSession: the session is dropped, and pending mail is flushed if it was
     * the last one.
     */
    public void disconnect(Player viewer) {
        if (viewer != null) {
            sessions.remove(viewer.getUniqueId());
            flushPendingMailIfNoActiveSessions();
        }
    }

    /**
     * Only inventories showing the main inbox view are closed, but the map is cleared regardless,
     * so viewers on the filter view lose their session without a close.
     */
    public void closeAndInvalidateAll() {
        for (UUID viewerUuid : List.copyOf(sessions.keySet())) {
            Player player = Bukkit.getPlayer(viewerUuid);
            if (player != null && player.isOnline() && player.getOpenInventory() != null) {
                Inventory top = InventoryViewCompat.getTopInventory(player.getOpenInventory());
                if (top != null && top.getHolder() instanceof MailboxGuiHolder holder
                        && holder.getGuiType() == MailboxGuiHolder.GuiType.SHARED_ADMIN_INBOX) {
                    player.closeInventory();
                }
            }
        }
        sessions.clear();
        flushPendingMailIfNoActiveSessions();
    }

    public void clearSession(Player viewer) {
        if (viewer != null) {
            sessions.remove(viewer.getUniqueId());
            flushPendingMailIfNoActiveSessions();
        }
    }

    /**
     * Called when an inventory closes. If an internal transition is pending and either at most 750
     * ms have passed or an inbox view is open again, the flag is consumed and the session is kept.
     * For example, a close 200 ms after beginInternalTransition keeps the session, while one at
     * 1000 ms with no inbox open removes it.
     */
    public void completeExit(Player viewer) {
        if (viewer == null) return;
        AdminInboxSession session = sessions.get(viewer.getUniqueId());
        if (session == null) return;
        if (session.internalTransition && isTransitionStillOpen(viewer, session)) {
            session.internalTransition = false;
            session.internalTransitionAtMillis = 0L;
            return;
        }
        sessions.remove(viewer.getUniqueId());
        flushPendingMailIfNoActiveSessions();
    }

    public void reconcileOpenInventory(UUID viewerUuid) {
        reconcileOpenInventory(sessions.get(viewerUuid));
    }

    /**
     * Iterates over a snapshot of the values because reconcile removes entries from the map during
     * the loop.
     */
    public boolean hasActiveSharedAdminInboxSessions() {
        for (AdminInboxSession session : List.copyOf(sessions.values())) {
            reconcileOpenInventory(session);
        }
        return !sessions.isEmpty();
    }

    /**
     * Both the inbox view and the filter view count as open here, so switching to the filter menu
     * keeps the session alive.
     */
    private void reconcileOpenInventory(AdminInboxSession session) {
        if (session == null) return;
        Player player = plugin.getServer().getPlayer(session.viewerUuid);
        if (player == null || !player.isOnline() || !isSharedAdminInboxOpen(player)) {
            sessions.remove(session.viewerUuid);
        }
    }

    /**
     * Skipped while any session remains, or when no admin inbox manager is available.
     */
    private void flushPendingMailIfNoActiveSessions() {
        if (!sessions.isEmpty() || plugin.getAdminInboxManager() == null) return;
        plugin.getAdminInboxManager().flushPendingSessionMail();
    }

    private boolean isTransitionStillOpen(Player player, AdminInboxSession session) {
        long transitionAge = System.currentTimeMillis() - session.internalTransitionAtMillis;
        return transitionAge <= INTERNAL_TRANSITION_GRACE_MILLIS || isSharedAdminInboxOpen(player);
    }

    private boolean isSharedAdminInboxOpen(Player player) {
        if (player == null || player.getOpenInventory() == null) return false;
        Inventory top = InventoryViewCompat.getTopInventory(player.getOpenInventory());
        if (top == null || !(top.getHolder() instanceof MailboxGuiHolder holder)) return false;
        return holder.getGuiType() == MailboxGuiHolder.GuiType.SHARED_ADMIN_INBOX
                || holder.getGuiType() == MailboxGuiHolder.GuiType.SHARED_ADMIN_INBOX_FILTER;
    }

    /**
     * Narrower than isSharedAdminInboxOpen: only the main inbox view qualifies, because that is
     * the only view refreshOtherOpenInboxViews re-renders.
     */
    private boolean isSharedAdminInboxViewOpen(Player player) {
        if (player == null || player.getOpenInventory() == null) return false;
        Inventory top = InventoryViewCompat.getTopInventory(player.getOpenInventory());
        return top != null && top.getHolder() instanceof MailboxGuiHolder holder
                && holder.getGuiType() == MailboxGuiHolder.GuiType.SHARED_ADMIN_INBOX;
    }

    /**
     * Mutable per-viewer state; only the manager writes to it, and outside code reads copies
     * through the getters.
     */
    public static final class AdminInboxSession {
        private final String sessionId;
        private final UUID viewerUuid;
        private final AdminInboxOpenRoute route;
        private final long openedAtMillis;
        private int currentPage;
        private long openedRevision;
        private boolean stale;
        private boolean internalTransition;
        private long internalTransitionAtMillis;
        private AdminInboxFilterType filter = AdminInboxFilterType.BY_DATE;
        private long lastInteractionAtMillis;
        /**
         * Maps inventory slot numbers to the mail ids of the page last rendered.
         */
        private final Map<Integer, String> slotMailIds = new HashMap<>();

        private AdminInboxSession(String sessionId, UUID viewerUuid, AdminInboxOpenRoute route) {
            this.sessionId = sessionId;
            this.viewerUuid = viewerUuid;
            this.route = route;
            this.openedAtMillis = System.currentTimeMillis();
            this.lastInteractionAtMillis = openedAtMillis;
        }

        /**
         * Copies every mutable field, including the slot map, but openedAtMillis takes the time of
         * the copy because the constructor sets it.
         */
        private AdminInboxSession copy() {
            AdminInboxSession copy = new AdminInboxSession(sessionId, viewerUuid, route);
            copy.currentPage = currentPage;
            copy.openedRevision = openedRevision;
            copy.stale = stale;
            copy.internalTransition = internalTransition;
            copy.internalTransitionAtMillis = internalTransitionAtMillis;
            copy.filter = filter;
            copy.lastInteractionAtMillis = lastInteractionAtMillis;
            copy.slotMailIds.putAll(slotMailIds);
            return copy;
        }

        public String getSessionId() {
            return sessionId;
        }

        public AdminInboxOpenRoute getRoute() {
            return route;
        }

        public int getCurrentPage() {
            return currentPage;
        }

        public long getOpenedRevision() {
            return openedRevision;
        }

        public boolean isStale() {
            return stale;
        }

        public AdminInboxFilterType getFilter() {
            return filter;
        }
    }
}
