/*
 * Removes expired mail items from mailbox inboxes, both in a once-per-second sweep over every
 * loaded mailbox and on demand for a single mail id. Each expired item with an id is claimed under
 * a per-mail lock before removal. A qualifying cash-on-delivery package is first returned to the
 * admin inbox, and the item stays if that return fails. After removal the inbox is rewritten,
 * saved and broadcast, and an EXPIRED lifecycle event plus provider notifications go out for each
 * removed mail. A thread-local lease lets callers that already hold an owner lock reuse it for
 * these mail locks.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.api.event.MailboxMailLifecycleEvent;
import com.telvetor.mailboxgui.api.impl.MailboxGUIApiImpl;
import com.telvetor.mailboxgui.api.spi.MailNotificationProvider;
import com.telvetor.mailboxgui.api.type.MailLifecycleStatus;
import com.telvetor.mailboxgui.api.type.MailType;
import com.telvetor.mailboxgui.edition.OperationLock;
import com.telvetor.mailboxgui.model.CodReturnDestination;
import com.telvetor.mailboxgui.model.InternalMailType;
import com.telvetor.mailboxgui.model.MailboxData;
import com.telvetor.mailboxgui.storage.BorrowedOperationLock;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

public final class MailExpirationManager {

    private final MailboxGUIPlugin plugin;
    private BukkitTask sweepTask;
    /**
     * Lease installed by withHeldOwnerLock for the current thread; while it is set,
     * acquireMailLock wraps it instead of taking a new local or network lock.
     */
    private final ThreadLocal<OperationLock> borrowedOwnerLease = new ThreadLocal<>();

    // Runs the action with the given owner lease reused for mail locks taken on this thread.
    public <T> T withHeldOwnerLock(OperationLock lease, Supplier<T> action) {
        // Rejects a lease that is missing or released, and a local-only lease while the network
        // bridge is enabled, because a local lock cannot exclude other servers.
        if (lease == null || !lease.isAcquired() || (lease.isLocalOnly() && isNetworkMode())) {
            throw new IllegalStateException("Mailbox expiration owner lease was lost.");
        }
        // Keeps the outer lease so a nested call restores it instead of clearing it; nesting lease
        // B inside lease A leaves A active once B's action returns.
        OperationLock previous = borrowedOwnerLease.get();
        borrowedOwnerLease.set(lease);
        try {
            return action.get();
        } finally {
            if (previous == null) {
                borrowedOwnerLease.remove();
            } else {
                borrowedOwnerLease.set(previous);
            }
        }
    }

    public MailExpirationManager(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // Cancels any earlier timer first, so calling start twice never leaves two sweeps running.
        shutdown();
        // First run after 20 ticks, then every 20 ticks, which is one second at the normal 20
        // ticks per second, on the main server thread.
        this.sweepTask = plugin.getServer().getScheduler().runTaskTimer(plugin, this::sweepLoadedMailboxes, 20L, 20L);
    }

    public void shutdown() {
        if (sweepTask != null) {
            sweepTask.cancel();
            sweepTask = null;
        }
    }

    private void sweepLoadedMailboxes() {
        // Skips this tick while the mailbox manager is not yet available.
        if (plugin.getMailboxManager() == null) {
            return;
        }
        for (MailboxData data : plugin.getMailboxManager().getAllMailboxData()) {
            cleanupExpiredMail(data, "mail_expiration_sweep");
        }
    }

    public boolean cleanupExpiredMail(MailboxData data, String reason) {
        if (data == null || data.getOwnerUuid() == null) {
            return false;
        }
        boolean changed = false;
        List<ExpiredMail> expiredMail = new ArrayList<>();
        // Works on a copy, so skipped items are untouched and the mailbox changes only once,
        // through setInboxContents.
        ItemStack[] inbox = data.getInboxContents().clone();
        for (int index = 0; index < inbox.length; index++) {
            ItemStack item = inbox[index];
            if (!isExpired(item)) {
                continue;
            }
            String mailId = plugin.getMailMetadataManager().getMailId(item);
            // An expired item without a mail id cannot be locked or reported, so it is dropped
            // without firing an event.
            if (mailId == null || mailId.isBlank()) {
                inbox[index] = null;
                changed = true;
                continue;
            }
            // try-with-resources releases the lock after each item, whether that item was removed
            // or skipped.
            try (OperationLock lock = acquireMailLock(data.getOwnerUuid(), mailId)) {
                // A lock that was not acquired means another holder is working on this mail, so
                // the item is left for a later sweep.
                if (lock != null && !lock.isAcquired()) {
                    continue;
                }
                if (lock != null && lock.isLocalOnly() && isNetworkMode()) {
                    continue;
                }
                // If the COD return fails, the item stays in the inbox and is tried again on the
                // next sweep.
                if (shouldReturnExpiredCodToAdminInbox(item, mailId)) {
                    if (!plugin.getPackageManager().returnCodPackageToAdminInbox(null, mailId, item, "EXPIRED",
                            data.getLastKnownName())) {
                        continue;
                    }
                }
                inbox[index] = null;
                changed = true;
                expiredMail.add(new ExpiredMail(mailId, plugin.getMailMetadataManager().getMailType(item)));
            }
        }
        // Nothing is saved or announced when no slot was cleared.
        if (!changed) {
            return false;
        }
        // The cleared array is written back before compaction and the queued-item flush, so both
        // steps see the freed slots.
        data.setInboxContents(inbox);
        data.compactInboxContents();
        data.flushQueuedInboxItems();
        save(data, reason == null ? "mail_expiration_cleanup" : reason);
        // Events fire only after the save. The raw reason, possibly null, is passed on, and
        // fireExpired substitutes the default.
        for (ExpiredMail expired : expiredMail) {
            fireExpired(data.getOwnerUuid(), expired.mailId(), expired.mailType(), reason);
        }
        return true;
    }

    public boolean cleanupExpiredMailById(UUID ownerUuid, String mailId, String reason) {
        if (ownerUuid == null || mailId == null || mailId.isBlank()) {
            return false;
        }
        // Unlike the sweep, this path takes the lock before reading the mailbox, so the lookup and
        // the removal both happen under the claim.
        try (OperationLock lock = acquireMailLock(ownerUuid, mailId)) {
            if (lock != null && !lock.isAcquired()) {
                return false;
            }
            if (lock != null && lock.isLocalOnly() && isNetworkMode()) {
                return false;
            }
            MailboxData data = plugin.getMailboxManager().getMailboxData(ownerUuid);
            if (data == null) {
                return false;
            }
            ItemStack[] inbox = data.getInboxContents().clone();
            // Only the first slot that matches the id and is expired is removed, because the
            // method returns inside the loop.
            for (int index = 0; index < inbox.length; index++) {
                ItemStack item = inbox[index];
                if (item == null || item.getType().isAir()) {
                    continue;
                }
                if (!mailId.equals(plugin.getMailMetadataManager().getMailId(item)) || !isExpired(item)) {
                    continue;
                }
                if (shouldReturnExpiredCodToAdminInbox(item, mailId)
                        && !plugin.getPackageManager().returnCodPackageToAdminInbox(null, mailId, item, "EXPIRED",
                                data.getLastKnownName())) {
                    // Returns false and leaves the item in place when the COD return fails.
                    return false;
                }
                inbox[index] = null;
                data.setInboxContents(inbox);
                data.compactInboxContents();
                data.flushQueuedInboxItems();
                save(data, reason == null ? "mail_expiration_cleanup" : reason);
                fireExpired(ownerUuid, mailId, plugin.getMailMetadataManager().getMailType(item), reason);
                return true;
            }
        }
        // Reached when no slot holds an expired item with this id.
        return false;
    }

    private boolean isExpired(ItemStack item) {
        return item != null && !item.getType().isAir() && plugin.getMailMetadataManager().isExpired(item);
    }

    /**
     * True only for a COD package flagged for admin-inbox return whose destination is ADMIN_INBOX,
     * and only when no EXPIRED return for this mail id has already succeeded; that last check
     * keeps a retried cleanup from returning the same package twice.
     */
    private boolean shouldReturnExpiredCodToAdminInbox(ItemStack item, String mailId) {
        return item != null
                && plugin.getPackageManager() != null
                && plugin.getPackageManager().isCodPackage(item)
                && plugin.getMailMetadataManager().isCodDeclinedExpiredReturnToAdminInbox(item)
                && plugin.getMailMetadataManager().getCodReturnDestination(item) == CodReturnDestination.ADMIN_INBOX
                && plugin.getAdminInboxManager().findReturnBySource(mailId, "EXPIRED").status()
                != AdminInboxManager.Status.SUCCESS;
    }

    /**
     * Persists first, then notifies the local broadcaster, the network bridge and the visual
     * notifications; each optional service is skipped when absent.
     */
    private void save(MailboxData data, String reason) {
        plugin.getMailDataManager().saveMailboxData(data);
        if (plugin.getMailboxChangeBroadcaster() != null) {
            plugin.getMailboxChangeBroadcaster().publish(data.getOwnerUuid(), reason);
        }
        if (plugin.getNetworkBridge() != null) {
            plugin.getNetworkBridge().publishMailboxDataChanged(reason, data.getOwnerUuid());
        }
        if (plugin.getVisualNotificationManager() != null) {
            plugin.getVisualNotificationManager().reconcileMailboxData(data);
            plugin.getVisualNotificationManager().refreshOwner(data.getOwnerUuid());
        }
    }

    /**
     * Chooses in order: the borrowed lease wrapped in BorrowedOperationLock, then a local-only
     * lock when there is no network bridge, otherwise a network claim lock for this owner and mail
     * id.
     */
    private OperationLock acquireMailLock(UUID ownerUuid, String mailId) {
        OperationLock held = borrowedOwnerLease.get();
        if (held != null) {
            return new BorrowedOperationLock(held);
        }
        if (plugin.getNetworkBridge() == null) {
            return OperationLock.localOnly();
        }
        return plugin.getNetworkBridge().acquireMailClaimLock(ownerUuid, mailId);
    }

    private boolean isNetworkMode() {
        return plugin.getNetworkBridge() != null && plugin.getNetworkBridge().isEnabled();
    }

    private void fireExpired(
            UUID ownerUuid,
            String mailId,
            InternalMailType internalType,
            String reason
    ) {
        // Paper and book letters map to LETTER and money mail to MONEY; every other type, and a
        // null type, map to PACKAGE.
        MailType type = internalType == null ? MailType.PACKAGE : switch (internalType) {
            case PAPER_LETTER, BOOK_LETTER -> MailType.LETTER;
            case MONEY_MAIL -> MailType.MONEY;
            default -> MailType.PACKAGE;
        };
        plugin.getServer().getPluginManager().callEvent(new MailboxMailLifecycleEvent(
                ownerUuid,
                mailId,
                type,
                MailLifecycleStatus.EXPIRED,
                reason == null ? "mail_expiration_cleanup" : reason));
        // Provider notifications are sent only when the registered API is the built-in
        // implementation.
        if (plugin.getMailboxGUIApi() instanceof MailboxGUIApiImpl api) {
            api.notifyLifecycleProviders(new MailNotificationProvider.LifecycleNotificationContext(
                    ownerUuid,
                    mailId,
                    type,
                    MailLifecycleStatus.EXPIRED,
                    reason == null ? "mail_expiration_cleanup" : reason));
        }
    }

    /**
     * Keeps the id and type captured during the sweep, so events can fire after the item has left
     * the inbox.
     */
    private record ExpiredMail(String mailId, InternalMailType mailType) {
    }
}
