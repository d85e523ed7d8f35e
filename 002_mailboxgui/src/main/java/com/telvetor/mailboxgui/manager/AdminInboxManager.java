/*
 * Keeps a shared admin inbox of mail items in the plugin's storage provider and puts every stored
 * change under a lock. Mutating methods take network locks first: a per-mail lock where one mail
 * is targeted, plus the shared mutation lock. They then enter a local monitor, reload the latest
 * snapshot, edit a copy of its item list, validate it, save it and announce the change to
 * listeners. Reads go through a cached copy that every locked load and every save refresh.
 * Thread-local leases let a caller that already holds the locks run nested operations that borrow
 * those locks instead of acquiring them again.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.edition.OperationLock;
import com.telvetor.mailboxgui.model.AdminInboxData;
import com.telvetor.mailboxgui.model.InternalMailOrigin;
import com.telvetor.mailboxgui.model.InternalMailType;
import com.telvetor.mailboxgui.model.MailboxData;
import com.telvetor.mailboxgui.storage.BorrowedOperationLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

/**
 * Holds per-instance cache and notification state, plus per-thread leases, for every shared admin
 * inbox operation.
 */
public final class AdminInboxManager {

    /**
     * Lock type shared by every lock this class requests from the network bridge; the resource
     * names separate the shared mutation lock from per-mail locks, which are named "mail:" plus
     * the ID.
     */
    public static final String LOCK_TYPE = "admin-inbox";
    public static final String MUTATION_LOCK_RESOURCE = "mutation";
    public static final String MAINTENANCE_LOCK_RESOURCE = "maintenance";

    /**
     * Runs the action while holding both the per-mail lock for mailId and the shared mutation
     * lock, returning lockBusyResult without running it if either lock is unusable. Locks are
     * taken mail first and mutation second, the same order the single-mail operations below use,
     * and the try-with-resources blocks close them in reverse.
     */
    public <T> T withMailMutationLock(String mailId, Supplier<T> action, T lockBusyResult) {
        try (OperationLock mailLock = acquireMailLock(mailId)) {
            if (isLockUnavailable(mailLock)) {
                return lockBusyResult;
            }
            try (OperationLock mutationLock = acquireMutationLock()) {
                if (isLockUnavailable(mutationLock)) {
                    return lockBusyResult;
                }
                // Saving the previous mail lease and restoring it in finally lets calls nest: an
                // inner call for another mail ID replaces the thread-local entry only while that
                // inner call runs.
                HeldMailLease previousMailLease = borrowedMailLease.get();
                // While this entry is set, acquireMailLock for the same mail ID on this thread
                // returns a BorrowedOperationLock over mailLock instead of asking the bridge
                // again, so a nested removeByMailId is not refused because of a lock this thread
                // already holds.
                borrowedMailLease.set(new HeldMailLease(mailId, mailLock));
                try {
                    return withHeldMutationLock(mutationLock, action);
                } finally {
                    if (previousMailLease == null) {
                        borrowedMailLease.remove();
                    } else {
                        borrowedMailLease.set(previousMailLease);
                    }
                }
            }
        }
    }

    /**
     * Pairs a held per-mail lease with its mail ID, so acquireMailLock borrows it only for that
     * exact ID.
     */
    private record HeldMailLease(String mailId, OperationLock lease) {
    }

    /**
     * Makes lease available to acquireMutationLock on this thread while the action runs, so nested
     * mutating calls wrap it in a BorrowedOperationLock. The method throws instead of running the
     * action when the lease is already unusable, because the action would otherwise run without
     * the shared lock.
     */
    public <T> T withHeldMutationLock(OperationLock lease, Supplier<T> action) {
        if (isLockUnavailable(lease)) {
            throw new IllegalStateException("Shared Admin Inbox lease was lost.");
        }
        // Same save-and-restore as the mail lease, so each nesting level sees its own lease and
        // the outermost call leaves the thread-local empty.
        OperationLock previousLease = borrowedLease.get();
        borrowedLease.set(lease);
        try {
            return action.get();
        } finally {
            if (previousLease == null) {
                borrowedLease.remove();
            } else {
                borrowedLease.set(previousLease);
            }
        }
    }

    private final MailboxGUIPlugin plugin;
    /**
     * Monitor that serializes loads, saves, the cache fields and pendingSessionMail among this
     * server's threads; every mutating method takes its network locks before entering it.
     */
    private final Object localMutationLock = new Object();
    /**
     * Mail items held in memory until addMail or flushPendingSessionMail writes them into a save
     * through appendPendingSessionMail; they are cleared only after such a write or by clearAll.
     */
    private final List<ItemStack> pendingSessionMail = new ArrayList<>();

    /**
     * Copy of the last loaded or saved data, served by loadLatest while cacheStale is false;
     * invalidateCache resets both fields.
     */
    private AdminInboxData cachedData;
    private boolean cacheStale = true;
    /**
     * Notification count that builds up while a delayed task is scheduled; the task reads the
     * count and resets it.
     */
    private int pendingNotificationCount;
    private BukkitTask pendingNotificationTask;
    /**
     * The lock most recently returned by acquireMutationLock on this thread; saveUnlocked and
     * processReward check it so that nothing is written or rewarded without a usable mutation
     * lease.
     */
    private final ThreadLocal<OperationLock> currentMutationLease = new ThreadLocal<>();
    /**
     * Storage revision read from the last loaded snapshot and written into the next saved one.
     */
    private long storageRevision;
    /**
     * Mutation lease this thread already holds, set only by withHeldMutationLock.
     */
    private final ThreadLocal<OperationLock> borrowedLease = new ThreadLocal<>();
    /**
     * Per-mail lease this thread already holds, set only by withMailMutationLock.
     */
    private final ThreadLocal<HeldMailLease> borrowedMailLease = new ThreadLocal<>();

    public AdminInboxManager(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns a new AdminInboxData built from the cache when the cache is current. Otherwise it
     * loads from storage without taking any network lock, validates the data and refreshes the
     * cache. A validation failure throws IllegalStateException, which findByMailId and
     * findReturnBySource turn into a provider error.
     */
    public AdminInboxData loadLatest() {
        synchronized (localMutationLock) {
            // Both checks are needed: the cache is served only when it is marked fresh and is also
            // present.
            if (!cacheStale && cachedData != null) {
                return cloneData(cachedData);
            }
            // 7 matches the highest data version that validate accepts.
            AdminInboxData loaded = AdminInboxData.fromYaml(plugin.getStorageProvider().loadAdminInboxData(), 7);
            ValidationResult validation = validate(loaded);
            if (!validation.successful()) {
                throw new IllegalStateException("Shared Admin Inbox validation failed: " + validation.message());
            }
            // The cache and the caller each receive their own AdminInboxData object.
            cachedData = cloneData(loaded);
            cacheStale = false;
            return cloneData(loaded);
        }
    }

    /**
     * Adds one mail item under the shared mutation lock only, since the ID is new and needs no
     * per-mail lock. The item is cloned and given default metadata, and any pending session mail
     * is written in the same save, ahead of the new item.
     */
    public OperationResult addMail(ItemStack item) {
        ItemStack prepared = prepareAndValidateMail(item, true);
        if (prepared == null) {
            return OperationResult.invalidMail("Mail item is null, AIR, or failed metadata validation.");
        }
        // The ID exists at this point, because prepareAndValidateMail was asked to assign a
        // missing ID and returns null if the item still lacks a valid one.
        String mailId = plugin.getMailMetadataManager().getMailId(prepared);
        OperationLock networkLock = acquireMutationLock();
        // A lock object can come back without being usable, for example a local-only lock while
        // network mode is on, so it is still released before reporting busy.
        if (isLockUnavailable(networkLock)) {
            releaseQuietly(networkLock);
            return OperationResult.busy();
        }
        synchronized (localMutationLock) {
            try {
                AdminInboxData latest = loadUnlocked();
                // The add is rejected if the ID is already stored or is waiting in
                // pendingSessionMail, because appending both would make validate fail with a
                // duplicate ID.
                if (containsMailId(latest, mailId) || containsMailId(pendingSessionMail, mailId)) {
                    plugin.getLogger().warning("[AdminInbox] Shared Admin Inbox already contains mail ID " + mailId + "; duplicate add skipped.");
                    return OperationResult.alreadyExists(mailId);
                }
                List<ItemStack> items = new ArrayList<>(latest.getMailItems());
                // Pending items whose IDs are already in items are skipped; the returned count is
                // the number actually appended.
                int flushedPendingCount = appendPendingSessionMail(items);
                items.add(prepared.clone());
                AdminInboxData updated = latest.withItems(items);
                ValidationResult validation = validate(updated);
                if (!validation.successful()) {
                    return OperationResult.validationFailed(validation.message());
                }
                saveUnlocked(updated);
                // Example: two pending items flushed plus the new one gives a notification count
                // of 3 and the PENDING_SESSION_MAIL_FLUSHED reason; with nothing pending the count
                // is 1 and the reason is MAIL_ADDED.
                final int notificationCount = flushedPendingCount + 1;
                // Clearing the pending list, publishing and notifying are handed to the storage
                // provider's afterCommit hook instead of running inline here.
                plugin.getStorageProvider().afterCommit(() -> {
                    if (flushedPendingCount > 0) {
                        pendingSessionMail.clear();
                    }
                    publishInvalidation(flushedPendingCount > 0
                            ? AdminInboxChangeReason.PENDING_SESSION_MAIL_FLUSHED
                            : AdminInboxChangeReason.MAIL_ADDED,
                            updated, mailId, notificationCount);
                    queueOnlineAdminNotification(notificationCount);
                });
                // affectedCount is 1 for the new item even when pending items were saved with it.
                return OperationResult.success(mailId, prepared.clone(), 1);
            } catch (RuntimeException exception) {
                plugin.getLogger().severe("[AdminInbox] Failed to add Shared Admin Inbox mail.");
                plugin.getLogger().severe("Reason: " + exception.getMessage());
                return OperationResult.providerError(exception.getMessage());
            } finally {
                networkLock.release();
            }
        }
    }

    /**
     * Reads through loadLatest, so the result can come from the cache and no lock is taken.
     * Callers that need the stored state drop the cache first, as deleteRestrictedMailById does.
     */
    public OperationResult findByMailId(String mailId) {
        if (!isValidMailId(mailId)) {
            return OperationResult.invalidMail("Mail ID is invalid.");
        }
        try {
            AdminInboxData data = loadLatest();
            for (ItemStack item : data.getMailItems()) {
                if (mailId.equals(plugin.getMailMetadataManager().getMailId(item))) {
                    // affectedCount 0 marks a read that changed nothing.
                    return OperationResult.success(mailId, item.clone(), 0);
                }
            }
            return OperationResult.notFound(mailId);
        } catch (RuntimeException exception) {
            return OperationResult.providerError(exception.getMessage());
        }
    }

    /**
     * Removes one mail by ID. The per-mail lock comes first and the mutation lock second, the same
     * order withMailMutationLock uses, so a call made inside it borrows both locks instead of
     * acquiring them.
     */
    public OperationResult removeByMailId(String mailId) {
        if (!isValidMailId(mailId)) {
            return OperationResult.invalidMail("Mail ID is invalid.");
        }
        OperationLock mailLock = acquireMailLock(mailId);
        if (isLockUnavailable(mailLock)) {
            releaseQuietly(mailLock);
            return OperationResult.busy();
        }
        OperationLock mutationLock = acquireMutationLock();
        if (isLockUnavailable(mutationLock)) {
            // When the mutation lock fails, the mail lock already taken has to be let go as well,
            // hence both releases.
            releaseQuietly(mutationLock);
            releaseQuietly(mailLock);
            return OperationResult.busy();
        }
        synchronized (localMutationLock) {
            try {
                AdminInboxData latest = loadUnlocked();
                List<ItemStack> items = new ArrayList<>(latest.getMailItems());
                ItemStack removed = null;
                for (int index = 0; index < items.size(); index++) {
                    ItemStack item = items.get(index);
                    if (mailId.equals(plugin.getMailMetadataManager().getMailId(item))) {
                        // Only the first match is removed; validate rejects duplicate IDs, so a
                        // loaded list holds at most one.
                        removed = items.remove(index);
                        break;
                    }
                }
                if (removed == null) {
                    return OperationResult.notFound(mailId);
                }
                AdminInboxData updated = latest.withItems(items);
                ValidationResult validation = validate(updated);
                if (!validation.successful()) {
                    return OperationResult.validationFailed(validation.message());
                }
                saveUnlocked(updated);
                publishInvalidation(AdminInboxChangeReason.MAIL_REMOVED, updated, mailId);
                // null is passed because no acting player is known here.
                refreshOpenInboxViewsExcept(null);
                return OperationResult.success(mailId, removed.clone(), 1);
            } catch (RuntimeException exception) {
                plugin.getLogger().severe("[AdminInbox] Failed to remove Shared Admin Inbox mail ID " + mailId + ".");
                plugin.getLogger().severe("Reason: " + exception.getMessage());
                return OperationResult.providerError(exception.getMessage());
            } finally {
                mutationLock.release();
                mailLock.release();
            }
        }
    }

    /**
     * Deletes one mail only if the actor has inbox-use or clear-all permission and the network
     * access manager allows deleting that item. The lookup and the removal run inside
     * withMailMutationLock, so the mail is locked between findByMailId and removeByMailId, and
     * removeByMailId borrows both held locks.
     */
    public OperationResult deleteRestrictedMailById(Player actor, String mailId) {
        if (actor == null || !canUseSharedAdminInbox(actor, "mailboxgui.admin.admininbox.clearall")) {
            return OperationResult.validationFailed("Inbox deletion permission is required.");
        }
        return withMailMutationLock(mailId, () -> {
            // Dropping the cache makes findByMailId read storage under the held locks instead of
            // returning a copy loaded earlier.
            invalidateCache();
            OperationResult latest = findByMailId(mailId);
            if (latest.status() != Status.SUCCESS) {
                return latest;
            }
            if (!plugin.getMailNetworkAccessManager().canDeleteRestrictedMail(latest.item())) {
                return OperationResult.validationFailed("Mail is not restricted on this backend.");
            }
            return removeByMailId(mailId);
        }, OperationResult.busy());
    }

    /**
     * Replaces a stored mail item in place, keeping its position in the list. The replacement must
     * already carry the same mail ID, since prepareAndValidateMail is called here without
     * assigning one.
     */
    public OperationResult replaceMailById(String mailId, ItemStack replacement) {
        if (!isValidMailId(mailId)) {
            return OperationResult.invalidMail("Mail ID is invalid.");
        }
        ItemStack prepared = prepareAndValidateMail(replacement, false);
        if (prepared == null) {
            return OperationResult.invalidMail("Replacement mail item is invalid.");
        }
        String replacementMailId = plugin.getMailMetadataManager().getMailId(prepared);
        if (!mailId.equals(replacementMailId)) {
            return OperationResult.invalidMail("Replacement mail ID does not match the stored mail ID.");
        }
        OperationLock mailLock = acquireMailLock(mailId);
        if (isLockUnavailable(mailLock)) {
            releaseQuietly(mailLock);
            return OperationResult.busy();
        }
        OperationLock mutationLock = acquireMutationLock();
        if (isLockUnavailable(mutationLock)) {
            releaseQuietly(mutationLock);
            releaseQuietly(mailLock);
            return OperationResult.busy();
        }
        synchronized (localMutationLock) {
            try {
                AdminInboxData latest = loadUnlocked();
                List<ItemStack> items = new ArrayList<>(latest.getMailItems());
                int index = findMailIndex(items, mailId);
                if (index < 0) {
                    return OperationResult.notFound(mailId);
                }
                // Setting by index keeps the order; validate still checks the new item and ID
                // uniqueness before the save.
                items.set(index, prepared.clone());
                AdminInboxData updated = latest.withItems(items);
                ValidationResult validation = validate(updated);
                if (!validation.successful()) {
                    return OperationResult.validationFailed(validation.message());
                }
                saveUnlocked(updated);
                publishInvalidation(AdminInboxChangeReason.MAIL_UPDATED, updated, mailId);
                refreshOpenInboxViewsExcept(null);
                return OperationResult.success(mailId, prepared.clone(), 1);
            } catch (RuntimeException exception) {
                plugin.getLogger().severe("[AdminInbox] Failed to replace Shared Admin Inbox mail ID " + mailId + ".");
                plugin.getLogger().severe("Reason: " + exception.getMessage());
                return OperationResult.providerError(exception.getMessage());
            } finally {
                mutationLock.release();
                mailLock.release();
            }
        }
    }

    /**
     * Claims one mail for a player under the per-mail and mutation locks. Checks run in this
     * order: player, feature switch, permission, ID format, then locks. Each failure returns
     * before storage is touched, with providerDataChanged false.
     */
    public ClaimResult claimMail(Player player, String mailId) {
        if (player == null) {
            return ClaimResult.failure(ClaimStatus.VALIDATION_FAILED, mailId, null, false);
        }
        if (!plugin.isAdminInboxEnabled()) {
            return ClaimResult.failure(ClaimStatus.FEATURE_DISABLED, mailId, null, false);
        }
        if (!canUseSharedAdminInbox(player, "mailboxgui.admin.admininbox.claim")) {
            return ClaimResult.failure(ClaimStatus.PERMISSION_DENIED, mailId, null, false);
        }
        if (!isValidMailId(mailId)) {
            return ClaimResult.failure(ClaimStatus.VALIDATION_FAILED, mailId, null, false);
        }
        OperationLock mailLock = acquireMailLock(mailId);
        if (isLockUnavailable(mailLock)) {
            releaseQuietly(mailLock);
            return ClaimResult.failure(ClaimStatus.BUSY, mailId, null, false);
        }
        OperationLock mutationLock = acquireMutationLock();
        if (isLockUnavailable(mutationLock)) {
            releaseQuietly(mutationLock);
            releaseQuietly(mailLock);
            return ClaimResult.failure(ClaimStatus.BUSY, mailId, null, false);
        }
        synchronized (localMutationLock) {
            try {
                AdminInboxData latest = loadUnlocked();
                List<ItemStack> items = new ArrayList<>(latest.getMailItems());
                int index = findMailIndex(items, mailId);
                if (index < 0) {
                    return ClaimResult.failure(ClaimStatus.NOT_FOUND, mailId, null, false);
                }
                ItemStack stored = items.get(index);
                // A missing type falls back to LEGACY_UNKNOWN, which processReward has no case
                // for, so such mail ends as UNSUPPORTED_TYPE and the original list is written
                // back.
                InternalMailType mailType = plugin.getMailMetadataManager().getMailType(stored);
                if (mailType == null) {
                    mailType = InternalMailType.LEGACY_UNKNOWN;
                }
                // Expired mail is removed and saved without running validate and without any
                // reward; the result is EXPIRED with providerDataChanged true.
                if (plugin.getMailMetadataManager().isExpired(stored)) {
                    items.remove(index);
                    AdminInboxData updated = latest.withItems(items);
                    saveUnlocked(updated);
                    publishInvalidation(AdminInboxChangeReason.EXPIRED_MAIL_REMOVED, updated, mailId);
                    refreshOpenInboxViewsExcept(player.getUniqueId());
                    return new ClaimResult(ClaimStatus.EXPIRED, mailId, mailType, true, 0D, 0, false);
                }
                // The item is removed from storage before the reward is handed to the player. Any
                // non-success reward result writes the original list back and returns here.
                items.remove(index);
                AdminInboxData updated = latest.withItems(items);
                ValidationResult validation = validate(updated);
                if (!validation.successful()) {
                    return ClaimResult.failure(ClaimStatus.VALIDATION_FAILED, mailId, mailType, false);
                }
                saveUnlocked(updated);
                // The reward code is given a clone of the stored item.
                ClaimResult rewardResult = processReward(player, stored.clone(), mailId, mailType);
                if (rewardResult.status() != ClaimStatus.SUCCESS) {
                    saveUnlocked(latest);
                    return rewardResult;
                }
                // Invalidation and the view refresh happen only after the reward succeeded, so a
                // claim that was written back publishes nothing.
                publishInvalidation(AdminInboxChangeReason.MAIL_CLAIMED, updated, mailId);
                refreshOpenInboxViewsExcept(player.getUniqueId());
                // Carries the reward's amounts together with providerDataChanged true, since the
                // removal was saved.
                return new ClaimResult(ClaimStatus.SUCCESS, mailId, mailType, true,
                        rewardResult.amountDeposited(), rewardResult.itemStacksDelivered(), rewardResult.overflowDropped());
            } catch (RuntimeException exception) {
                plugin.getLogger().severe("[AdminInbox] Failed to claim Shared Admin Inbox mail ID " + mailId + ".");
                plugin.getLogger().severe("Reason: " + exception.getMessage());
                // Runtime failures map to PROVIDER_ERROR with no mail type attached.
                return ClaimResult.failure(ClaimStatus.PROVIDER_ERROR, mailId, null, false);
            } finally {
                mutationLock.release();
                mailLock.release();
            }
        }
    }

    /**
     * Removes a mail only when it is present and expired, and returns true only when it was
     * removed and saved. There is no catch here, so a storage or validation failure reaches the
     * caller after the finally has released both locks.
     */
    public boolean removeExpiredMailById(String mailId) {
        if (!isValidMailId(mailId)) {
            return false;
        }
        OperationLock mailLock = acquireMailLock(mailId);
        if (isLockUnavailable(mailLock)) {
            releaseQuietly(mailLock);
            return false;
        }
        OperationLock mutationLock = acquireMutationLock();
        if (isLockUnavailable(mutationLock)) {
            releaseQuietly(mutationLock);
            releaseQuietly(mailLock);
            return false;
        }
        synchronized (localMutationLock) {
            try {
                AdminInboxData latest = loadUnlocked();
                List<ItemStack> items = new ArrayList<>(latest.getMailItems());
                int index = findMailIndex(items, mailId);
                if (index < 0 || !plugin.getMailMetadataManager().isExpired(items.get(index))) {
                    return false;
                }
                items.remove(index);
                AdminInboxData updated = latest.withItems(items);
                saveUnlocked(updated);
                publishInvalidation(AdminInboxChangeReason.EXPIRED_MAIL_REMOVED, updated, mailId);
                refreshOpenInboxViewsExcept(null);
                return true;
            } finally {
                mutationLock.release();
                mailLock.release();
            }
        }
    }

    private ClaimResult processReward(Player player, ItemStack stored, String mailId, InternalMailType mailType) {
        // Returns BUSY if the mutation lease recorded on this thread is no longer usable, then
        // picks the reward path by mail type: a money deposit, package items, or package items
        // with experience for returned COD packages. Every other type, LEGACY_UNKNOWN included,
        // falls to UNSUPPORTED_TYPE.
        if (isLockUnavailable(currentMutationLease.get())) {
            return ClaimResult.failure(ClaimStatus.BUSY, mailId, mailType, false);
        }
        return switch (mailType) {
            case MONEY_MAIL -> claimMoneyMail(player, stored, mailId, mailType);
            case COD_ITEM_CURRENCY_PAYMENT -> claimPackageItems(player, stored, mailId, mailType, false);
            case RETURNED_COD_PACKAGE -> claimPackageItems(player, stored, mailId, mailType, true);
            default -> ClaimResult.failure(ClaimStatus.UNSUPPORTED_TYPE, mailId, mailType, false);
        };
    }

    /**
     * Deposits a money mail's payload through the money mail manager, failing with
     * ECONOMY_UNAVAILABLE before any attempt when no economy hook exists or it is unavailable. The
     * result reports amountDeposited 0 because claimMoneyItemPayload only returns success or
     * failure.
     */
    private ClaimResult claimMoneyMail(Player player, ItemStack stored, String mailId, InternalMailType mailType) {
        if (plugin.getEconomyHookManager() == null || !plugin.getEconomyHookManager().isAvailable()) {
            return ClaimResult.failure(ClaimStatus.ECONOMY_UNAVAILABLE, mailId, mailType, false);
        }
        if (!plugin.getMoneyMailManager().claimMoneyItemPayload(player, stored)) {
            return ClaimResult.failure(ClaimStatus.ECONOMY_DEPOSIT_FAILED, mailId, mailType, false);
        }
        return new ClaimResult(ClaimStatus.SUCCESS, mailId, mailType, false, 0D, 0, false);
    }

    /**
     * Delivers a package's contents after checking that the item is a package, is claimable and is
     * usable on this backend. A null or empty content list counts as an inventory failure, so
     * claimMail writes an empty package back.
     */
    private ClaimResult claimPackageItems(Player player, ItemStack stored, String mailId, InternalMailType mailType, boolean grantExperience) {
        if (plugin.getPackageManager() == null || !plugin.getPackageManager().isPackageItem(stored)) {
            return ClaimResult.failure(ClaimStatus.INVENTORY_PROCESSING_FAILED, mailId, mailType, false);
        }
        if (!plugin.getPackageManager().checkPackageCompatibility(stored).claimable()
                || !plugin.getMailNetworkAccessManager().canUseOnCurrentBackend(stored)) {
            return ClaimResult.failure(ClaimStatus.UNSUPPORTED_TYPE, mailId, mailType, false);
        }
        List<ItemStack> contents = plugin.getPackageManager().getPackageContents(stored);
        if (contents == null || contents.isEmpty()) {
            return ClaimResult.failure(ClaimStatus.INVENTORY_PROCESSING_FAILED, mailId, mailType, false);
        }
        DeliverySummary summary = deliverContents(player, contents, grantExperience);
        if (!summary.successful()) {
            return ClaimResult.failure(ClaimStatus.INVENTORY_PROCESSING_FAILED, mailId, mailType, false);
        }
        if (plugin.getSoundManager() != null) {
            plugin.getSoundManager().play(player, "package-claim");
        }
        return new ClaimResult(ClaimStatus.SUCCESS, mailId, mailType, false, 0D,
                summary.itemStacksDelivered(), summary.overflowDropped());
    }

    /**
     * Gives each non-empty stack to the player and drops whatever does not fit at the player's
     * location. Experience items become experience only when grantExperience is true; otherwise
     * they go in as ordinary items. The summary always reports success. Example: three stacks
     * where the last one fits only partly gives delivered 3 and overflowDropped true.
     */
    private DeliverySummary deliverContents(Player player, List<ItemStack> contents, boolean grantExperience) {
        int delivered = 0;
        boolean overflowDropped = false;
        for (ItemStack item : contents) {
            if (item == null || item.getType().isAir()) {
                continue;
            }
            if (grantExperience && plugin.getPackageManager().isPackageExperienceItem(item)) {
                int amount = plugin.getPackageManager().getPackageExperienceAmount(item);
                if (amount > 0) {
                    player.giveExp(amount);
                }
                continue;
            }
            ItemStack clone = item.clone();
            HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(clone);
            if (!leftover.isEmpty()) {
                overflowDropped = true;
                leftover.values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
            }
            // A stack is counted even when part or all of it was dropped; experience items granted
            // as experience are not counted.
            delivered++;
        }
        // Sends the changed inventory to the client.
        player.updateInventory();
        return new DeliverySummary(true, delivered, overflowDropped);
    }

    /**
     * Removes every item of the given type, which this method limits to RETURNED_COD_PACKAGE,
     * under the shared mutation lock only. With no matches it returns success with count 0 and
     * does not save or publish.
     */
    public OperationResult removeAllByType(InternalMailType mailType) {
        if (mailType != InternalMailType.RETURNED_COD_PACKAGE) {
            return OperationResult.invalidMail("Shared Admin Inbox type clearing is only enabled for RETURNED_COD_PACKAGE.");
        }
        OperationLock networkLock = acquireMutationLock();
        if (isLockUnavailable(networkLock)) {
            releaseQuietly(networkLock);
            return OperationResult.busy();
        }
        synchronized (localMutationLock) {
            try {
                AdminInboxData latest = loadUnlocked();
                List<ItemStack> kept = new ArrayList<>();
                List<String> removedIds = new ArrayList<>();
                for (ItemStack item : latest.getMailItems()) {
                    InternalMailType storedType = plugin.getMailMetadataManager().getMailType(item);
                    if (storedType == mailType) {
                        removedIds.add(plugin.getMailMetadataManager().getMailId(item));
                    } else {
                        kept.add(item.clone());
                    }
                }
                if (removedIds.isEmpty()) {
                    // An empty mail ID and a null item mark a bulk result.
                    return OperationResult.success("", null, 0, removedIds);
                }
                AdminInboxData updated = latest.withItems(kept);
                ValidationResult validation = validate(updated);
                if (!validation.successful()) {
                    return OperationResult.validationFailed(validation.message());
                }
                saveUnlocked(updated);
                publishInvalidation(AdminInboxChangeReason.TYPE_CLEARED, updated, "");
                refreshOpenInboxViewsExcept(null);
                return OperationResult.success("", null, removedIds.size(), removedIds);
            } catch (RuntimeException exception) {
                plugin.getLogger().severe("[AdminInbox] Failed to clear Shared Admin Inbox mail by type.");
                plugin.getLogger().severe("Reason: " + exception.getMessage());
                return OperationResult.providerError(exception.getMessage());
            } finally {
                networkLock.release();
            }
        }
    }

    /**
     * Finds the first stored return whose source COD mail ID matches and whose payment component
     * or return reason equals componentOrReason, ignoring case. It reads through the cache like
     * findByMailId; null or blank input returns NOT_FOUND instead of INVALID_MAIL.
     */
    public OperationResult findReturnBySource(String sourceCodMailId, String componentOrReason) {
        if (sourceCodMailId == null || sourceCodMailId.isBlank() || componentOrReason == null || componentOrReason.isBlank()) {
            return OperationResult.notFound(sourceCodMailId);
        }
        try {
            AdminInboxData data = loadLatest();
            for (ItemStack item : data.getMailItems()) {
                if (!sourceCodMailId.equals(plugin.getMailMetadataManager().getSourceCodMailId(item))) {
                    continue;
                }
                String component = plugin.getMailMetadataManager().getCodPaymentComponent(item);
                String reason = plugin.getMailMetadataManager().getCodReturnReason(item);
                if (componentOrReason.equalsIgnoreCase(component) || componentOrReason.equalsIgnoreCase(reason)) {
                    return OperationResult.success(plugin.getMailMetadataManager().getMailId(item), item.clone(), 0);
                }
            }
            return OperationResult.notFound(sourceCodMailId);
        } catch (RuntimeException exception) {
            return OperationResult.providerError(exception.getMessage());
        }
    }

    /**
     * Bulk removal of returned COD packages, guarded by a permission check and the maintenance
     * lock, which is the same lock acquireMutationLock takes. An item of that type with a null
     * mail ID is dropped from the list but not listed in removedIds.
     */
    public CleanupResult clearReturnedCodPackages(Player player) {
        if (!plugin.isAdminInboxEnabled()) {
            return CleanupResult.failure(CleanupStatus.FEATURE_DISABLED, 0, false);
        }
        if (player == null || !canUseSharedAdminInbox(player, "mailboxgui.admin.admininbox.clearcodreturns")) {
            return CleanupResult.failure(CleanupStatus.PERMISSION_DENIED, 0, false);
        }
        OperationLock networkLock = acquireMaintenanceLock();
        if (isLockUnavailable(networkLock)) {
            releaseQuietly(networkLock);
            return CleanupResult.failure(CleanupStatus.BUSY, 0, false);
        }
        synchronized (localMutationLock) {
            try {
                AdminInboxData latest = loadUnlocked();
                List<ItemStack> kept = new ArrayList<>();
                List<String> removedIds = new ArrayList<>();
                for (ItemStack item : latest.getMailItems()) {
                    InternalMailType type = plugin.getMailMetadataManager().getMailType(item);
                    if (type == InternalMailType.RETURNED_COD_PACKAGE) {
                        String mailId = plugin.getMailMetadataManager().getMailId(item);
                        if (mailId != null) {
                            removedIds.add(mailId);
                        }
                    } else {
                        kept.add(item.clone());
                    }
                }
                if (removedIds.isEmpty()) {
                    // Nothing is saved in this case.
                    return new CleanupResult(CleanupStatus.NOTHING_TO_REMOVE, 0, List.of(), false, "Nothing to remove.");
                }
                AdminInboxData updated = latest.withItems(kept);
                ValidationResult validation = validate(updated);
                if (!validation.successful()) {
                    return CleanupResult.failure(CleanupStatus.VALIDATION_FAILED, 0, false);
                }
                saveUnlocked(updated);
                publishInvalidation(AdminInboxChangeReason.RETURNED_PACKAGES_CLEARED, updated, "");
                refreshOpenInboxViewsExcept(player.getUniqueId());
                return new CleanupResult(CleanupStatus.SUCCESS, removedIds.size(), removedIds, true, "Success.");
            } catch (RuntimeException exception) {
                plugin.getLogger().severe("[AdminInbox] Failed to clear returned COD packages.");
                plugin.getLogger().severe("Reason: " + exception.getMessage());
                return CleanupResult.failure(CleanupStatus.PROVIDER_ERROR, 0, false);
            } finally {
                networkLock.release();
            }
        }
    }

    /**
     * Empties the stored inbox and the pending session mail under the shared mutation lock, with
     * no permission check or validation in this method. affectedCount is the item count before
     * clearing.
     */
    public OperationResult clearAll() {
        OperationLock networkLock = acquireMutationLock();
        if (isLockUnavailable(networkLock)) {
            releaseQuietly(networkLock);
            return OperationResult.busy();
        }
        synchronized (localMutationLock) {
            try {
                AdminInboxData latest = loadUnlocked();
                AdminInboxData updated = latest.withItems(List.of());
                // Pending session mail is discarded as well, so a later add or flush does not
                // append it.
                pendingSessionMail.clear();
                saveUnlocked(updated);
                publishInvalidation(AdminInboxChangeReason.INBOX_CLEARED, updated, "");
                refreshOpenInboxViewsExcept(null);
                return OperationResult.success("", null, latest.size());
            } catch (RuntimeException exception) {
                return OperationResult.providerError(exception.getMessage());
            } finally {
                networkLock.release();
            }
        }
    }

    /**
     * Each money mail is claimed one by one. Mail whose claim fails stays in the inbox, and only
     * the successfully claimed mails are removed. The money mail is taken out of storage before
     * the first deposit, so a failed validation or save pays nothing; mail whose deposit fails is
     * written back afterwards.
     */
    public CleanupResult collectAllMoneyPayouts(Player player) {
        if (!plugin.isAdminInboxEnabled()) {
            return CleanupResult.failure(CleanupStatus.FEATURE_DISABLED, 0, false);
        }
        if (player == null || !canUseSharedAdminInbox(player, "mailboxgui.admin.admininbox.collectmoney")) {
            return CleanupResult.failure(CleanupStatus.PERMISSION_DENIED, 0, false);
        }
        // Checked before any lock is taken.
        if (plugin.getEconomyHookManager() == null || !plugin.getEconomyHookManager().isAvailable()) {
            return CleanupResult.failure(CleanupStatus.ECONOMY_UNAVAILABLE, 0, false);
        }
        OperationLock networkLock = acquireMaintenanceLock();
        if (isLockUnavailable(networkLock)) {
            releaseQuietly(networkLock);
            return CleanupResult.failure(CleanupStatus.BUSY, 0, false);
        }
        synchronized (localMutationLock) {
            try {
                AdminInboxData latest = loadUnlocked();
                // Keeps the items of other types, in their original order.
                AdminInboxData withoutMoney = latest.withItems(latest.getMailItems().stream()
                        .filter(item -> plugin.getMailMetadataManager().getMailType(item) != InternalMailType.MONEY_MAIL).toList());
                // Equal sizes mean no money mail was found.
                if (withoutMoney.size() == latest.size()) {
                    return new CleanupResult(CleanupStatus.NOTHING_TO_REMOVE, 0, List.of(), false, "No money payouts to collect.");
                }
                if (!validate(withoutMoney).successful()) {
                    return CleanupResult.failure(CleanupStatus.VALIDATION_FAILED, 0, false);
                }
                // Example: 5 items with 3 money mails first saves the 2 others. If one deposit
                // then fails, kept ends with 3 items (the 2 others plus the failed mail), which is
                // more than 2, so the list is saved again and 2 IDs are reported.
                saveUnlocked(withoutMoney);
                List<ItemStack> kept = new ArrayList<>();
                List<String> removedIds = new ArrayList<>();
                for (ItemStack item : latest.getMailItems()) {
                    if (plugin.getMailMetadataManager().getMailType(item) != InternalMailType.MONEY_MAIL) {
                        kept.add(item.clone());
                        continue;
                    }
                    if (!plugin.getMoneyMailManager().claimMoneyItemPayload(player, item, false)) {
                        kept.add(item.clone());
                        continue;
                    }
                    String mailId = plugin.getMailMetadataManager().getMailId(item);
                    if (mailId != null) {
                        removedIds.add(mailId);
                    }
                }
                AdminInboxData updated = latest.withItems(kept);
                // A second save happens only when at least one money mail's deposit failed.
                if (kept.size() > withoutMoney.size()) {
                    saveUnlocked(updated);
                }
                // When every deposit failed, the inbox is back to its original contents and no
                // change is published.
                if (removedIds.isEmpty()) {
                    return new CleanupResult(CleanupStatus.NOTHING_TO_REMOVE, 0, List.of(), false, "No money payouts to collect.");
                }
                publishInvalidation(AdminInboxChangeReason.MONEY_PAYOUTS_COLLECTED, updated, "");
                refreshOpenInboxViewsExcept(player.getUniqueId());
                return new CleanupResult(CleanupStatus.SUCCESS, removedIds.size(), removedIds, true, "Success.");
            } catch (RuntimeException exception) {
                plugin.getLogger().severe("[AdminInbox] Failed to collect Shared Admin Inbox money payouts.");
                plugin.getLogger().severe("Reason: " + exception.getMessage());
                return CleanupResult.failure(CleanupStatus.PROVIDER_ERROR, 0, false);
            } finally {
                networkLock.release();
            }
        }
    }

    /**
     * Size from loadLatest, so it can come from the cache and throws when validation fails.
     */
    public int count() {
        return loadLatest().size();
    }

    /**
     * Writes pending session mail to storage under the shared mutation lock and returns how many
     * items were appended. It returns 0 when the lock is busy, nothing is pending, every pending
     * ID is already stored, or anything fails. Pending mail is kept after a failure, so a later
     * flush or addMail can write it.
     */
    public int flushPendingSessionMail() {
        OperationLock networkLock = acquireMutationLock();
        if (isLockUnavailable(networkLock)) {
            releaseQuietly(networkLock);
            plugin.getLogger().warning("[AdminInbox] Could not flush pending Shared Admin Inbox mail because the mutation lock is unavailable.");
            return 0;
        }
        synchronized (localMutationLock) {
            try {
                if (pendingSessionMail.isEmpty()) {
                    return 0;
                }
                AdminInboxData latest = loadUnlocked();
                List<ItemStack> items = new ArrayList<>(latest.getMailItems());
                int added = appendPendingSessionMail(items);
                String lastMailId = "";
                if (added <= 0) {
                    return 0;
                }
                // Appended items sit at the end of the list, so the last one supplies the mail ID
                // sent with the invalidation.
                ItemStack lastItem = items.get(items.size() - 1);
                lastMailId = plugin.getMailMetadataManager().getMailId(lastItem);
                AdminInboxData updated = latest.withItems(items);
                ValidationResult validation = validate(updated);
                if (!validation.successful()) {
                    // Thrown so the catch below logs it and returns 0 with pendingSessionMail
                    // untouched.
                    throw new IllegalStateException(validation.message());
                }
                saveUnlocked(updated);
                // Cleared only after the save succeeded.
                pendingSessionMail.clear();
                publishInvalidation(AdminInboxChangeReason.PENDING_SESSION_MAIL_FLUSHED, updated, lastMailId, added);
                queueOnlineAdminNotification(added);
                if (plugin.getAdminInboxSessionManager() != null) {
                    plugin.getAdminInboxSessionManager().markAllStale();
                }
                plugin.getLogger().info("[AdminInbox] Flushed " + added + " pending Shared Admin Inbox mail item(s) after admin inbox session close.");
                return added;
            } catch (RuntimeException exception) {
                plugin.getLogger().severe("[AdminInbox] Failed to flush pending Shared Admin Inbox mail.");
                plugin.getLogger().severe("Reason: " + exception.getMessage());
                return 0;
            } finally {
                networkLock.release();
            }
        }
    }

    /**
     * Marks the cache stale inside the monitor, then, outside it, marks admin inbox sessions stale
     * and schedules a package refresh. The next loadLatest reads storage again.
     */
    public void invalidateCache() {
        synchronized (localMutationLock) {
            cacheStale = true;
            cachedData = null;
        }
        if (plugin.getAdminInboxSessionManager() != null) {
            plugin.getAdminInboxSessionManager().markAllStale();
        }
        if (plugin.getPackageManager() != null) {
            plugin.getPackageManager().scheduleSharedAdminReceiveRefresh();
        }
    }

    /**
     * Flushes pending session mail before cancelling the notification task and clearing the
     * notification count and the cache.
     */
    public void shutdown() {
        flushPendingSessionMail();
        if (pendingNotificationTask != null) {
            pendingNotificationTask.cancel();
            pendingNotificationTask = null;
        }
        pendingNotificationCount = 0;
        invalidateCache();
    }

    /**
     * Reads storage directly, bypassing the cache, and records the storage revision for the next
     * save. Callers hold the monitor and a network lock. A validation failure throws, which the
     * mutating methods that have a catch report as a provider error without saving.
     */
    private AdminInboxData loadUnlocked() {
        YamlConfiguration snapshot = plugin.getStorageProvider().loadAdminInboxData();
        // A missing revision key reads as 0.
        storageRevision = snapshot.getLong("mailboxgui.storage-revision", 0L);
        AdminInboxData loaded = AdminInboxData.fromYaml(snapshot, 7);
        ValidationResult validation = validate(loaded);
        if (!validation.successful()) {
            throw new IllegalStateException(validation.message());
        }
        // Each locked read also refreshes the cache.
        cachedData = cloneData(loaded);
        cacheStale = false;
        return loaded;
    }

    /**
     * Refuses to write unless this thread's current mutation lease is usable. It writes the data
     * as YAML with the revision from the last load, then refreshes the cache with the saved data.
     */
    private void saveUnlocked(AdminInboxData data) {
        OperationLock lease = currentMutationLease.get();
        if (isLockUnavailable(lease)) {
            throw new IllegalStateException("Shared Admin Inbox mutation lease was lost.");
        }
        YamlConfiguration snapshot = data.toYaml();
        snapshot.set("mailboxgui.storage-revision", storageRevision);
        plugin.getStorageProvider().saveAdminInboxData(snapshot);
        // Read again after the save, so a revision the provider writes into the snapshot is
        // carried forward; if the key is missing, the previous value stays.
        storageRevision = snapshot.getLong("mailboxgui.storage-revision", storageRevision);
        cachedData = cloneData(data);
        cacheStale = false;
    }

    /**
     * Single-item form of the notification queue.
     */
    private void queueOnlineAdminNotification() {
        queueOnlineAdminNotification(1);
    }

    /**
     * Batches notifications: counts add up while one delayed task is pending, and only the call
     * that finds no task schedules one. Example: counts of 1 and then 2 before the task runs
     * produce one message with count 3 after 60 ticks. Counts of zero or less are ignored.
     */
    public void queueOnlineAdminNotification(int count) {
        if (count <= 0) {
            return;
        }
        pendingNotificationCount += count;
        if (pendingNotificationTask != null) {
            return;
        }
        // The task clears the counter and its own handle before notifying, so a later call
        // schedules a fresh task.
        pendingNotificationTask = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            int queuedCount = pendingNotificationCount;
            pendingNotificationCount = 0;
            pendingNotificationTask = null;
            notifyOnlineAdmins(queuedCount);
        }, 60L);
    }

    /**
     * Sends one message to each eligible online player. NPCs are skipped, as are players without
     * any inbox notification permission and players whose mailbox data has these notifications
     * turned off.
     */
    private void notifyOnlineAdmins(int count) {
        if (count <= 0) {
            return;
        }
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (PlayerIdentityManager.isNpc(plugin, player)) {
                continue;
            }
            if (!canReceiveSharedAdminInboxNotifications(player)) {
                continue;
            }
            MailboxData data = plugin.getMailboxManager().getOrCreateData(player.getUniqueId(), player.getName());
            if (!data.isSharedAdminInboxNotificationsEnabled()) {
                continue;
            }
            // Count 1 uses the single-message key and larger counts use the batch key; %count% is
            // replaced in either case.
            String key = count == 1 ? "admin-inbox-notification-received" : "admin-inbox-notification-received-batch";
            player.sendMessage(plugin.getMessageManager().getMessage(player, key)
                    .replace("%count%", String.valueOf(count)));
            if (plugin.getSoundManager() != null) {
                plugin.getSoundManager().play(player, "online-mail-alert");
            }
        }
    }

    /**
     * Returns a prepared clone of item, or null when the item is null or AIR, has no valid mail ID
     * after the optional ID assignment, or fails validateItem. A missing type and origin default
     * to LEGACY_UNKNOWN, and a sent time of zero or less becomes the current time; all of these
     * changes are made on the clone.
     */
    private ItemStack prepareAndValidateMail(ItemStack item, boolean assignMissingId) {
        if (item == null || item.getType().isAir()) {
            return null;
        }
        ItemStack prepared = item.clone();
        var metadata = plugin.getMailMetadataManager();
        if (assignMissingId) {
            metadata.getOrCreateMailIdForNewMail(prepared);
        }
        if (!metadata.hasValidMailId(prepared)) {
            return null;
        }
        if (metadata.getMailType(prepared) == null) {
            metadata.setMailType(prepared, InternalMailType.LEGACY_UNKNOWN);
        }
        if (metadata.getMailOrigin(prepared) == null) {
            metadata.setMailOrigin(prepared, InternalMailOrigin.LEGACY_UNKNOWN);
        }
        if (metadata.getSentAtMillis(prepared) <= 0L) {
            metadata.setSentAtMillis(prepared, System.currentTimeMillis());
        }
        ValidationResult validation = validateItem(prepared);
        return validation.successful() ? prepared : null;
    }

    /**
     * Checks the whole snapshot: data version from 1 to 7, non-negative revision and last-modified
     * time, every item valid, and no mail ID used twice. It returns the first failure it finds.
     * Example: two items sharing an ID fail on the second item with the duplicate-ID message.
     */
    private ValidationResult validate(AdminInboxData data) {
        if (data == null) {
            return ValidationResult.failure("Admin Inbox data is null.");
        }
        if (data.getDataVersion() <= 0 || data.getDataVersion() > 7) {
            return ValidationResult.failure("Unsupported Admin Inbox data version: " + data.getDataVersion());
        }
        if (data.getRevision() < 0L) {
            return ValidationResult.failure("Admin Inbox revision is negative.");
        }
        if (data.getLastModifiedAtMillis() < 0L) {
            return ValidationResult.failure("Admin Inbox last-modified timestamp is negative.");
        }
        Set<String> seenMailIds = new HashSet<>();
        for (ItemStack item : data.getMailItems()) {
            ValidationResult itemValidation = validateItem(item);
            if (!itemValidation.successful()) {
                return itemValidation;
            }
            String mailId = plugin.getMailMetadataManager().getMailId(item);
            if (!seenMailIds.add(mailId)) {
                return ValidationResult.failure("Duplicate Shared Admin Inbox mail ID: " + mailId);
            }
        }
        return ValidationResult.success();
    }

    /**
     * Per-item rules shared by validate and prepareAndValidateMail: not null or AIR, a UUID-format
     * mail ID, a known type and origin, a positive sent time, a valid expiration, and a COD return
     * destination.
     */
    private ValidationResult validateItem(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return ValidationResult.failure("Admin Inbox contains a null or AIR item.");
        }
        var metadata = plugin.getMailMetadataManager();
        String mailId = metadata.getMailId(item);
        if (!isValidMailId(mailId)) {
            return ValidationResult.failure("Admin Inbox item is missing a valid permanent mail ID.");
        }
        if (metadata.getMailType(item) == null) {
            return ValidationResult.failure("Admin Inbox item has an invalid mail type.");
        }
        if (metadata.getMailOrigin(item) == null) {
            return ValidationResult.failure("Admin Inbox item has an invalid origin.");
        }
        long sentAt = metadata.getSentAtMillis(item);
        if (sentAt <= 0L) {
            return ValidationResult.failure("Admin Inbox item is missing a sent timestamp.");
        }
        long expiresAt = metadata.getExpirationTimestampMillis(item);
        // Zero means no expiration; otherwise the expiration must come after the send time.
        if (!(expiresAt >= 0L && (expiresAt <= 0L || expiresAt > sentAt))) {
            return ValidationResult.failure("Admin Inbox item has an invalid expiration timestamp.");
        }
        if (metadata.getCodReturnDestination(item) == null) {
            return ValidationResult.failure("Admin Inbox item has an invalid COD return destination.");
        }
        metadata.isCodPaymentReturnToAdminInbox(item);
        metadata.isCodDeclinedExpiredReturnToAdminInbox(item);
        return ValidationResult.success();
    }

    /**
     * Version for a loaded snapshot; mailId must be non-null here, which addMail ensures through
     * prepareAndValidateMail.
     */
    private boolean containsMailId(AdminInboxData data, String mailId) {
        for (ItemStack item : data.getMailItems()) {
            if (mailId.equals(plugin.getMailMetadataManager().getMailId(item))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null list or a null or blank ID counts as not contained.
     */
    private boolean containsMailId(List<ItemStack> items, String mailId) {
        if (items == null || mailId == null || mailId.isBlank()) {
            return false;
        }
        for (ItemStack item : items) {
            if (mailId.equals(plugin.getMailMetadataManager().getMailId(item))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends clones of pending items to items and returns how many were appended. Items without
     * an ID, or whose ID is already in items, are skipped. Because the check also sees items
     * appended earlier in this loop, two pending items with the same ID produce one entry.
     */
    private int appendPendingSessionMail(List<ItemStack> items) {
        if (items == null || pendingSessionMail.isEmpty()) {
            return 0;
        }
        int added = 0;
        for (ItemStack item : new ArrayList<>(pendingSessionMail)) {
            String mailId = plugin.getMailMetadataManager().getMailId(item);
            if (mailId == null || mailId.isBlank() || containsMailId(items, mailId)) {
                continue;
            }
            items.add(item.clone());
            added++;
        }
        return added;
    }

    /**
     * True only when a session manager exists and reports active shared sessions.
     */
    private boolean hasOpenAdminInboxSession() {
        return plugin.getAdminInboxSessionManager() != null && plugin.getAdminInboxSessionManager().hasActiveSharedAdminInboxSessions();
    }

    /**
     * Index of the first item carrying mailId, or -1 when none does.
     */
    private int findMailIndex(List<ItemStack> items, String mailId) {
        for (int index = 0; index < items.size(); index++) {
            ItemStack item = items.get(index);
            if (mailId.equals(plugin.getMailMetadataManager().getMailId(item))) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Any of the three broad admin nodes, or the action's own node, grants access; a null player
     * is always refused.
     */
    private boolean canUseSharedAdminInbox(Player player, String specificPermission) {
        return player != null && (player.hasPermission("mailboxgui.admin")
                || player.hasPermission("mailboxgui.admin.tools.*")
                || player.hasPermission("mailboxgui.admin.admininbox")
                || player.hasPermission(specificPermission));
    }

    /**
     * Same broad nodes as canUseSharedAdminInbox, with the notification node as the specific one.
     */
    private boolean canReceiveSharedAdminInboxNotifications(Player player) {
        return player != null && (player.hasPermission("mailboxgui.admin")
                || player.hasPermission("mailboxgui.admin.tools.*")
                || player.hasPermission("mailboxgui.admin.admininbox")
                || player.hasPermission("mailboxgui.admin.admininbox.notification"));
    }

    private boolean isNetworkMode() {
        return plugin.getNetworkBridge() != null && plugin.getNetworkBridge().isEnabled();
    }

    /**
     * && binds tighter than ||, so a lock is unavailable when it is null, not acquired, or
     * local-only while the network bridge is enabled. With no bridge configured, a local-only lock
     * counts as usable.
     */
    private boolean isLockUnavailable(OperationLock lock) {
        return lock == null || !lock.isAcquired() || lock.isLocalOnly() && isNetworkMode();
    }

    /**
     * Null-safe release used on the busy paths, where a lock object can exist without being
     * usable.
     */
    private void releaseQuietly(OperationLock lock) {
        if (lock != null) {
            lock.release();
        }
    }

    /**
     * Borrows this thread's held lease when withHeldMutationLock has set one. Otherwise it uses a
     * local-only lock when there is no bridge, or asks the bridge for the shared mutation
     * resource. Whatever is returned becomes this thread's current mutation lease, which
     * saveUnlocked and processReward check.
     */
    private OperationLock acquireMutationLock() {
        OperationLock held = borrowedLease.get();
        OperationLock lock = held != null ? new BorrowedOperationLock(held) : plugin.getNetworkBridge() == null
                ? OperationLock.localOnly()
                : plugin.getNetworkBridge().acquire(LOCK_TYPE, MUTATION_LOCK_RESOURCE, 15);
        currentMutationLease.set(lock);
        return lock;
    }

    /**
     * Takes the same shared mutation lock, so bulk maintenance and single-mail changes exclude
     * each other.
     */
    private OperationLock acquireMaintenanceLock() {
        return acquireMutationLock();
    }

    /**
     * Borrows the thread's held mail lease only for the same mail ID; any other ID gets its own
     * lock from the bridge, or a local-only lock when there is no bridge.
     */
    private OperationLock acquireMailLock(String mailId) {
        HeldMailLease held = borrowedMailLease.get();
        if (held != null && held.mailId().equals(mailId)) {
            return new BorrowedOperationLock(held.lease());
        }
        if (plugin.getNetworkBridge() == null) {
            return OperationLock.localOnly();
        }
        return plugin.getNetworkBridge().acquire(LOCK_TYPE, "mail:" + mailId, 15);
    }

    /**
     * Invalidation that carries no notification count.
     */
    private void publishInvalidation(AdminInboxChangeReason reason, AdminInboxData data, String mailId) {
        publishInvalidation(reason, data, mailId, 0);
    }

    /**
     * Schedules a package refresh and, when a bridge exists, publishes the reason name, revision,
     * last-modified time and mail ID, with the notification count clamped to at least 0.
     */
    private void publishInvalidation(AdminInboxChangeReason reason, AdminInboxData data, String mailId,
            int notificationCount) {
        if (plugin.getPackageManager() != null) {
            plugin.getPackageManager().scheduleSharedAdminReceiveRefresh();
        }
        if (plugin.getNetworkBridge() != null) {
            plugin.getNetworkBridge().publishAdminInboxChanged(reason.name(), data.getRevision(),
                    data.getLastModifiedAtMillis(), mailId, Math.max(0, notificationCount));
        }
    }

    /**
     * Passes the UUID to the session manager; callers give the acting player's UUID when there is
     * one, otherwise null.
     */
    private void refreshOpenInboxViewsExcept(UUID viewerUuid) {
        if (plugin.getAdminInboxSessionManager() != null) {
            plugin.getAdminInboxSessionManager().refreshOtherOpenInboxViews(viewerUuid);
        }
    }

    /**
     * Builds a new AdminInboxData from the version, item list, last-modified time and revision;
     * loadLatest and the cache hand out these objects.
     */
    private AdminInboxData cloneData(AdminInboxData data) {
        return new AdminInboxData(data.getDataVersion(), data.getMailItems(), data.getLastModifiedAtMillis(), data.getRevision());
    }

    /**
     * A mail ID must parse as a UUID; null, blank and any other strings return false without an
     * exception reaching the caller.
     */
    private boolean isValidMailId(String mailId) {
        if (mailId == null || mailId.isBlank()) {
            return false;
        }
        try {
            UUID.fromString(mailId);
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Reason names sent with each change through publishInvalidation.
     */
    public enum AdminInboxChangeReason {
        MAIL_ADDED,
        MAIL_UPDATED,
        MAIL_REMOVED,
        MAIL_CLAIMED,
        EXPIRED_MAIL_REMOVED,
        COD_PAYMENT_ADDED,
        COD_ITEM_PAYMENT_ADDED,
        RETURNED_PACKAGE_ADDED,
        RETURNED_PACKAGES_CLEARED,
        MONEY_PAYOUTS_COLLECTED,
        TYPE_CLEARED,
        INBOX_CLEARED,
        PENDING_SESSION_MAIL_FLUSHED,
        PROVIDER_RELOADED
    }

    /**
     * Outcome of the OperationResult methods; BUSY means a needed lock could not be used.
     */
    public enum Status {
        SUCCESS,
        NOT_FOUND,
        ALREADY_EXISTS,
        BUSY,
        INVALID_MAIL,
        PROVIDER_ERROR,
        VALIDATION_FAILED
    }

    /**
     * Outcome of claimMail, which reports input checks, lock failures and reward failures as
     * separate values.
     */
    public enum ClaimStatus {
        SUCCESS,
        NOT_FOUND,
        ALREADY_CLAIMED,
        EXPIRED,
        UNSUPPORTED_TYPE,
        BUSY,
        ECONOMY_UNAVAILABLE,
        ECONOMY_DEPOSIT_FAILED,
        INVENTORY_PROCESSING_FAILED,
        PROVIDER_ERROR,
        VALIDATION_FAILED,
        FEATURE_DISABLED,
        PERMISSION_DENIED
    }

    /**
     * Result of a claim; providerDataChanged is true only when storage was left changed, meaning
     * an expired mail was removed or a claim succeeded.
     */
    public record ClaimResult(ClaimStatus status,
                              String mailId,
                              InternalMailType mailType,
                              boolean providerDataChanged,
                              double amountDeposited,
                              int itemStacksDelivered,
                              boolean overflowDropped) {

        /**
         * Failure results report no deposit, no stacks and no overflow.
         */
        public static ClaimResult failure(ClaimStatus status, String mailId, InternalMailType mailType, boolean providerDataChanged) {
            return new ClaimResult(status, mailId, mailType, providerDataChanged, 0D, 0, false);
        }
    }

    /**
     * Result of deliverContents: stacks handed over and whether any overflow was dropped.
     */
    private record DeliverySummary(boolean successful, int itemStacksDelivered, boolean overflowDropped) {
    }

    public record OperationResult(Status status,
                                  String mailId,
                                  ItemStack item,
                                  int affectedCount,
                                  List<String> affectedMailIds,
                                  String message) {
        /**
         * Clones the item and copies the ID list, so a result shares neither with its caller; a
         * null list becomes empty.
         */
        public OperationResult {
            item = item == null ? null : item.clone();
            affectedMailIds = affectedMailIds == null ? List.of() : List.copyOf(affectedMailIds);
        }

        public static OperationResult success(String mailId, ItemStack item, int affectedCount) {
            return success(mailId, item, affectedCount, List.of());
        }

        public static OperationResult success(String mailId, ItemStack item, int affectedCount, List<String> affectedMailIds) {
            return new OperationResult(Status.SUCCESS, mailId, item, affectedCount, affectedMailIds, "Success.");
        }

        public static OperationResult notFound(String mailId) {
            return new OperationResult(Status.NOT_FOUND, mailId, null, 0, List.of(), "Mail was not found.");
        }

        public static OperationResult alreadyExists(String mailId) {
            return new OperationResult(Status.ALREADY_EXISTS, mailId, null, 0, List.of(), "Mail already exists.");
        }

        /**
         * Busy results carry an empty mail ID.
         */
        public static OperationResult busy() {
            return new OperationResult(Status.BUSY, "", null, 0, List.of(), "Shared Admin Inbox is busy.");
        }

        public static OperationResult invalidMail(String message) {
            return new OperationResult(Status.INVALID_MAIL, "", null, 0, List.of(), message);
        }

        public static OperationResult providerError(String message) {
            return new OperationResult(Status.PROVIDER_ERROR, "", null, 0, List.of(), message);
        }

        public static OperationResult validationFailed(String message) {
            return new OperationResult(Status.VALIDATION_FAILED, "", null, 0, List.of(), message);
        }
    }

    public enum CleanupStatus {
        SUCCESS,
        NOTHING_TO_REMOVE,
        BUSY,
        ECONOMY_UNAVAILABLE,
        FEATURE_DISABLED,
        PERMISSION_DENIED,
        PROVIDER_ERROR,
        VALIDATION_FAILED
    }

    public record CleanupResult(CleanupStatus status,
                                int removedCount,
                                List<String> removedMailIds,
                                boolean providerDataChanged,
                                String message) {
        /**
         * A null ID list becomes empty; any other list is copied unmodifiably.
         */
        public CleanupResult {
            removedMailIds = removedMailIds == null ? List.of() : List.copyOf(removedMailIds);
        }

        public static CleanupResult failure(CleanupStatus status, int removedCount, boolean providerDataChanged) {
            // Uses the status name as the message.
            return new CleanupResult(status, removedCount, List.of(), providerDataChanged, status.name());
        }
    }

    /**
     * Pass or fail plus the reason text, which is used in results and exceptions.
     */
    private record ValidationResult(boolean successful, String message) {
        private static ValidationResult success() {
            return new ValidationResult(true, "passed");
        }

        private static ValidationResult failure(String message) {
            return new ValidationResult(false, message);
        }
    }
}
