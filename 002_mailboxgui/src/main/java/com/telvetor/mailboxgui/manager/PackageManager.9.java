package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.edition.OperationLock;
import com.telvetor.mailboxgui.gui.PackageReceiveGUI;
import com.telvetor.mailboxgui.model.CodPaymentPrice;
import com.telvetor.mailboxgui.model.InternalMailType;
import com.telvetor.mailboxgui.model.PackageCompatibilityResult;
import com.telvetor.mailboxgui.model.PackageReceiveContext;
import com.telvetor.mailboxgui.util.InventoryViewCompat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.stream.IntStream;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

public class PackageManager {
    private final MailboxGUIPlugin plugin;
    private final PackageReceiveGUI receiveGUI;

    private final Map<UUID, PackageReceiveContext> receiveContexts = new HashMap<>();

    private final Map<UUID, OperationLock> receiveNetworkLocks = new HashMap<>();

    private final Map<UUID, BukkitTask> pendingReceiveRefreshTasks = new HashMap<>();

    private final Set<UUID> receiveViewRefreshes = new HashSet<>();

    public void sendPackageRestrictedMessage(Player player, PackageCompatibilityResult result) {
        if (player == null) {
            return;
        }

        // An unreadable cash-on-delivery payment gets its own message, with no reason text. A null
        // result uses the default reason.
        if (result != null && result.status() == PackageCompatibilityResult.Status.COD_PAYMENT_UNREADABLE) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-payment-type-unavailable"));
            return;
        }

        String reason = result == null
                ? plugin.getMessageManager().getRawMessage(player, "restricted-package-default-reason")
                : result.reason();
        player.sendMessage(plugin.getMessageManager()
                .getMessage(player, "restricted-package-message")
                .replace("%reason%", reason));
    }

    /**
     * The sender name falls back to the online player's name and then to "Unknown". The returned
     * package carries no cash-on-delivery price and is flagged as returned.
     */
    private ItemStack createReturnedCodPackage(
            UUID senderUuid,
            Player senderPlayer,
            String senderName,
            List<ItemStack> items,
            String message
    ) {
        String safeSenderName = senderName;
        if ((safeSenderName == null || safeSenderName.isBlank()) && senderPlayer != null) {
            safeSenderName = senderPlayer.getName();
        }
        if (safeSenderName == null || safeSenderName.isBlank()) {
            safeSenderName = "Unknown";
        }

        return buildPackageInboxItem(
                safeSenderName,
                senderUuid,
                items,
                CodPaymentPrice.empty(),
                true,
                false,
                false,
                plugin.getMailLoreManager().now(),
                message
        );
    }

    /**
     * Returns true if at least one item was delivered. Null and air entries are counted as failed
     * and skipped, each item is cloned before being added, and anything that does not fit the
     * inventory is dropped at the player's feet.
     */
    private boolean deliverPackageContents(Player player, List<ItemStack> contents) {
        int deliveredCount = 0;
        int failedCount = 0;

        for (int i = 0; i < contents.size(); i++) {
            ItemStack item = contents.get(i);

            if (item == null || item.getType().isAir()) {
                failedCount++;
                plugin.getLogger().warning(
                        "[MailboxGUI] Skipped invalid package item at index " + i
                                + " while " + player.getName() + " was opening a package."
                );
                continue;
            }

            try {
                ItemStack safeItem = item.clone();
                HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(safeItem);
                leftover.values().forEach(left ->
                        player.getWorld().dropItemNaturally(player.getLocation(), left)
                );
                deliveredCount++;
            } catch (Exception ex) {
                failedCount++;
                plugin.getLogger().log(
                        Level.SEVERE,
                        "[MailboxGUI] Failed to deliver package item at index " + i
                                + " to " + player.getName() + " while opening a package.",
                        ex
                );
            }
        }

        if (failedCount > 0) {
            plugin.getLogger().warning(
                    "[MailboxGUI] Package opened for " + player.getName()
                            + " with partial recovery. Delivered: " + deliveredCount
                            + ", Failed: " + failedCount + "."
            );
        }

        return deliveredCount > 0;
    }

    public void handleReceiveClose(Player player, Inventory inventory) {
        // The context is removed first, so that refreshes and live saves that arrive later see the
        // view as closed. Any refresh still pending is cancelled for the same reason.
        PackageReceiveContext context = receiveContexts.remove(player.getUniqueId());
        OperationLock receiveLock = receiveNetworkLocks.get(player.getUniqueId());
        BukkitTask pendingRefresh = pendingReceiveRefreshTasks.remove(player.getUniqueId());
        if (pendingRefresh != null) {
            pendingRefresh.cancel();
        }
        if (context == null) {
            releaseReceiveNetworkLock(player.getUniqueId());
            return;
        }

        context.getPage();

        try {
            if (context.getSource() == PackageReceiveContext.Source.SHARED_ADMIN_INBOX) {
                reopenPackageSourceNextTick(player, context);
                return;
            }
            if (context.getSource() == PackageReceiveContext.Source.SHARED_ADMIN_INBOX || context.usesEntryClaims()) {
                reopenPackageSourceNextTick(player, context);
                return;
            }
            // Personal packages without entry claims write back the edited inventory. That is
            // allowed only while the receive lease is still valid; otherwise the edit is not
            // saved.
            if (!isReceiveLeaseValid(receiveLock)) {
                sendNetworkBusyMessage(player);
                return;
            }

            List<ItemStack> updatedContents = sanitizeContents(readDraftContents(context, inventory));

            // If the player took everything, the package is deleted instead of being stored empty.
            if (updatedContents.isEmpty()) {
                removePackageReceiveSource(player, context, "package_receive_empty");
                reopenPackageSourceNextTick(player, context);
                return;
            }

            ItemStack originalPackage = context.getPackageItem();
            if (originalPackage == null) {
                removePackageReceiveSource(player, context, "package_receive_invalid");
                reopenPackageSourceNextTick(player, context);
                return;
            }
            ItemStack rebuiltPackage = recreatePackageItemWithUpdatedContents(originalPackage, updatedContents);
            // When the package cannot be rebuilt, the original is written back. Items stay in the
            // mail rather than being lost.
            if (rebuiltPackage == null) {
                plugin.getLogger().warning("[MailboxGUI] Could not rebuild package for " + player.getName()
                        + " after receive close. Preserving the original package to prevent mail loss.");
                replacePackageReceiveSource(player, context, originalPackage, "package_receive_restore");
            } else {
                replacePackageReceiveSource(player, context, rebuiltPackage, "package_receive_update");
            }
            reopenPackageSourceNextTick(player, context);
        } finally {
            releaseReceiveNetworkLock(player.getUniqueId());
        }
    }

    /**
     * Only a viewer whose own mailbox changed gets a refresh, and only while the receive GUI is
     * still open. A burst of changes collapses into one refresh 3 ticks after the last one,
     * because each call cancels the refresh already pending.
     */
    private void scheduleReceiveLiveRefresh(UUID ownerUuid) {
        if (ownerUuid == null) {
            return;
        }

        for (Map.Entry<UUID, PackageReceiveContext> entry : List.copyOf(receiveContexts.entrySet())) {
            UUID viewerUuid = entry.getKey();
            PackageReceiveContext context = entry.getValue();
            if (context == null || context.getSource() == PackageReceiveContext.Source.SHARED_ADMIN_INBOX) {
                continue;
            }
            if (!ownerUuid.equals(viewerUuid)) {
                continue;
            }

            Player viewer = plugin.getServer().getPlayer(viewerUuid);
            if (viewer == null || !viewer.isOnline()) {
                continue;
            }

            String receiveTitle = getReceiveGUI().getTitle(viewer);
            String openTitle = InventoryViewCompat.getTitle(viewer.getOpenInventory());
            if (!receiveTitle.equals(openTitle)) {
                continue;
            }

            BukkitTask existing = pendingReceiveRefreshTasks.remove(viewerUuid);
            if (existing != null) {
                existing.cancel();
            }

            // The task removes its own map entry before refreshing, so handleReceiveClose never
            // cancels a task that has already run.
            BukkitTask task = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                pendingReceiveRefreshTasks.remove(viewerUuid);
                refreshReceiveView(viewerUuid);
            }, 3L);
            pendingReceiveRefreshTasks.put(viewerUuid, task);
        }
    }

    private void refreshReceiveView(UUID viewerUuid) {
        PackageReceiveContext context = receiveContexts.get(viewerUuid);
        if (context == null) {
            return;
        }

        Player viewer = plugin.getServer().getPlayer(viewerUuid);
        if (viewer == null || !viewer.isOnline()) {
            return;
        }

        String receiveTitle = getReceiveGUI().getTitle(viewer);
        String openTitle = InventoryViewCompat.getTitle(viewer.getOpenInventory());
        if (!receiveTitle.equals(openTitle)) {
            return;
        }

        if (context.getSource() == PackageReceiveContext.Source.SHARED_ADMIN_INBOX) {
            if (!refreshAfterEntryClaim(
                    viewer,
                    context,
                    InventoryViewCompat.getTopInventory(viewer.getOpenInventory())
            )) {
                receiveContexts.remove(viewerUuid);
                viewer.closeInventory();
                reopenPackageSourceNextTick(viewer, context);
            }
            return;
        }

        MailboxMutationService.MutationResult result = plugin.getMailboxMutationService()
                .findMailById(viewerUuid, context.getMailId());
        if (result.status() != MailboxMutationService.Status.SUCCESS
                || !isPackageItem(result.item())) {
            receiveContexts.remove(viewerUuid);
            viewer.closeInventory();
            reopenInboxNextTick(viewer, context.getPage());
            return;
        }

        List<ItemStack> liveContents = getPackageContents(result.item());
        if (liveContents == null || liveContents.isEmpty()) {
            receiveContexts.remove(viewerUuid);
            viewer.closeInventory();
            reopenInboxNextTick(viewer, context.getPage());
            return;
        }

        // A package with entry claims may stay open for inspection even when it is not claimable
        // as a whole. That requires multiversion decoding to be enabled, the package to be usable
        // on this backend, and no cash-on-delivery payment to be pending.
        boolean inspectRemaining = context.usesEntryClaims()
                && isMultiversionPayloadDecodingEnabled(result.item())
                && plugin.getMailNetworkAccessManager().canUseOnCurrentBackend(result.item())
                && !AdminPackageAccess.pendingCod(plugin, result.item());
        if (!checkPackageCompatibility(result.item()).claimable()
                && !canPartiallyClaimUnsupportedPackage(result.item())
                && !inspectRemaining) {
            receiveContexts.remove(viewerUuid);
            viewer.closeInventory();
            reopenInboxNextTick(viewer, context.getPage());
            return;
        }

        // The context is replaced before redrawing so that later claims compare against this
        // stored revision.
        receiveContexts.put(viewerUuid, context.withPackageItem(result.item()));
        if (context.usesEntryClaims()) {
            receiveGUI.refreshContents(
                    viewer,
                    InventoryViewCompat.getTopInventory(viewer.getOpenInventory()),
                    liveContents,
                    result.item()
            );
        } else {
            // Marks the reopen as a refresh, so that the close event caused by open() can be told
            // apart from the player closing the view.
            receiveViewRefreshes.add(viewerUuid);
            receiveGUI.open(viewer, liveContents, isReturnedCodPackage(result.item()), result.item());
        }
    }

    public void scheduleReceiveLiveSave(Player player, Inventory inventory) {
        if (player == null || inventory == null || !receiveContexts.containsKey(player.getUniqueId())) {
            return;
        }

        // The save runs on the next tick, so the inventory already reflects the click that
        // triggered it.
        Bukkit.getScheduler().runTask(plugin, () ->
                saveOpenReceiveContents(player, inventory, "package_receive_live_update")
        );
    }

    public void scheduleSharedAdminReceiveRefresh() {
        if (receiveContexts == null || pendingReceiveRefreshTasks == null) {
            return;
        }

        for (Map.Entry<UUID, PackageReceiveContext> entry : List.copyOf(receiveContexts.entrySet())) {
            if (entry.getValue().getSource() != PackageReceiveContext.Source.SHARED_ADMIN_INBOX) {
                continue;
            }

            UUID viewerUuid = entry.getKey();
            BukkitTask previous = pendingReceiveRefreshTasks.remove(viewerUuid);
            if (previous != null) {
                previous.cancel();
            }
            // Shared admin views use a shorter delay of 1 tick, and each new call again replaces
            // the refresh already pending.
            BukkitTask task = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                pendingReceiveRefreshTasks.remove(viewerUuid);
                refreshReceiveView(viewerUuid);
            }, 1L);
            pendingReceiveRefreshTasks.put(viewerUuid, task);
        }
    }

    public boolean handlePartialReceiveClick(Player player, int rawSlot) {
        PackageReceiveContext context = receiveContexts.get(player.getUniqueId());
        if (context == null) {
            return false;
        }
        boolean sharedAdmin = context.getSource() == PackageReceiveContext.Source.SHARED_ADMIN_INBOX;
        // Returning false hands the click back to ordinary handling. That happens only for
        // personal packages that use neither entry claims nor the partial claim of unsupported
        // content.
        if (!sharedAdmin && !context.usesEntryClaims()
                && !canPartiallyClaimUnsupportedPackage(context.getPackageItem())) {
            return false;
        }

        int index = getPackageContentSlots().indexOf(rawSlot);
        // Returning true for clicks outside the content slots still consumes the click, so filler
        // and control slots never fall through to normal inventory handling.
        if (index < 0) {
            return true;
        }
        var originalInventory = InventoryViewCompat.getTopInventory(player.getOpenInventory());
        if (sharedAdmin && !AdminPackageAccess.canClaimSharedInbox(player)) {
            return true;
        }
        // This preflight uses the cached package only for an early answer. It is repeated inside
        // the mutation lock against the stored copy.
        if (sharedAdmin && !preflightAdminContentClaim(player, context.getPackageItem())) {
            return true;
        }
        OperationLock existingLease = sharedAdmin ? null : receiveNetworkLocks.get(player.getUniqueId());
        boolean claimLease = sharedAdmin || existingLease == null;
        // Shared admin claims use a local-only lock. Personal claims reuse the lease the open view
        // already holds, or acquire a new one for this click only.
        OperationLock lease = sharedAdmin
                ? OperationLock.localOnly()
                : existingLease == null ? acquirePackageReceiveLock(player, context.getMailId()) : existingLease;
        if (!sharedAdmin && !isReceiveLeaseValid(lease)) {
            if (claimLease) {
                releaseReceiveNetworkLock(lease);
            }
            sendNetworkBusyMessage(player);
            return true;
        }
        // Single-element holders so the locked lambda can report why a claim failed
        boolean[] rejectionExplained = {false};
        boolean[] revisionConflict = {false};
        boolean[] unsupported = {false};
        MailboxMutationService.Status[] failureStatus = {MailboxMutationService.Status.BUSY};
        ItemStack taken;
        try {
            if (context.getSource() == PackageReceiveContext.Source.SHARED_ADMIN_INBOX) {
                // Shared admin mail is changed under a per-mail lock held by the admin inbox
                // manager, not under a player lease, so every step below re-reads and re-checks
                // the stored item while the lock is held.
                taken = plugin.getAdminInboxManager().withMailMutationLock(context.getMailId(), () -> {
                    plugin.getAdminInboxManager().invalidateCache();
                    var latest = plugin.getAdminInboxManager().findByMailId(context.getMailId());
                    if (latest.status() != AdminInboxManager.Status.SUCCESS) {
                        failureStatus[0] = latest.status() == AdminInboxManager.Status.NOT_FOUND
                                ? MailboxMutationService.Status.NOT_FOUND
                                : MailboxMutationService.Status.PROVIDER_ERROR;
                        return null;
                    }
                    ItemStack stored = latest.item();
                    // The cache is invalidated above so that this compares the freshest stored
                    // copy against the revision the player saw. Any difference aborts the claim.
                    if (MailboxMutationService.revisionOf(stored)
                            != MailboxMutationService.revisionOf(context.getPackageItem())) {
                        revisionConflict[0] = true;
                        return null;
                    }
                    if (!preflightAdminContentClaim(player, stored)) {
                        rejectionExplained[0] = true;
                        return null;
                    }
                    if (plugin.getMailMetadataManager().isExpired(stored)) {
                        failureStatus[0] = MailboxMutationService.Status.EXPIRED;
                        return null;
                    }
                    List<ItemStack> contents = getPackageInspectionContents(stored);
                    if (contents == null) {
                        failureStatus[0] = MailboxMutationService.Status.VALIDATION_FAILED;
                        return null;
                    }
                    // The click index refers to the layout shown when the view was drawn. If the
                    // stored package has since shrunk, this is treated as a revision conflict, not
                    // as a bounds error.
                    if (index >= contents.size()) {
                        revisionConflict[0] = true;
                        return null;
                    }
                    // Unsupported, null and placeholder entries are refused, so a player cannot
                    // take an item this server cannot represent.
                    if (isUnsupportedPackageContent(stored, index, contents.get(index))
                            || contents.get(index) == null
                            || isUnsupportedPackageContentPlaceholder(contents.get(index))) {
                        unsupported[0] = true;
                        return null;
                    }
                    if (plugin.getMailMetadataManager().getMailType(stored) == InternalMailType.COD_ITEM_CURRENCY_PAYMENT
                            && isPackageExperienceItem(contents.get(index))) {
                        failureStatus[0] = MailboxMutationService.Status.INVALID_TYPE;
                        return null;
                    }

                    ItemStack claimed = contents.get(index).clone();
                    List<Integer> retained = IntStream.range(0, contents.size())
                            .filter(itemIndex -> itemIndex != index)
                            .boxed()
                            .toList();
                    // The package is rebuilt from every inspection index except the claimed one.
                    // For example, with 3 entries and a claim at index 1, indexes [0, 2] are kept.
                    ItemStack replacement = retained.isEmpty() ? null : retainPackageInspectionContents(stored, retained);
                    if (!retained.isEmpty()
                            && (replacement == null || replacement.getType().isAir())) {
                        failureStatus[0] = MailboxMutationService.Status.VALIDATION_FAILED;
                        return null;
                    }
                    // Claiming the last entry deletes the mail outright instead of storing an
                    // empty package.
                    var saved = retained.isEmpty()
                            ? plugin.getAdminInboxManager().removeByMailId(context.getMailId())
                            : plugin.getAdminInboxManager().replaceMailById(context.getMailId(), replacement);
                    // This is set before the save result is checked. It only matters when the save
                    // fails: BUSY maps to BUSY and every other non-success maps to PROVIDER_ERROR.
                    failureStatus[0] = saved.status() == AdminInboxManager.Status.BUSY
                            ? MailboxMutationService.Status.BUSY
                            : MailboxMutationService.Status.PROVIDER_ERROR;
                    return saved.status() == AdminInboxManager.Status.SUCCESS ? claimed : null;
                }, null);
            } else {
                // For personal mail, the claim runs under the held owner lease. It passes the
                // revision of the package the player is looking at, so a package changed since the
                // view was drawn gives REVISION_CONFLICT instead of taking the wrong entry.
                var result = plugin.getMailboxMutationService().withHeldOwnerLock(lease, () ->
                        plugin.getMailboxMutationService().claimPackageContentById(
                                player.getUniqueId(), context.getMailId(), index,
                                MailboxMutationService.revisionOf(context.getPackageItem()), player));
                taken = result.status() == MailboxMutationService.Status.SUCCESS ? result.item() : null;
                failureStatus[0] = result.status();
                revisionConflict[0] = result.status() == MailboxMutationService.Status.REVISION_CONFLICT;
                unsupported[0] = result.status() == MailboxMutationService.Status.UNSUPPORTED_ITEM;
            }
        } catch (RuntimeException failure) {
            taken = null;
            failureStatus[0] = MailboxMutationService.Status.PROVIDER_ERROR;
            plugin.getLogger().warning("Package entry claim failed for mail " + context.getMailId()
                    + " (" + failure.getClass().getSimpleName() + "). No reward was issued.");
        } finally {
            // The lease is released only if this call acquired it. A lease that came from
            // receiveNetworkLocks stays with the open view and is released when the view closes.
            if (claimLease) {
                releaseReceiveNetworkLock(lease);
            }
        }
        if (taken == null) {
            // A revision conflict or a preflight rejection ends silently here: the preflight
            // already sent its own message, and a conflict is answered by the refresh below. A
            // CANCELLED status also sends nothing.
            if (!rejectionExplained[0] && !revisionConflict[0]) {
                if (unsupported[0]) {
                    sendPackageRestrictedMessage(player, checkPackageCompatibility(context.getPackageItem()));
                } else if (failureStatus[0] == MailboxMutationService.Status.BACKEND_RESTRICTED) {
                    plugin.getMailNetworkAccessManager().sendRestrictedMessage(player, context.getPackageItem());
                } else if (failureStatus[0] == MailboxMutationService.Status.BUSY) {
                    sendNetworkBusyMessage(player);
                } else if (failureStatus[0] != MailboxMutationService.Status.CANCELLED) {
                    player.sendMessage(plugin.getMessageManager().getMessage(player,
                            failureStatus[0] == MailboxMutationService.Status.EXPIRED
                                    ? "admin-package-view-expired"
                                    : failureStatus[0] == MailboxMutationService.Status.NOT_FOUND
                                            ? "admin-package-view-no-longer-available"
                                            : "admin-package-view-claim-failed"));
                }
            }
            // A revision conflict or a vanished mail means the open view is stale. It is redrawn
            // from storage, and if that fails the player is sent back to the package source.
            if ((revisionConflict[0] || failureStatus[0] == MailboxMutationService.Status.NOT_FOUND)
                    && !refreshAfterEntryClaim(player, context, originalInventory)) {
                receiveContexts.remove(player.getUniqueId());
                player.closeInventory();
                reopenPackageSourceNextTick(player, context);
            }
            return true;
        }
        // At this point storage already reflects the removal. A delivery exception is only logged
        // and nothing is rolled back, so the entry is not put back into the package.
        try {
            if (isPackageExperienceItem(taken)) {
                player.giveExp(getPackageExperienceAmount(taken));
            } else {
                for (ItemStack overflow : player.getInventory().addItem(taken.clone()).values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), overflow);
                }
            }
        } catch (RuntimeException failure) {
            plugin.getLogger().severe("Package content claim committed but player inventory delivery failed; "
                    + "inspect storage backups before recovery: " + context.getMailId());
        }
        // Reached only after the claim has committed and been delivered. If the view cannot be
        // redrawn because the mail is gone, emptied or unreadable, the context is dropped, the
        // inventory closed, any held receive lease released, and the package source reopened on
        // the next tick.
        if (!refreshAfterEntryClaim(player, context, originalInventory)) {
            receiveContexts.remove(player.getUniqueId());
            player.closeInventory();
            releaseReceiveNetworkLock(player.getUniqueId());
            reopenPackageSourceNextTick(player, context);
        }
        return true;
    }

    private boolean refreshAfterEntryClaim(
            Player player,
            PackageReceiveContext context,
            Inventory originalInventory
    ) {
        // When the player has since closed or replaced the view, true is returned. That tells the
        // caller there is nothing to tear down, and the newer view is left alone.
        if (receiveContexts.get(player.getUniqueId()) != context
                || InventoryViewCompat.getTopInventory(player.getOpenInventory()) != originalInventory) {
            return true;
        }

        ItemStack remaining;
        if (context.getSource() == PackageReceiveContext.Source.SHARED_ADMIN_INBOX) {
            var latest = plugin.getAdminInboxManager().findByMailId(context.getMailId());
            remaining = latest.status() == AdminInboxManager.Status.SUCCESS ? latest.item() : null;
        } else {
            var latest = plugin.getMailboxMutationService().findMailById(
                    player.getUniqueId(), context.getMailId());
            remaining = latest.status() == MailboxMutationService.Status.SUCCESS ? latest.item() : null;
        }

        if (remaining == null || !isPackageItem(remaining)) {
            return false;
        }
        List<ItemStack> contents = getPackageInspectionContents(remaining);
        if (contents == null || contents.isEmpty()) {
            return false;
        }
        // The same check runs again after the storage lookup, since the view may have changed
        // while the remaining package was being read.
        if (receiveContexts.get(player.getUniqueId()) != context
                || InventoryViewCompat.getTopInventory(player.getOpenInventory()) != originalInventory) {
            return true;
        }

        // The context is refreshed with the new package so that the next claim sends the revision
        // that is now stored.
        receiveContexts.put(player.getUniqueId(), context.withPackageItem(remaining));
        receiveGUI.refreshContents(player, originalInventory, contents, remaining);
        return true;
    }

    private boolean preflightAdminContentClaim(Player player, ItemStack item) {
        if (!plugin.getMailNetworkAccessManager().canUseOnCurrentBackend(item)) {
            plugin.getMailNetworkAccessManager().sendRestrictedMessage(player, item);
            return false;
        }
        if (AdminPackageAccess.pendingCod(plugin, item)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-open-from-inbox"));
            return false;
        }
        if (!AdminPackageAccess.allowsContentClaim(plugin, item, true)) {
            sendPackageRestrictedMessage(player, checkPackageCompatibility(item));
            return false;
        }
        return true;
    }

}
