package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.api.type.MailDeliveryOrigin;
import com.telvetor.mailboxgui.api.type.MailDeliveryType;
import com.telvetor.mailboxgui.edition.OperationLock;
import com.telvetor.mailboxgui.model.CodPaymentPrice;
import com.telvetor.mailboxgui.model.CodReturnDestination;
import com.telvetor.mailboxgui.model.InternalMailOrigin;
import com.telvetor.mailboxgui.model.InternalMailType;
import com.telvetor.mailboxgui.model.MailboxData;
import com.telvetor.mailboxgui.model.PackageCompatibilityResult;
import com.telvetor.mailboxgui.model.PackagePreviewContext;
import com.telvetor.mailboxgui.model.PackageReceiveContext;
import com.telvetor.mailboxgui.storage.MailStorageProvider;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * 处理邮箱包裹物品的识别、打开和内容领取逻辑。
 */
public class PackageManager {

    private final MailboxGUIPlugin plugin;
    private final MailboxManager mailboxManager;
    private final Map<UUID, PackagePreviewContext> previewContexts = new HashMap<>();
    private final Map<UUID, PackageReceiveContext> receiveContexts = new HashMap<>();
    private final Map<UUID, OperationLock> receiveNetworkLocks = new HashMap<>();

    private void refreshCodMailboxCache(UUID owner) {
        try {
            // Any failure or missing data drops the cached entry rather than keeping a possibly
            // stale copy. The next access then reloads from storage.
            MailboxData current = plugin.getMailDataManager().loadMailboxData(owner).getMailboxData();
            if (current == null) {
                plugin.getMailboxManager().forgetPlayerData(owner);
            } else {
                plugin.getMailboxManager().cacheMailboxData(current);
            }
        } catch (RuntimeException failure) {
            plugin.getMailboxManager().forgetPlayerData(owner);
            plugin.getLogger().warning("Cannot refresh COD mailbox cache for " + owner + ": " + failure.getMessage());
        }
    }

    private void requireCodLeases(OperationLock owner, OperationLock payout, boolean payoutRequired,
            OperationLock admin, boolean adminRequired) {
        // Payout and admin leases are checked only when the caller marks them as required. The
        // owner lease is always required.
        if (!isReceiveLeaseValid(owner)
                || (payoutRequired && !isReceiveLeaseValid(payout))
                || (adminRequired && !isReceiveLeaseValid(admin))) {
            throw new IllegalStateException("COD transaction lease was lost before commit.");
        }
    }

    private void refundCodDebit(Player player, String mailId, double amount,
            boolean vaultWithdrawn, boolean inventoryTouched, ItemStack[] inventoryBefore, int experienceBefore) {
        RuntimeException recoveryFailure = null;
        if (inventoryTouched) {
            try {
                player.getInventory().setStorageContents(inventoryBefore);
                setPlayerTotalExperience(player, experienceBefore);
                player.updateInventory();
            } catch (RuntimeException failure) {
                recoveryFailure = new IllegalStateException(
                    "COD item/XP restoration failed for buyer " + player.getUniqueId()
                        + ", mail " + mailId + ". Manual recovery is required.", failure);
                plugin.getLogger().severe(recoveryFailure.getMessage());
            }
        }

        // The refund runs only when the money was actually withdrawn. A false return from deposit
        // is treated like an exception, so both paths produce the same severe log and
        // manual-recovery message.
        try {
            if (vaultWithdrawn && !plugin.getEconomyHookManager().deposit(player, amount)) {
                throw new IllegalStateException("Vault refund returned failure.");
            }
        } catch (RuntimeException failure) {
            IllegalStateException refundFailure = new IllegalStateException(
                "COD database failure refund FAILED for buyer " + player.getUniqueId()
                    + ", mail " + mailId + ", amount " + amount
                    + ". Manual economy recovery is required; do not retry without checking the balance.", failure);
            plugin.getLogger().severe(refundFailure.getMessage());
            if (recoveryFailure == null) {
                recoveryFailure = refundFailure;
            } else {
                recoveryFailure.addSuppressed(refundFailure);
            }
        }

        if (recoveryFailure != null) {
            throw recoveryFailure;
        }
    }

    private void addCodAdminPaymentOrThrow(ItemStack item) {
        if (item == null) {
            return;
        }
        // ALREADY_EXISTS counts as success, so retrying a payout that already landed does not fail
        // the transaction. A null item means there is nothing to pay and nothing to check.
        AdminInboxManager.OperationResult result = plugin.getAdminInboxManager().addMail(item);
        if (result.status() != AdminInboxManager.Status.SUCCESS && result.status() != AdminInboxManager.Status.ALREADY_EXISTS) {
            throw new IllegalStateException("COD Shared Admin Inbox payout failed: " + result.status() + " / " + result.message());
        }
    }

    private void restoreCodPlayerSnapshot(UUID owner, YamlConfiguration snapshot) {
        MailStorageProvider storage = plugin.getStorageProvider();
        // Keep the currently stored revision; everything else comes from the snapshot.
        snapshot.set(
            "mailboxgui.storage-revision",
            storage.loadPlayerData(owner).getLong("mailboxgui.storage-revision")
        );
        storage.savePlayerData(owner, snapshot);
        // Reloads from storage after saving so the cache reflects exactly what was persisted.
        mailboxManager.cacheMailboxData(plugin.getMailDataManager().loadMailboxData(owner).getMailboxData());
    }

    private ItemStack createCodItemCurrencyPaymentPackage(String buyerName, UUID buyerUuid, List<ItemStack> paymentContents) {
        String safeBuyerName = buyerName != null && !buyerName.isBlank() ? buyerName : "Unknown";
        ItemStack packageItem = buildPackageInboxItem(
            safeBuyerName,
            buyerUuid,
            paymentContents,
            CodPaymentPrice.empty(),
            false,
            false,
            false,
            plugin.getMailLoreManager().now()
        );
        if (packageItem == null || packageItem.getType().isAir()) {
            return null;
        }

        // The payment package is recoloured and renamed after being built as a normal package so
        // it stands out as a COD item payment.
        packageItem.setType(Material.PURPLE_SHULKER_BOX);
        ItemMeta meta = packageItem.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(plugin.getMessageManager().getRawMessage("item-package-cod-item-payment-name"));
            packageItem.setItemMeta(meta);
        }
        return packageItem;
    }

    private boolean hasRequiredCodItemCurrency(Player player, List<ItemStack> requiredItems) {
        if (player == null) {
            return false;
        }

        int requiredExperience = getRequiredCodPaymentExperience(requiredItems);
        if (requiredExperience > 0 && getPlayerTotalExperience(player) < requiredExperience) {
            return false;
        }

        // Works on clones of both the requirements and each inventory stack, so this check never
        // changes the player's inventory.
        List<ItemStack> remainingItems = copyRequiredCodPaymentInventoryItems(requiredItems);
        for (ItemStack inventoryItem : player.getInventory().getStorageContents()) {
            if (remainingItems.isEmpty()) {
                return true;
            }
            if (inventoryItem == null || inventoryItem.getType().isAir()) {
                continue;
            }
            ItemStack availableItem = inventoryItem.clone();
            reduceRequiredCodInventoryItems(remainingItems, availableItem);
        }
        return remainingItems.isEmpty();
    }

    private boolean removeRequiredCodItemCurrency(Player player, List<ItemStack> requiredItems) {
        if (player == null || !hasRequiredCodItemCurrency(player, requiredItems)) {
            return false;
        }

        // XP is taken before items. If a later item pass came up short, the XP would already be
        // gone. The hasRequiredCodItemCurrency check above is what keeps both passes consistent.
        int requiredExperience = getRequiredCodPaymentExperience(requiredItems);
        if (requiredExperience > 0 && !removeExperience(player, requiredExperience)) {
            return false;
        }

        List<ItemStack> remainingItems = copyRequiredCodPaymentInventoryItems(requiredItems);
        // The inventory is changed on a copied storage array and written back only when every
        // requirement was met. A partial item removal never reaches the real inventory.
        ItemStack[] storageContents = player.getInventory().getStorageContents();
        for (int slot = 0; slot < storageContents.length && !remainingItems.isEmpty(); slot++) {
            ItemStack inventoryItem = storageContents[slot];
            if (inventoryItem == null || inventoryItem.getType().isAir()) {
                continue;
            }

            int originalAmount = inventoryItem.getAmount();
            int remainingAmount = reduceRequiredCodInventoryItems(remainingItems, inventoryItem);
            if (remainingAmount != originalAmount) {
                if (remainingAmount <= 0) {
                    storageContents[slot] = null;
                } else {
                    inventoryItem.setAmount(remainingAmount);
                    storageContents[slot] = inventoryItem;
                }
            }
        }

        if (!remainingItems.isEmpty()) {
            return false;
        }

        player.getInventory().setStorageContents(storageContents);
        player.updateInventory();
        return true;
    }

    /**
     * Returns 0 for empty inputs. Callers that compare the result with the original amount
     * therefore see every unit as consumed when there is no requirement list. Callers must only
     * pass non-empty stacks.
     */
    private int reduceRequiredCodInventoryItems(List<ItemStack> remainingItems, ItemStack availableItem) {
        if (remainingItems == null || remainingItems.isEmpty() || availableItem == null || availableItem.getType().isAir()) {
            return 0;
        }

        // Returns the part of availableItem's stack that no requirement consumed. Requirement
        // entries are mutated in place: they are decremented, or removed when met. For example, a
        // stack of 10 against requirements of 4 and then 3 similar items returns 3 and empties
        // both entries.
        int availableAmount = Math.max(0, availableItem.getAmount());
        for (int index = 0; index < remainingItems.size() && availableAmount > 0; index++) {
            ItemStack requiredItem = remainingItems.get(index);
            // Null or air requirement entries are pruned as they are met. The index steps back
            // after every removal so the next element is not skipped.
            if (requiredItem == null || requiredItem.getType().isAir()) {
                remainingItems.remove(index);
                index--;
                continue;
            }

            if (!availableItem.isSimilar(requiredItem)) {
                continue;
            }

            // A requirement amount of zero or less still counts as needing one item, so an entry
            // can never be satisfied for free.
            int requiredAmount = Math.max(1, requiredItem.getAmount());
            int removedAmount = Math.min(availableAmount, requiredAmount);
            availableAmount -= removedAmount;
            requiredAmount -= removedAmount;
            if (requiredAmount <= 0) {
                remainingItems.remove(index);
                index--;
            } else {
                requiredItem.setAmount(requiredAmount);
            }
        }

        return availableAmount;
    }

    private List<ItemStack> copyRequiredCodPaymentInventoryItems(List<ItemStack> requiredItems) {
        List<ItemStack> copy = new ArrayList<>();
        if (requiredItems == null) {
            return copy;
        }
        for (ItemStack item : requiredItems) {
            // Experience entries are handled separately by getRequiredCodPaymentExperience, so
            // they are left out of the item-matching list.
            if (item == null || item.getType().isAir() || isPackageExperienceItem(item)) {
                continue;
            }
            copy.add(item.clone());
        }
        return copy;
    }

    private int getRequiredCodPaymentExperience(List<ItemStack> requiredItems) {
        int total = 0;
        if (requiredItems == null) {
            return total;
        }
        for (ItemStack item : requiredItems) {
            if (isPackageExperienceItem(item)) {
                total += getPackageExperienceAmount(item);
            }
        }
        // Clamped at zero so that negative experience amounts on payment items cannot produce a
        // negative requirement.
        return Math.max(0, total);
    }

    public void handlePreviewCancel(Player player) {
        // Cancel removes the context before reopening, so a second cancel just closes the
        // inventory.
        PackagePreviewContext context = previewContexts.remove(player.getUniqueId());
        if (context == null) {
            player.closeInventory();
            return;
        }
        plugin.getInboxManager().beginInternalTransition(player.getUniqueId());
        reopenInboxNextTick(player, context.getPage());
    }

    public void handlePreviewDecline(Player player) {
        PackagePreviewContext context = previewContexts.get(player.getUniqueId());
        if (context == null) {
            player.closeInventory();
            return;
        }

        ItemStack packageItem = context.getPackageItem();
        if (packageItem == null) {
            previewContexts.remove(player.getUniqueId());
            player.closeInventory();
            return;
        }

        PackageCompatibilityResult compatibility = checkPackageCompatibility(packageItem);
        if (!compatibility.claimable()) {
            sendPackageRestrictedMessage(player, compatibility);
            plugin.getInboxManager().beginInternalTransition(player.getUniqueId());
            reopenInboxNextTick(player, context.getPage());
            previewContexts.remove(player.getUniqueId());
            return;
        }

        if (isCodPackage(packageItem) && !canProcessCodPaymentPrice(packageItem)) {
            player.sendMessage(plugin.getMessageManager().getMessage(
                player,
                "package-cod-payment-type-unavailable"
            ));
            plugin.getInboxManager().beginInternalTransition(player.getUniqueId());
            reopenInboxNextTick(player, context.getPage());
            previewContexts.remove(player.getUniqueId());
            return;
        }

        // The COD lock is released by try-with-resources on every path, including the early
        // returns. The stored mail is reread under the lock so that a package changed by another
        // server, and so carrying a different revision, is refused instead of being acted on
        // stale.
        try (OperationLock lock = acquireCodTransactionLock(player, context)) {
            if (!isReceiveLeaseValid(lock)) {
                sendNetworkBusyMessage(player);
                plugin.getInboxManager().beginInternalTransition(player.getUniqueId());
                reopenInboxNextTick(player, context.getPage());
                return;
            }
            MailboxMutationService.MutationResult latest = plugin.getMailboxMutationService()
                .findMailById(player.getUniqueId(), context.getMailId());
            if (latest.status() != MailboxMutationService.Status.SUCCESS
                || MailboxMutationService.revisionOf(latest.item()) != MailboxMutationService.revisionOf(packageItem)) {
                // The preview context is kept here, unlike the restricted and unavailable
                // branches, so the player can retry from the same preview.
                sendNetworkBusyMessage(player);
                return;
            }
            plugin.getMailboxMutationService().withHeldOwnerLock(lock, () -> {
                handlePreviewDeclineLocked(player, context, packageItem);
                return null;
            });
        }
    }

    private void handlePreviewDeclineLocked(Player player, PackagePreviewContext context, ItemStack packageItem) {

        boolean adminOrigin = isAdminOriginPackage(packageItem);
        // Admin-inbox return is used only when the package is marked for it and its destination is
        // ADMIN_INBOX. In that case it takes priority over returning to the sender.
        boolean returnPackageToAdminInbox = plugin.getMailMetadataManager().isCodDeclinedExpiredReturnToAdminInbox(packageItem)
            && plugin.getMailMetadataManager().getCodReturnDestination(packageItem) == CodReturnDestination.ADMIN_INBOX;
        if (returnPackageToAdminInbox) {
            // The COD mail is removed only after the admin inbox accepted the return. On failure
            // the mail stays, so nothing is lost.
            if (returnCodPackageToAdminInbox(player, context.getMailId(), packageItem, "DECLINED", player.getName())) {
                plugin.getMailboxMutationService().removeMailById(
                    player.getUniqueId(),
                    context.getMailId(),
                    InternalMailType.COD_PACKAGE,
                    "cod_decline_admin_inbox"
                );
                previewContexts.remove(player.getUniqueId());
                player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-declined"));
                plugin.getInboxManager().beginInternalTransition(player.getUniqueId());
                reopenInboxNextTick(player, context.getPage());
            } else {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "package-return-failed"));
            }
            return;
        }

        // Player-sent packages always go back to the sender. Admin-origin ones go back only when
        // the metadata asks for it; otherwise they are simply discarded.
        boolean returnPackageToSender = !adminOrigin || shouldReturnCodPaymentToSender(packageItem);
        if (!returnPackageToSender) {
            plugin.getMailboxMutationService().removeMailById(
                player.getUniqueId(),
                context.getMailId(),
                InternalMailType.COD_PACKAGE,
                "cod_decline"
            );
            previewContexts.remove(player.getUniqueId());
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-declined"));
            plugin.getInboxManager().beginInternalTransition(player.getUniqueId());
            reopenInboxNextTick(player, context.getPage());
            return;
        }

        UUID senderUuid = getSenderUuid(packageItem);
        if (senderUuid == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-invalid"));
            return;
        }

        MailboxData senderData = mailboxManager.getMailboxData(senderUuid);
        // Admin-origin packages may name a sender with no mailbox yet, so one is obtained or
        // created for it. Player senders must already have a mailbox.
        if (senderData == null && adminOrigin) {
            senderData = getOrCreateApiCodPaymentSenderData(packageItem, senderUuid);
        }
        if (senderData == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-return-failed"));
            return;
        }

        List<ItemStack> contents = getPackageContents(packageItem);
        if (contents == null || contents.isEmpty()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-invalid"));
            return;
        }

        OfflinePlayer sender = Bukkit.getOfflinePlayer(senderUuid);
        Player senderPlayer = sender.getPlayer();
        String senderName = senderPlayer != null ? senderPlayer.getName() : (sender.getName() == null ? "Unknown" : sender.getName());
        ItemStack returnedPackage = createReturnedCodPackage(
            senderUuid,
            senderPlayer,
            senderName,
            contents,
            plugin.getMailLoreManager().getAttachedMessage(packageItem)
        );
        if (returnedPackage == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-return-failed"));
            return;
        }

        ItemStack deliveredReturnedPackage = plugin.getMailMetadataManager().prepareNewMailItem(
            returnedPackage,
            InternalMailType.RETURNED_COD_PACKAGE,
            InternalMailOrigin.SYSTEM,
            System.currentTimeMillis(),
            senderUuid == null ? CodReturnDestination.NONE : CodReturnDestination.PLAYER,
            false,
            false
        );
        // The returned package is saved to the sender before the buyer's COD mail is removed. A
        // failure in between can leave both copies, but never neither.
        senderData.addInboxItem(deliveredReturnedPackage);
        plugin.getMailDataManager().saveMailboxData(senderData);
        if (plugin.getMailboxChangeBroadcaster() != null) {
            plugin.getMailboxChangeBroadcaster().publish(senderUuid, "cod_package_returned");
        }
        plugin.getMailNotificationManager().notifyPackageDelivered(senderUuid);
        plugin.getMailDeliveryEventManager().fireIndividualDelivery(
            senderUuid,
            senderData.getLastKnownName(),
            player.getUniqueId(),
            player.getName(),
            MailDeliveryOrigin.PLAYER,
            MailDeliveryType.RETURNED_COD_PACKAGE,
            0.0D,
            0.0D,
            false,
            false,
            plugin.getMailMetadataManager().getMailId(deliveredReturnedPackage)
        );
        plugin.getMailboxMutationService().removeMailById(
            player.getUniqueId(),
            context.getMailId(),
            InternalMailType.COD_PACKAGE,
            "cod_decline"
        );
        previewContexts.remove(player.getUniqueId());
        player.sendMessage(plugin.getMessageManager().getMessage(player, "package-cod-declined"));
        plugin.getInboxManager().beginInternalTransition(player.getUniqueId());
        reopenInboxNextTick(player, context.getPage());
    }

    public boolean returnCodPackageToAdminInbox(Player actor, String sourceCodMailId, ItemStack packageItem, String reason) {
        return returnCodPackageToAdminInbox(actor, sourceCodMailId, packageItem, reason, null);
    }

    public boolean returnCodPackageToAdminInbox(Player actor, String sourceCodMailId, ItemStack packageItem, String reason, String returnFromName) {
        if (packageItem == null || !isPackageItem(packageItem)) {
            return false;
        }
        // Skips the work if a return for the same source mail and reason already exists, which
        // makes repeated calls idempotent.
        if (sourceCodMailId != null
            && plugin.getAdminInboxManager().findReturnBySource(sourceCodMailId, reason).status() == AdminInboxManager.Status.SUCCESS) {
            return true;
        }

        List<ItemStack> contents = getPackageContents(packageItem);
        if (contents == null || contents.isEmpty()) {
            return false;
        }

        String senderName = returnFromName;
        if (senderName == null || senderName.isBlank()) {
            senderName = getSenderName(packageItem);
        }
        if (senderName == null || senderName.isBlank()) {
            senderName = "Unknown";
        }
        ItemStack returnedPackage = buildPackageInboxItem(
            senderName,
            getSenderUuid(packageItem),
            contents,
            CodPaymentPrice.empty(),
            true,
            true,
            false,
            plugin.getMailLoreManager().now(),
            plugin.getMailLoreManager().getAttachedMessage(packageItem)
        );
        if (returnedPackage == null || returnedPackage.getType().isAir()) {
            return false;
        }
        ItemStack deliveredReturnedPackage = plugin.getMailMetadataManager().prepareNewMailItem(
            returnedPackage,
            InternalMailType.RETURNED_COD_PACKAGE,
            InternalMailOrigin.SYSTEM,
            System.currentTimeMillis(),
            CodReturnDestination.NONE,
            false,
            false
        );
        plugin.getMailMetadataManager().setSourceCodMailId(deliveredReturnedPackage, sourceCodMailId);
        plugin.getMailMetadataManager().setCodTransactionId(
            deliveredReturnedPackage,
            sourceCodMailId == null || sourceCodMailId.isBlank() ? UUID.randomUUID().toString() : sourceCodMailId
        );
        plugin.getMailMetadataManager().setCodReturnReason(deliveredReturnedPackage, reason);
        AdminInboxManager.OperationResult result = plugin.getAdminInboxManager().addMail(deliveredReturnedPackage);
        return result.status() == AdminInboxManager.Status.SUCCESS || result.status() == AdminInboxManager.Status.ALREADY_EXISTS;
    }

    private OperationLock acquirePackageReceiveLock(Player player, String mailId) {
        if (player == null) {
            return OperationLock.denied("invalid-package-owner");
        }
        return plugin.getNetworkBridge() == null
            ? OperationLock.localOnly()
            : plugin.getNetworkBridge().acquire("mailbox-owner", player.getUniqueId().toString(), 30);
    }

    private boolean isReceiveLeaseValid(OperationLock lock) {
        // A local-only lock is treated as valid only while no network bridge is present or
        // enabled. When cross-server coordination is active, a local lock must not authorise a
        // change.
        return lock != null
            && lock.isAcquired()
            && (!lock.isLocalOnly() || plugin.getNetworkBridge() == null || !plugin.getNetworkBridge().isEnabled());
    }

    public boolean isReceiveSessionLeaseValid(Player player) {
        if (player == null) {
            return false;
        }
        PackageReceiveContext context = receiveContexts.get(player.getUniqueId());
        // Shared admin inbox sessions are authorised by permission rather than a lease.
        // Entry-claim sessions rely on per-entry claims, so neither needs the stored network lock.
        if (context != null && context.getSource() == PackageReceiveContext.Source.SHARED_ADMIN_INBOX) {
            return AdminPackageAccess.canInspectSharedInbox(player);
        }
        if (context != null && context.usesEntryClaims()) {
            return true;
        }
        return isReceiveLeaseValid(receiveNetworkLocks.get(player.getUniqueId()));
    }

    private OperationLock removeReceiveNetworkLock(UUID playerUuid) {
        if (playerUuid == null) {
            return null;
        }
        return receiveNetworkLocks.remove(playerUuid);
    }

    private void releaseReceiveNetworkLock(UUID playerUuid) {
        releaseReceiveNetworkLock(removeReceiveNetworkLock(playerUuid));
    }

    private void releaseReceiveNetworkLock(OperationLock lock) {
        if (lock != null) {
            lock.release();
        }
    }

    private OperationLock acquireCodTransactionLock(Player player, PackagePreviewContext context) {
        if (player == null || context == null) {
            return OperationLock.denied("invalid-cod-owner");
        }
        return plugin.getNetworkBridge() == null
            ? OperationLock.localOnly()
            : plugin.getNetworkBridge().acquireCodTransactionLock(player.getUniqueId(), context.getMailId());
    }

    private void sendNetworkBusyMessage(Player player) {
        if (player == null) {
            return;
        }
        player.sendMessage(plugin.getMessageManager().getMessage(player, "package-network-busy"));
    }
}
