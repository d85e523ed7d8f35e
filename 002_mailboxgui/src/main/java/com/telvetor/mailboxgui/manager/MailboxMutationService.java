/*
 * Reads and changes single mail items in an owner's stored mailbox: delivery, lookup, removal,
 * replacement, package content claims and money claims. The mutating methods take the per-owner
 * lease through acquireMailLock, reload the mailbox, find the mail by its UUID id, and check
 * revision, type, expiry, backend and permission rules before editing a cloned inbox array. Most
 * of them persist through save, which writes only while the lease recorded for the current thread
 * is still held and registers change broadcasts with afterCommit. Removals also fire a lifecycle
 * event and notify API providers. Runtime failures inside the lock-taking methods are caught and
 * returned as PROVIDER_ERROR results.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.api.event.MailboxMailLifecycleEvent;
import com.telvetor.mailboxgui.api.event.MailboxMailPreMutationEvent;
import com.telvetor.mailboxgui.api.impl.MailboxGUIApiImpl;
import com.telvetor.mailboxgui.api.spi.MailNotificationProvider;
import com.telvetor.mailboxgui.api.type.MailLifecycleStatus;
import com.telvetor.mailboxgui.api.type.MailType;
import com.telvetor.mailboxgui.edition.OperationLock;
import com.telvetor.mailboxgui.model.InternalMailType;
import com.telvetor.mailboxgui.model.MailboxData;
import com.telvetor.mailboxgui.storage.BorrowedOperationLock;
import com.telvetor.mailboxgui.util.RevisionGuard;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Holds no mailbox state between calls apart from the two per-thread leases; mailbox data is
 * reloaded on each call.
 */
public final class MailboxMutationService {
    private final MailboxGUIPlugin plugin;
    private final MailboxManager mailboxManager;
    /**
     * Both leases are per thread. borrowedLease holds a lease lent by withHeldOwnerLock for nested
     * calls, and mutationLease holds whatever acquireMailLock last returned on this thread, which
     * save checks before writing. Because save reads mutationLease, acquireMailLock must run on
     * the same thread before any save.
     */
    private final ThreadLocal<OperationLock> borrowedLease = new ThreadLocal<>(), mutationLease = new ThreadLocal<>();

    /** Runs the action with an already held owner lease, so nested mutations reuse it instead of acquiring a new one. */
    public <T> T withHeldOwnerLock(OperationLock lease, java.util.function.Supplier<T> action) {
        // && binds tighter than ||, so a lease is rejected when it is missing, not acquired, or
        // local-only while the network bridge is enabled; the lock-taking methods and save use the
        // same three-part test.
        if (lease == null || !lease.isAcquired() || lease.isLocalOnly() && isNetworkMode())
            throw new IllegalStateException("Mailbox owner lease was lost.");
        // The previous value is saved and restored in finally, so nested withHeldOwnerLock calls
        // on one thread put the outer lease back on return, and the slot is cleared when there was
        // none.
        OperationLock previous = borrowedLease.get();
        borrowedLease.set(lease);
        try { return action.get(); }
        finally { if (previous == null) borrowedLease.remove(); else borrowedLease.set(previous); }
    }

    public MailboxMutationService(MailboxGUIPlugin plugin, MailboxManager mailboxManager) {
        this.plugin = plugin;
        this.mailboxManager = mailboxManager;
    }

    /**
     * Returns VALIDATION_FAILED for NPC recipients, missing inputs or an item whose mail id is not
     * a UUID, BUSY when the owner lease cannot be held, PROVIDER_ERROR when a step throws, and
     * otherwise SUCCESS, with newlyDelivered set from the commit flag.
     */
    public DeliveryResult deliverMail(UUID ownerUuid, ItemStack item, String deliveryId, String reason) {
        if (PlayerIdentityManager.isNpc(plugin, ownerUuid))
            return new DeliveryResult(Status.VALIDATION_FAILED, false, "Citizens NPCs are not player recipients.");
        if (ownerUuid == null || item == null || item.getType().isAir() || deliveryId == null || deliveryId.isBlank())
            return new DeliveryResult(Status.VALIDATION_FAILED, false, "A recipient, mail item and stable delivery identity are required.");
        String mailId = plugin.getMailMetadataManager().getMailId(item);
        if (!isValid(ownerUuid, mailId)) return new DeliveryResult(Status.VALIDATION_FAILED, false, "Mail requires a permanent UUID before delivery.");
        try (OperationLock lease = acquireMailLock(ownerUuid, mailId)) {
            if (lease == null || !lease.isAcquired() || lease.isLocalOnly() && isNetworkMode())
                return new DeliveryResult(Status.BUSY, false, "Mailbox owner coordinator is unavailable.");
            // The mailbox is loaded after the lease is held, so the presence check and the insert
            // below work on the state read under the lock.
            MailboxData latest = reloadMailbox(ownerUuid);
            // The commit key joins the owner UUID with a name-based UUID built from the UTF-8
            // bytes of deliveryId, so the same deliveryId for the same owner always produces the
            // same key; a false flag is reported as an already committed delivery.
            boolean committed = plugin.getStorageProvider().commitDeliveryOnce("mail:" + ownerUuid + ":" + UUID.nameUUIDFromBytes(deliveryId.getBytes(StandardCharsets.UTF_8)), () -> {
                // The mail counts as present when its id is already in an inbox slot or in the
                // queue; then nothing is added, but the mailbox is still saved. addInboxItem
                // returning false raises an IllegalStateException inside the commit body.
                boolean present = findLocation(latest, mailId) != null || latest.getQueuedInboxItems().stream()
                        .anyMatch(queued -> mailId.equals(plugin.getMailMetadataManager().getMailId(queued)));
                if (!present && !latest.addInboxItem(item.clone())) throw new IllegalStateException("Mailbox did not accept mail.");
                // The lease is checked again right before saving, since it may have been lost
                // while the mailbox was loaded and edited.
                if (!lease.isAcquired()) throw new IllegalStateException("Mailbox delivery lease was lost.");
                plugin.getMailDataManager().saveMailboxData(latest);
            });
            // The cache refresh and the publish are registered with afterCommit only when this
            // call committed and a change broadcaster exists; a failing publish is logged as a
            // warning instead of turning the committed delivery into an error.
            if (committed && plugin.getMailboxChangeBroadcaster() != null) plugin.getStorageProvider().afterCommit(() -> {
                mailboxManager.cacheMailboxData(latest);
                try { plugin.getMailboxChangeBroadcaster().publish(ownerUuid, reason == null ? "mail_delivered" : reason); }
                catch (RuntimeException notificationException) {
                    plugin.getLogger().warning("Committed mail delivery notification failed: " + notificationException.getMessage());
                }
            });
            // A repeated delivery id still returns SUCCESS, so accepted() is true, with
            // newlyDelivered false.
            return new DeliveryResult(Status.SUCCESS, committed, committed ? "Durably delivered." : "Delivery was already committed.");
        } catch (RuntimeException exception) { return new DeliveryResult(Status.PROVIDER_ERROR, false, exception.getMessage()); }
    }

    /**
     * Read-only lookup that takes no lock: it loads the mailbox, returns a clone of the first slot
     * holding the id, and reports the inbox array length, empty slots included, as the count. A
     * non-UUID id gives INVALID_TYPE, and no matching slot gives NOT_FOUND; queued items are not
     * searched.
     */
    public MutationResult findMailById(UUID ownerUuid, String mailId) {
        if (!isValid(ownerUuid, mailId)) return MutationResult.invalidType(mailId);
        MailboxData data = reloadMailbox(ownerUuid);
        MailLocation location = findLocation(data, mailId);
        if (location == null) return MutationResult.notFound(mailId);
        ItemStack item = location.item().clone();
        return MutationResult.success(mailId, plugin.getMailMetadataManager().getMailType(item), item, data.getInboxContents().length);
    }

    /**
     * Passes 0L as the expected revision; the comparison itself is done by RevisionGuard.matches
     * inside mutate.
     */
    public MutationResult removeMailById(UUID ownerUuid, String mailId, InternalMailType expectedType, String reason) { return mutate(ownerUuid, mailId, expectedType, reason, Mutation.REMOVE, null, 0L); }
    /**
     * Takes an expected revision from an earlier revisionOf or MutationResult.revision, so a mail
     * that changed since it was read yields REVISION_CONFLICT.
     */
    public MutationResult removeMailById(UUID ownerUuid, String mailId, InternalMailType expectedType, String reason, long expectedRevision) { return mutate(ownerUuid, mailId, expectedType, reason, Mutation.REMOVE, null, expectedRevision); }
    /**
     * Owners may delete their own restricted mail; other actors need inbox editing permission.
     * Because && binds tighter than ||, a null actor is rejected before getUniqueId is called.
     * mutate then also requires the backend to report the mail as restricted.
     */
    public MutationResult deleteRestrictedMailById(UUID ownerUuid, String mailId, org.bukkit.entity.Player actor, long expectedRevision) {
        return actor == null || !actor.getUniqueId().equals(ownerUuid) && !AdminPackageAccess.canEditPlayerInbox(actor)
                ? MutationResult.validationFailed(mailId, "Inbox editing permission is required.")
                : mutate(ownerUuid, mailId, null, "restricted_mail_delete", Mutation.REMOVE_RESTRICTED, null, expectedRevision);
    }

    /**
     * Removes a package with no revision check and no pre-mutation event: after locking and
     * reloading, the mail must exist, be a package item and not be expired, and removeLocated then
     * clears its slot, saves and fires the lifecycle event.
     */
    public MutationResult removePackageById(UUID ownerUuid, String mailId, String reason) {
        if (!isValid(ownerUuid, mailId)) return MutationResult.invalidType(mailId);
        try (OperationLock lock = acquireMailLock(ownerUuid, mailId)) {
            if (lock == null || !lock.isAcquired()) return MutationResult.busy(mailId);
            if (lock.isLocalOnly() && isNetworkMode()) return MutationResult.busy(mailId);

            MailboxData data = reloadMailbox(ownerUuid);
            MailLocation location = findLocation(data, mailId);
            if (location == null) return MutationResult.notFound(mailId);

            ItemStack item = location.item().clone();
            // The type is checked on the stored item, not on a type supplied by the caller.
            if (!plugin.getPackageManager().isPackageItem(item)) return MutationResult.invalidType(mailId);
            if (plugin.getMailMetadataManager().isExpired(item)) return MutationResult.expired(mailId);

            return removeLocated(data, location, mailId, plugin.getMailMetadataManager().getMailType(item), reason);
        } catch (RuntimeException exception) {
            return MutationResult.providerError(mailId, exception.getMessage());
        }
    }

    public MutationResult replaceMailById(UUID ownerUuid, String mailId, InternalMailType expectedType, ItemStack replacement, String reason) { return mutate(ownerUuid, mailId, expectedType, reason, Mutation.REPLACE, replacement, 0L); }

    /**
     * Rewrites a package so it holds only remainingContents. Null or air entries are dropped
     * first, and an empty result deletes the whole package through removeLocated instead of
     * storing an empty package.
     */
    public MutationResult replacePackageContentsById(UUID ownerUuid, String mailId, List<ItemStack> remainingContents, String reason) {
        if (!isValid(ownerUuid, mailId)) return MutationResult.invalidType(mailId);
        try (OperationLock lock = acquireMailLock(ownerUuid, mailId)) {
            if (lock == null || !lock.isAcquired()) return MutationResult.busy(mailId);
            if (lock.isLocalOnly() && isNetworkMode()) return MutationResult.busy(mailId);

            MailboxData data = reloadMailbox(ownerUuid);
            MailLocation location = findLocation(data, mailId);
            if (location == null) return MutationResult.notFound(mailId);

            ItemStack packageItem = location.item().clone();
            if (!plugin.getPackageManager().isPackageItem(packageItem)) return MutationResult.invalidType(mailId);
            // An expired package is handed to the expiration manager for cleanup, when one exists,
            // before EXPIRED is returned; the cleanup reason is the caller's reason with
            // "_expired_cleanup" appended, or a fixed reason when none was given.
            if (plugin.getMailMetadataManager().isExpired(packageItem)) {
                if (plugin.getMailExpirationManager() != null) plugin.getMailExpirationManager().cleanupExpiredMailById(ownerUuid, mailId,
                        reason == null ? "package_contents_expired_cleanup" : reason + "_expired_cleanup");
                return MutationResult.expired(mailId);
            }

            List<ItemStack> sanitized = sanitizeContents(remainingContents);
            InternalMailType storedType = plugin.getMailMetadataManager().getMailType(packageItem);
            if (sanitized.isEmpty()) {
                return removeLocated(data, location, mailId, storedType, reason);
            }

            ItemStack rebuilt = plugin.getPackageManager().recreatePackageItemWithUpdatedContents(packageItem, sanitized);
            // A null or air rebuild ends with INVENTORY_PROCESSING_FAILED before anything is
            // written.
            if (rebuilt == null || rebuilt.getType().isAir()) {
                return MutationResult.inventoryFailed(mailId);
            }

            // The rebuilt package goes back into the same slot of a cloned inbox array, so slot
            // order is kept; queued items are then moved into free slots before saving.
            ItemStack[] inbox = data.getInboxContents().clone();
            inbox[location.index()] = rebuilt.clone();
            data.setInboxContents(inbox);
            fillOpenSlotsFromQueue(data);
            save(data, reason);
            return MutationResult.success(mailId, storedType, rebuilt.clone(), countItems(data));
        } catch (RuntimeException exception) {
            return MutationResult.providerError(mailId, exception.getMessage());
        }
    }

    /**
     * Takes one item out of a package by its index in the inspection contents. The actor must be
     * the owner or hold inbox editing permission, and the stored package must match
     * expectedRevision, be a non-expired package usable on this backend, not be a pending COD
     * package, allow content claims and pass the pre-mutation event. The taken item is only
     * returned in the result; this method does not give it to the actor.
     */
    public MutationResult claimPackageContentById(UUID ownerUuid, String mailId, int contentIndex, long expectedRevision, org.bukkit.entity.Player actor) {
        if (actor == null || !isValid(ownerUuid, mailId)) return MutationResult.invalidType(mailId);
        boolean administrative = AdminPackageAccess.canEditPlayerInbox(actor);
        if (!ownerUuid.equals(actor.getUniqueId()) && !administrative)
            return MutationResult.validationFailed(mailId, "Administrative inbox editing permission is required.");
        try (OperationLock lock = acquireMailLock(ownerUuid, mailId)) {
            if (lock == null || !lock.isAcquired() || (lock.isLocalOnly() && isNetworkMode())) return MutationResult.busy(mailId);
            MailboxData data = reloadMailbox(ownerUuid); MailLocation location = findLocation(data, mailId);
            if (location == null) return MutationResult.notFound(mailId);
            ItemStack stored = location.item().clone();
            // The revision is compared before the type checks, so a changed item reports
            // REVISION_CONFLICT with its current revision even if it is no longer a package.
            if (!matchesRevision(stored, expectedRevision)) return MutationResult.revisionConflict(mailId, revisionOf(stored));
            if (!plugin.getPackageManager().isPackageItem(stored)) return MutationResult.invalidType(mailId);
            if (plugin.getMailMetadataManager().isExpired(stored)) return MutationResult.expired(mailId);
            if (AdminPackageAccess.pendingCod(plugin, stored)) return MutationResult.validationFailed(mailId, "COD packages require the acceptance workflow before contents can be claimed.");
            if (!plugin.getMailNetworkAccessManager().canUseOnCurrentBackend(stored)) return MutationResult.backendRestricted(mailId);
            if (!AdminPackageAccess.allowsContentClaim(plugin, stored, administrative)) return MutationResult.unsupportedItem(mailId);
            InternalMailType type = plugin.getMailMetadataManager().getMailType(stored);
            if (!allowMutation(ownerUuid, actor.getUniqueId(), mailId, type, MailboxMailPreMutationEvent.Action.CLAIM_PACKAGE, "admin_package_item_take")) return MutationResult.cancelled(mailId);
            List<ItemStack> contents = plugin.getPackageManager().getPackageInspectionContents(stored);
            if (contents == null) return MutationResult.inventoryFailed(mailId);
            // An out-of-range index is reported as a revision conflict that carries the current
            // revision, not as a validation failure.
            if (contentIndex < 0 || contentIndex >= contents.size()) return MutationResult.revisionConflict(mailId, revisionOf(stored));
            if (contents.get(contentIndex) == null || plugin.getPackageManager().isUnsupportedPackageContentPlaceholder(contents.get(contentIndex))
                    || plugin.getPackageManager().isUnsupportedPackageContent(stored, contentIndex, contents.get(contentIndex)))
                return MutationResult.unsupportedItem(mailId);
            ItemStack taken = contents.get(contentIndex).clone();
            // Experience items cannot be taken from a COD item-currency payment package.
            if (type == InternalMailType.COD_ITEM_CURRENCY_PAYMENT && plugin.getPackageManager().isPackageExperienceItem(taken))
                return MutationResult.validationFailed(mailId, "COD item-currency payment cannot grant experience.");
            // Collects every index except the taken one. With three contents and contentIndex 1
            // the retained list is [0, 2]; with a single content it is empty, so the whole package
            // is removed instead of rebuilt.
            List<Integer> retained = java.util.stream.IntStream.range(0, contents.size()).filter(i -> i != contentIndex).boxed().toList();
            if (retained.isEmpty()) removeLocated(data, location, mailId, type, "admin_package_item_take");
            else {
                // The rebuilt package replaces the same slot and is saved, but the result still
                // carries the taken item, with its revision computed from that item.
                ItemStack replacement = plugin.getPackageManager().retainPackageInspectionContents(stored, retained);
                if (replacement == null || replacement.getType().isAir()) return MutationResult.inventoryFailed(mailId);
                ItemStack[] inbox = data.getInboxContents().clone(); inbox[location.index()] = replacement; data.setInboxContents(inbox); save(data, "admin_package_item_take");
            }
            return MutationResult.success(mailId, type, taken, countItems(data));
        } catch (RuntimeException exception) { return MutationResult.providerError(mailId, exception.getMessage()); }
    }

    public MutationResult claimMoneyMailById(UUID ownerUuid, String mailId, Player player) { return claimMoneyMailById(ownerUuid, mailId, player, 0L); }
    /**
     * Pays out a money mail to player after checking revision, backend access, money type, expiry
     * and the pre-mutation event, in that order.
     */
    public MutationResult claimMoneyMailById(UUID ownerUuid, String mailId, Player player, long expectedRevision) {
        if (player == null) return MutationResult.validationFailed(mailId, "Player is unavailable.");
        try (OperationLock lock = acquireMailLock(ownerUuid, mailId)) {
            if (lock == null || !lock.isAcquired()) return MutationResult.busy(mailId);
            if (lock.isLocalOnly() && isNetworkMode()) return MutationResult.busy(mailId);

            MailboxData data = reloadMailbox(ownerUuid);
            MailLocation location = findLocation(data, mailId);
            if (location == null) return MutationResult.notFound(mailId);

            ItemStack item = location.item().clone();
            if (!matchesRevision(item, expectedRevision)) return MutationResult.revisionConflict(mailId, revisionOf(item));
            if (!plugin.getMailNetworkAccessManager().canUseOnCurrentBackend(item)) return MutationResult.backendRestricted(mailId);
            // Rejected only when the stored type is not MONEY_MAIL and the money manager also does
            // not recognise the item, so either one is enough.
            if (plugin.getMailMetadataManager().getMailType(item) != InternalMailType.MONEY_MAIL
                    && !plugin.getMoneyMailManager().isMoneyItem(item)) {
                return MutationResult.invalidType(mailId);
            }
            if (plugin.getMailMetadataManager().isExpired(item)) {
                if (plugin.getMailExpirationManager() != null) plugin.getMailExpirationManager().cleanupExpiredMailById(ownerUuid, mailId, "money_claim_expired_cleanup");
                return MutationResult.expired(mailId);
            }

            // The event and the removal always use MONEY_MAIL as the type, even when the item was
            // recognised only by the money manager.
            if (!allowMutation(ownerUuid, player.getUniqueId(), mailId, InternalMailType.MONEY_MAIL, MailboxMailPreMutationEvent.Action.CLAIM_MONEY, "money_claim")) return MutationResult.cancelled(mailId);
            // The mail is removed and saved before the money payload is paid. If payment fails,
            // the inbox as it was is saved back, so the mail stays for a later claim.
            ItemStack[] inbox = data.getInboxContents().clone();
            // The queue is captured together with the inbox because removeLocated flushes queued
            // items into the freed slot.
            List<ItemStack> queued = data.getQueuedInboxItems();
            // The reason "money_claim" contains "claim", so removeLocated reports the lifecycle
            // status CLAIMED.
            MutationResult removed = removeLocated(data, location, mailId, InternalMailType.MONEY_MAIL, "money_claim");
            if (plugin.getMoneyMailManager().claimMoneyItemPayload(player, item)) return removed;
            data.setInboxContents(inbox); data.setQueuedInboxItems(queued); save(data, "money_claim");
            return MutationResult.inventoryFailed(mailId);
        } catch (RuntimeException exception) {
            return MutationResult.providerError(mailId, exception.getMessage());
        }
    }

    public MutationResult takePackageContentsById(UUID ownerUuid, String mailId, Player admin) { return takePackageContentsById(ownerUuid, mailId, admin, 0L); }
    /**
     * Moves all claimable contents of a package into the player's inventory and experience. The
     * eligibility checks match claimPackageContentById, plus a non-empty contents list, and the
     * items are handed out only after the package change has been saved.
     */
    public MutationResult takePackageContentsById(UUID ownerUuid, String mailId, Player admin, long expectedRevision) {
        if (admin == null) return MutationResult.validationFailed(mailId, "Administrator is unavailable.");
        if (!isValid(ownerUuid, mailId)) return MutationResult.invalidType(mailId);
        boolean administrative = AdminPackageAccess.canEditPlayerInbox(admin);
        if (!ownerUuid.equals(admin.getUniqueId()) && !administrative)
            return MutationResult.validationFailed(mailId, "Administrative inbox editing permission is required.");
        try (OperationLock lock = acquireMailLock(ownerUuid, mailId)) {
            if (lock == null || !lock.isAcquired()) return MutationResult.busy(mailId);
            if (lock.isLocalOnly() && isNetworkMode()) return MutationResult.busy(mailId);

            MailboxData data = reloadMailbox(ownerUuid); MailLocation location = findLocation(data, mailId);
            if (location == null) return MutationResult.notFound(mailId);
            ItemStack packageItem = location.item().clone();
            if (!matchesRevision(packageItem, expectedRevision)) return MutationResult.revisionConflict(mailId, revisionOf(packageItem));
            if (!plugin.getPackageManager().isPackageItem(packageItem)) return MutationResult.invalidType(mailId);
            if (plugin.getMailMetadataManager().isExpired(packageItem)) return MutationResult.expired(mailId);
            if (!plugin.getMailNetworkAccessManager().canUseOnCurrentBackend(packageItem)) return MutationResult.backendRestricted(mailId);
            if (AdminPackageAccess.pendingCod(plugin, packageItem)) return MutationResult.validationFailed(mailId, "COD packages require the acceptance workflow before contents can be claimed.");
            if (!AdminPackageAccess.allowsContentClaim(plugin, packageItem, administrative)) return MutationResult.unsupportedItem(mailId);

            InternalMailType packageType = plugin.getMailMetadataManager().getMailType(packageItem);
            if (!allowMutation(ownerUuid, admin.getUniqueId(), mailId, packageType, MailboxMailPreMutationEvent.Action.CLAIM_PACKAGE, "admin_inbox_package_take")) return MutationResult.cancelled(mailId);

            List<ItemStack> contents = plugin.getPackageManager().getPackageInspectionContents(packageItem);
            if (contents == null || contents.isEmpty()) return MutationResult.inventoryFailed(mailId);

            // Each content index lands in exactly one bucket: retained (empty, placeholder,
            // unsupported, or experience inside a COD item-currency payment), summed experience,
            // or a cloned normal item. For example, contents [diamond, 10 experience, placeholder]
            // give normalItems [diamond], experience 10 and retained [2].
            int experience = 0; List<ItemStack> normalItems = new java.util.ArrayList<>(); List<Integer> retained = new java.util.ArrayList<>();
            for (int index = 0; index < contents.size(); index++) {
                ItemStack item = contents.get(index);
                if (item == null || item.getType().isAir()
                        || plugin.getPackageManager().isUnsupportedPackageContentPlaceholder(item)
                        || plugin.getPackageManager().isUnsupportedPackageContent(packageItem, index, item)
                        || packageType == InternalMailType.COD_ITEM_CURRENCY_PAYMENT && plugin.getPackageManager().isPackageExperienceItem(item))
                    retained.add(index);
                else if (plugin.getPackageManager().isPackageExperienceItem(item)) experience += plugin.getPackageManager().getPackageExperienceAmount(item);
                else normalItems.add(item.clone());
            }
            // When nothing is claimable, UNSUPPORTED_ITEM is returned before any storage change.
            if (normalItems.isEmpty() && experience == 0) return MutationResult.unsupportedItem(mailId);

            MutationResult removed;
            // With no retained indices the package is removed. Otherwise it is rebuilt in the same
            // slot with only the retained indices, and the result carries that rebuilt package
            // rather than the taken items.
            if (retained.isEmpty()) removed = removeLocated(data, location, mailId, packageType, "admin_inbox_package_take");
            else {
                ItemStack replacement = plugin.getPackageManager().retainPackageInspectionContents(packageItem, retained);
                if (replacement == null || replacement.getType().isAir()) return MutationResult.inventoryFailed(mailId);
                ItemStack[] inbox = data.getInboxContents().clone(); inbox[location.index()] = replacement; data.setInboxContents(inbox);
                save(data, "admin_inbox_package_take");
                removed = MutationResult.success(mailId, packageType, replacement.clone(), countItems(data));
            }
            // The claim is already persisted; items that do not fit the inventory are dropped at the player's feet.
            try {
                for (ItemStack item : normalItems) {
                    Map<Integer, ItemStack> leftover = admin.getInventory().addItem(item.clone());
                    leftover.values().stream().filter(overflow -> overflow != null && !overflow.getType().isAir())
                            .forEach(overflow -> admin.getWorld().dropItemNaturally(admin.getLocation(), overflow.clone()));
                }
                // The return is not part of the if, so removed is returned whether or not
                // experience was given.
                if (experience > 0) admin.giveExp(experience); return removed;
            } catch (RuntimeException exception) {
                // Storage already reflects the claim here, so a failure is logged as severe and
                // reported as INVENTORY_PROCESSING_FAILED without restoring the package.
                plugin.getLogger().severe("Package " + mailId + " was committed as claimed, but inventory delivery failed for " + admin.getUniqueId()
                        + ". Inspect the server error and storage backup before manual recovery: " + exception.getMessage());
                return MutationResult.inventoryFailed(mailId);
            }
        } catch (RuntimeException exception) {
            return MutationResult.providerError(mailId, exception.getMessage());
        }
    }

    /**
     * Shared path for REMOVE, REMOVE_RESTRICTED and REPLACE. Checks run in a fixed order on the
     * reloaded stored item: id validity, lease, presence, revision, expected type, restriction,
     * then expiry. A null expectedType skips the type check.
     */
    private MutationResult mutate(UUID ownerUuid, String mailId, InternalMailType expectedType, String reason, Mutation mutation, ItemStack replacement, long expectedRevision) {
        if (!isValid(ownerUuid, mailId)) return MutationResult.invalidType(mailId);
        try (OperationLock lock = acquireMailLock(ownerUuid, mailId)) {
            if (lock == null || !lock.isAcquired()) return MutationResult.busy(mailId);
            if (lock.isLocalOnly() && isNetworkMode()) return MutationResult.busy(mailId);
            MailboxData data = reloadMailbox(ownerUuid);
            MailLocation location = findLocation(data, mailId);
            if (location == null) return MutationResult.notFound(mailId);
            InternalMailType storedType = plugin.getMailMetadataManager().getMailType(location.item());
            if (!matchesRevision(location.item(), expectedRevision)) return MutationResult.revisionConflict(mailId, revisionOf(location.item()));
            if (expectedType != null && storedType != expectedType) return MutationResult.invalidType(mailId);
            if (mutation == Mutation.REMOVE_RESTRICTED && !plugin.getMailNetworkAccessManager().canDeleteRestrictedMail(location.item()))
                return MutationResult.validationFailed(mailId, "Mail is not restricted on this backend.");
            // Expired mail is not changed here; it goes to expiration cleanup, when that manager
            // exists, and EXPIRED is returned.
            if (plugin.getMailMetadataManager().isExpired(location.item())) {
                if (plugin.getMailExpirationManager() != null) plugin.getMailExpirationManager().cleanupExpiredMailById(ownerUuid, mailId,
                        reason == null ? "mail_mutation_expired_cleanup" : reason + "_expired_cleanup");
                return MutationResult.expired(mailId);
            }
            // Replacement writes the new item into the same slot without firing the pre-mutation
            // event; the result's type is the type of the mail that was replaced.
            if (mutation == Mutation.REPLACE) {
                if (replacement == null || replacement.getType().isAir()) return MutationResult.validationFailed(mailId, "Replacement mail item is invalid.");
                String replacementId = plugin.getMailMetadataManager().getMailId(replacement);
                // The mail id is set on the replacement when it differs, so later lookups by
                // mailId still find this slot.
                if (!mailId.equals(replacementId)) plugin.getMailMetadataManager().setMailId(replacement, mailId);
                ItemStack[] inbox = data.getInboxContents().clone();
                inbox[location.index()] = replacement.clone();
                data.setInboxContents(inbox);
                fillOpenSlotsFromQueue(data);
                save(data, reason);
                return MutationResult.success(mailId, storedType, replacement.clone(), countItems(data));
            }

            // Only removals reach the DELETE pre-mutation event, and the actor is null because
            // this path has no acting player.
            if (!allowMutation(ownerUuid, null, mailId, storedType, MailboxMailPreMutationEvent.Action.DELETE, reason)) return MutationResult.cancelled(mailId);
            return removeLocated(data, location, mailId, storedType, reason);
        } catch (RuntimeException exception) {
            return MutationResult.providerError(mailId, exception.getMessage());
        }
    }

    /**
     * Pair of lists produced by selectPackageContents, both unmodifiable copies.
     */
    record PackageContentSelection(List<ItemStack> claimable, List<ItemStack> retained) {}

    /**
     * Splits the non-empty contents by testing each index with supported: true goes to claimable,
     * false to retained, and null or air entries go to neither. For example, [A, null, B] with
     * only index 2 supported gives claimable [B] and retained [A]. Indices are tested on the
     * original list, so a skipped entry does not shift them.
     */
    static PackageContentSelection selectPackageContents(List<ItemStack> contents, java.util.function.IntPredicate supported) {
        List<ItemStack> claimable = new java.util.ArrayList<>(); List<ItemStack> retained = new java.util.ArrayList<>();
        for (int index = 0; index < contents.size(); index++) {
            ItemStack item = contents.get(index); if (item == null || item.getType().isAir()) continue;
            (supported.test(index) ? claimable : retained).add(item.clone());
        }
        // List.copyOf returns unmodifiable lists and would reject null elements, but only clones
        // of non-null items are added.
        return new PackageContentSelection(java.util.List.copyOf(claimable), java.util.List.copyOf(retained));
    }

    /**
     * Deletes the mail at location: the slot is cleared on a cloned inbox array, the inbox is
     * compacted, queued mail fills freed slots, and the result is saved before the lifecycle event
     * and provider notification run. If save throws, no event fires.
     */
    private MutationResult removeLocated(MailboxData data, MailLocation location, String mailId, InternalMailType storedType, String reason) {
        ItemStack[] inbox = data.getInboxContents().clone();
        ItemStack removed = location.item().clone();
        // location.index() comes from findLocation on this same data object, so it points at the
        // mail's slot as it was at lookup.
        inbox[location.index()] = null;
        data.setInboxContents(inbox);
        data.compactInboxContents();
        fillOpenSlotsFromQueue(data);
        save(data, reason);
        // The status comes from the reason text: "money_claim" and "admin_inbox_package_take" give
        // CLAIMED, while "restricted_mail_delete" or a null reason give DELETED.
        MailLifecycleStatus lifecycleStatus = reason != null && (reason.contains("claim") || reason.contains("take")) ? MailLifecycleStatus.CLAIMED : MailLifecycleStatus.DELETED;
        plugin.getServer().getPluginManager().callEvent(new MailboxMailLifecycleEvent(
                data.getOwnerUuid(), mailId, toApiType(storedType), lifecycleStatus, reason
        ));
        notifyLifecycleProviders(data.getOwnerUuid(), mailId, storedType, lifecycleStatus, reason);
        // The count is taken after compaction and the queue flush, so it matches the inbox that
        // was saved.
        return MutationResult.success(mailId, storedType, removed, countItems(data));
    }

    /**
     * Maps internal types to three API types. For example, BOOK_LETTER becomes LETTER, MONEY_MAIL
     * becomes MONEY, and null or any other type, COD types included, becomes PACKAGE.
     */
    private MailType toApiType(InternalMailType type) {
        if (type == null) {
            return MailType.PACKAGE;
        }
        return switch (type) {
            case PAPER_LETTER, BOOK_LETTER -> MailType.LETTER;
            case MONEY_MAIL -> MailType.MONEY;
            default -> MailType.PACKAGE;
        };
    }

    /**
     * Fires MailboxMailPreMutationEvent through the server's plugin manager and returns false when
     * a listener cancelled it; actorUuid may be null.
     */
    private boolean allowMutation(UUID ownerUuid, UUID actorUuid, String mailId, InternalMailType type,
                                  MailboxMailPreMutationEvent.Action action, String reason) {
        MailboxMailPreMutationEvent event = new MailboxMailPreMutationEvent(
                ownerUuid, actorUuid, mailId, toApiType(type), action, reason
        );
        plugin.getServer().getPluginManager().callEvent(event);
        return !event.isCancelled();
    }

    /**
     * Provider notifications are sent only when the registered API object is the concrete
     * MailboxGUIApiImpl; otherwise no provider is notified.
     */
    private void notifyLifecycleProviders(UUID ownerUuid, String mailId, InternalMailType type, MailLifecycleStatus status, String reason) {
        if (plugin.getMailboxGUIApi() instanceof MailboxGUIApiImpl api) {
            api.notifyLifecycleProviders(new MailNotificationProvider.LifecycleNotificationContext(
                    ownerUuid, mailId, toApiType(type), status, reason
            ));
        }
    }

    /**
     * Null data returns false; otherwise it returns what flushQueuedInboxItems reports.
     */
    private boolean fillOpenSlotsFromQueue(MailboxData data) {
        return data != null && data.flushQueuedInboxItems();
    }

    /**
     * Persists the mailbox only while this thread's mutationLease, set by acquireMailLock, is
     * still held; otherwise it throws, and the callers' catch blocks turn that into
     * PROVIDER_ERROR. The broadcasts are registered with afterCommit, and each is skipped when its
     * component is absent.
     */
    private void save(MailboxData data, String reason) {
        OperationLock lease = mutationLease.get();
        if (lease == null || !lease.isAcquired() || lease.isLocalOnly() && isNetworkMode())
            throw new IllegalStateException("Mailbox mutation lease was lost before persistence.");
        plugin.getMailDataManager().saveMailboxData(data);
        // A null reason is published as "mail_mutation".
        String safeReason = reason == null ? "mail_mutation" : reason;
        plugin.getStorageProvider().afterCommit(() -> {
            if (plugin.getMailboxChangeBroadcaster() != null) plugin.getMailboxChangeBroadcaster().publish(data.getOwnerUuid(), safeReason);
            if (plugin.getNetworkBridge() != null) plugin.getNetworkBridge().publishMailboxDataChanged(safeReason, data.getOwnerUuid());
            if (plugin.getVisualNotificationManager() != null) plugin.getVisualNotificationManager().reconcileMailboxData(data);
        });
    }

    /**
     * Loads through the mail data manager on every call; the lock-taking methods call it only
     * after their lease check.
     */
    private MailboxData reloadMailbox(UUID ownerUuid) {
        return plugin.getMailDataManager().loadMailboxData(ownerUuid).getMailboxData();
    }

    /**
     * Copies storage revision, last known name, inbox, queue, pending counters and notification
     * settings from source to target, one field at a time.
     */
    private void copyMutableState(MailboxData source, MailboxData target) {
        target.setStorageRevision(source.getStorageRevision());
        target.setLastKnownName(source.getLastKnownName());
        target.setInboxContents(source.getInboxContents());
        target.setQueuedInboxItems(source.getQueuedInboxItems());
        target.setPendingLetters(source.getPendingLetters());
        target.setPendingPackages(source.getPendingPackages());
        target.setPendingMoney(source.getPendingMoney());
        target.setPendingAdminLetters(source.getPendingAdminLetters());
        target.setPendingAdminPackages(source.getPendingAdminPackages());
        target.setPendingAdminMoney(source.getPendingAdminMoney());
        target.setVisualNotificationPending(source.hasVisualNotificationPending());
        target.setOfflineNotificationMode(source.getOfflineNotificationMode());
        target.setOnlineNotificationsEnabled(source.isOnlineNotificationsEnabled());
        target.setOnlineNotificationSoundEnabled(source.isOnlineNotificationSoundEnabled());
        target.setSharedAdminInboxNotificationsEnabled(source.isSharedAdminInboxNotificationsEnabled());
    }

    /**
     * Returns the first non-empty inbox slot whose metadata id equals mailId, with its index and a
     * clone of the item. Queued items are not searched, null data gives null, and mailId must not
     * be null.
     */
    private MailLocation findLocation(MailboxData data, String mailId) {
        if (data == null) return null;
        ItemStack[] inbox = data.getInboxContents();
        for (int index = 0; index < inbox.length; index++) {
            ItemStack item = inbox[index];
            if (item == null || item.getType().isAir()) continue;
            if (mailId.equals(plugin.getMailMetadataManager().getMailId(item))) {
                // The clone means later changes to location.item() do not touch the stored array.
                return new MailLocation(index, item.clone());
            }
        }
        return null;
    }

    /** Reuses a lease borrowed via withHeldOwnerLock, otherwise acquires the owner lock; remembered for save(). */
    private OperationLock acquireMailLock(UUID ownerUuid, String mailId) {
        // The lease is per owner; mailId does not affect which lease is returned.
        OperationLock held = borrowedLease.get();
        // There are three sources, in order: a borrowed lease wrapped in BorrowedOperationLock, a
        // local-only lock when there is no network bridge, or a network acquire keyed by
        // "mailbox-owner" and the owner UUID, with the argument 15.
        OperationLock lease = held != null ? new BorrowedOperationLock(held) : plugin.getNetworkBridge() == null ? OperationLock.localOnly()
                : plugin.getNetworkBridge().acquire("mailbox-owner", ownerUuid.toString(), 15);
        // The lease is recorded even when it is null or not acquired; the caller's check then
        // returns BUSY, and save would refuse this lease.
        mutationLease.set(lease);
        return lease;
    }

    /**
     * Counts only non-empty slots, unlike findMailById, which reports the array length.
     */
    private int countItems(MailboxData data) {
        int count = 0;
        for (ItemStack item : data.getInboxContents()) {
            if (item != null && !item.getType().isAir()) {
                count++;
            }
        }
        return count;
    }

    /**
     * A null list gives an empty list; null and air entries are dropped, and the rest are cloned.
     */
    private List<ItemStack> sanitizeContents(List<ItemStack> items) {
        List<ItemStack> sanitized = new ArrayList<>();
        if (items == null) {
            return sanitized;
        }
        for (ItemStack item : items) {
            if (item != null && !item.getType().isAir()) {
                sanitized.add(item.clone());
            }
        }
        return sanitized;
    }

    /**
     * A mail id is valid only when it is non-blank and UUID.fromString accepts it; a null owner
     * also fails.
     */
    private boolean isValid(UUID ownerUuid, String mailId) {
        if (ownerUuid == null || mailId == null || mailId.isBlank()) {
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
     * Network mode needs a bridge that exists and reports itself enabled; with a present but
     * disabled bridge, local-only leases pass.
     */
    private boolean isNetworkMode() {
        return plugin.getNetworkBridge() != null && plugin.getNetworkBridge().isEnabled();
    }

    /**
     * Combines the material name hash, the amount and the hash of the serialized item map as
     * ((17·31 + nameHash)·31 + amount)·31 + mapHash in long arithmetic. Null or air gives 0, and a
     * real item whose sum comes out as 0 is mapped to 1, so 0 is returned only when there is no
     * item.
     */
    public static long revisionOf(ItemStack item) {
        if (item == null || item.getType().isAir()) return 0L;
        long revision = 17L;
        revision = 31L * revision + item.getType().name().hashCode();
        revision = 31L * revision + item.getAmount();
        revision = 31L * revision + item.serialize().hashCode();
        return revision == 0L ? 1L : revision;
    }

    /**
     * The comparison rule lives in RevisionGuard.matches; the overloads that take no revision pass
     * 0L.
     */
    private boolean matchesRevision(ItemStack item, long expectedRevision) {
        return RevisionGuard.matches(expectedRevision, revisionOf(item));
    }
    /**
     * Status values shared by delivery results and mutation results.
     */
    public enum Status {
        SUCCESS, NOT_FOUND, ALREADY_CLAIMED, EXPIRED, INVALID_TYPE, REVISION_CONFLICT, BUSY, INSUFFICIENT_PAYMENT,
        ECONOMY_UNAVAILABLE, INVENTORY_PROCESSING_FAILED, PROVIDER_ERROR, VALIDATION_FAILED, BACKEND_RESTRICTED, UNSUPPORTED_ITEM, CANCELLED
    }

    /**
     * accepted() is true for any SUCCESS, including a repeated delivery where newlyDelivered is
     * false.
     */
    public record DeliveryResult(Status status, boolean newlyDelivered, String message) {
        public boolean accepted() {
            return status == Status.SUCCESS;
        }
    }

    public record MutationResult(
            Status status,
            String mailId,
            InternalMailType mailType,
            ItemStack item,
            int updatedMailboxItemCount,
            String message,
            long revision
    ) {
        /**
         * The item is cloned on construction, so the record does not share the ItemStack passed
         * in.
         */
        public MutationResult {
            item = item == null ? null : item.clone();
        }

        /**
         * The revision is computed from the returned item, so for a claim it describes the taken
         * item and for a rebuilt package it describes the new package.
         */
        public static MutationResult success(String mailId, InternalMailType type, ItemStack item, int count) {
            return new MutationResult(Status.SUCCESS, mailId, type, item, count, "Success.", revisionOf(item));
        }

        /**
         * The failure factories carry no item, type or count, and revision 0L; only
         * revisionConflict reports a revision.
         */
        public static MutationResult notFound(String mailId) {
            return new MutationResult(Status.NOT_FOUND, mailId, null, null, 0, "Mail was not found.", 0L);
        }

        public static MutationResult invalidType(String mailId) {
            return new MutationResult(Status.INVALID_TYPE, mailId, null, null, 0, "Mail type is invalid for this action.", 0L);
        }

        public static MutationResult expired(String mailId) {
            return new MutationResult(Status.EXPIRED, mailId, null, null, 0, "Mail is expired.", 0L);
        }

        public static MutationResult busy(String mailId) {
            return new MutationResult(Status.BUSY, mailId, null, null, 0, "Mailbox mail is busy.", 0L);
        }

        public static MutationResult cancelled(String mailId) {
            return new MutationResult(Status.CANCELLED, mailId, null, null, 0, "Mail mutation was cancelled.", 0L);
        }

        public static MutationResult backendRestricted(String mailId) {
            return new MutationResult(Status.BACKEND_RESTRICTED, mailId, null, null, 0, "Mail cannot be claimed on this backend.", 0L);
        }

        public static MutationResult unsupportedItem(String mailId) {
            return new MutationResult(Status.UNSUPPORTED_ITEM, mailId, null, null, 0, "Package contents are unsupported on this backend.", 0L);
        }

        public static MutationResult inventoryFailed(String mailId) {
            return new MutationResult(Status.INVENTORY_PROCESSING_FAILED, mailId, null, null, 0, "Inventory processing failed.", 0L);
        }

        public static MutationResult providerError(String mailId, String message) {
            return new MutationResult(Status.PROVIDER_ERROR, mailId, null, null, 0, message, 0L);
        }

        public static MutationResult validationFailed(String mailId, String message) {
            return new MutationResult(Status.VALIDATION_FAILED, mailId, null, null, 0, message, 0L);
        }

        /**
         * Carries the current revision of the stored item.
         */
        public static MutationResult revisionConflict(String mailId, long revision) {
            return new MutationResult(Status.REVISION_CONFLICT, mailId, null, null, 0,
                    "Mail changed after it was queried.", revision);
        }
    }

    /**
     * REMOVE_RESTRICTED differs from REMOVE only by the canDeleteRestrictedMail check in mutate;
     * REPLACE takes the replacement branch.
     */
    private enum Mutation {
        REMOVE,
        REMOVE_RESTRICTED,
        REPLACE
    }

    /**
     * The inbox array index at lookup time, plus a clone of that slot's item.
     */
    private record MailLocation(
            int index,
            ItemStack item
    ) {}


}
