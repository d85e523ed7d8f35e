package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.api.event.MailboxMailPreMutationEvent;
import com.telvetor.mailboxgui.api.type.MailDeliveryOrigin;
import com.telvetor.mailboxgui.api.type.MailDeliveryType;
import com.telvetor.mailboxgui.api.type.MailType;
import com.telvetor.mailboxgui.edition.OperationLock;
import com.telvetor.mailboxgui.model.CodPaymentPrice;
import com.telvetor.mailboxgui.model.CodReturnDestination;
import com.telvetor.mailboxgui.model.InternalMailOrigin;
import com.telvetor.mailboxgui.model.InternalMailType;
import com.telvetor.mailboxgui.model.MailboxData;
import com.telvetor.mailboxgui.model.PackageCompatibilityResult;
import com.telvetor.mailboxgui.model.PackagePreviewContext;
import com.telvetor.mailboxgui.storage.MailStorageProvider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PackageManager {

    private final MailboxGUIPlugin plugin;
    private final MailboxManager mailboxManager;

    private final Map<UUID, PackagePreviewContext> previewContexts = new HashMap<>();
    private final CodPaymentParser codPaymentParser;

    public void handlePreviewAccept(Player player) {
        PackagePreviewContext context = previewContexts.get(player.getUniqueId());

        if (context == null) {
            player.closeInventory();
            return;
        }

        ItemStack packageItem = context.getPackageItem();

        if (packageItem != null && isCodPackage(packageItem)) {
            PackageCompatibilityResult compatibility = checkPackageCompatibility(packageItem);
            // A COD package that cannot be claimed, fully or in part, sends the player back to the
            // inbox and drops the preview.
            if (!compatibility.claimable()
                    && !canPartiallyClaimUnsupportedPackage(packageItem)) {
                sendPackageRestrictedMessage(player, compatibility);
                plugin.getInboxManager().beginInternalTransition(player.getUniqueId());
                reopenInboxNextTick(player, context.getPage());
                previewContexts.remove(player.getUniqueId());
                return;
            }
            if (!canProcessCodPaymentPrice(packageItem)) {
                player.sendMessage(plugin.getMessageManager()
                        .getMessage(player, "package-cod-payment-type-unavailable"));
                plugin.getInboxManager().beginInternalTransition(player.getUniqueId());
                reopenInboxNextTick(player, context.getPage());
                previewContexts.remove(player.getUniqueId());
                return;
            }
            // The lock is released by try-with-resources on every path, including the early
            // returns.
            try (OperationLock lock = acquireCodTransactionLock(player, context)) {
                if (!isReceiveLeaseValid(lock)) {
                    sendNetworkBusyMessage(player);
                    plugin.getInboxManager().beginInternalTransition(player.getUniqueId());
                    reopenInboxNextTick(player, context.getPage());
                    return;
                }
                // The mail is reloaded under the lock and its revision compared with the previewed
                // item, so a package changed or claimed since the preview is rejected.
                MailboxMutationService.MutationResult latest = plugin.getMailboxMutationService()
                        .findMailById(player.getUniqueId(), context.getMailId());
                if (latest.status() != MailboxMutationService.Status.SUCCESS
                        || MailboxMutationService.revisionOf(latest.item())
                        != MailboxMutationService.revisionOf(packageItem)) {
                    sendNetworkBusyMessage(player);
                    return;
                }
                plugin.getMailboxMutationService().withHeldOwnerLock(lock, () -> {
                    handlePreviewAcceptLocked(player, context, packageItem, lock);
                    return null;
                });
            }
            return;
        }

        // Non-COD previews and previews with no item just close without any claim.
        previewContexts.remove(player.getUniqueId());
        player.closeInventory();
    }

    // Takes the COD payment, pays the sender or the admin inbox and replaces the package,
    // restoring the saved snapshots and refunding the buyer if the transaction fails.
    private void handlePreviewAcceptLocked(Player player, PackagePreviewContext context,
            ItemStack packageItem, OperationLock ownerLease) {
        MailboxMailPreMutationEvent preMutationEvent = new MailboxMailPreMutationEvent(
                player.getUniqueId(),
                player.getUniqueId(),
                context.getMailId(),
                MailType.PACKAGE,
                MailboxMailPreMutationEvent.Action.ACCEPT_COD,
                "cod_accept");
        plugin.getServer().getPluginManager().callEvent(preMutationEvent);
        if (preMutationEvent.isCancelled()) {
            return;
        }

        CodPaymentPrice codPaymentPrice = getCodPaymentPrice(packageItem);
        String formattedPrice = codPaymentParser.formatPrice(player, codPaymentPrice);
        String attachedMessage = plugin.getMailLoreManager().getAttachedMessage(packageItem);

        // The price is checked again under the lock because the package may have changed since the
        // first check in the caller.
        if (codPaymentPrice.isEmpty() || !canProcessCodPaymentPrice(packageItem)) {
            player.sendMessage(plugin.getMessageManager()
                    .getMessage(player, "package-cod-payment-type-unavailable"));
            return;
        }

        List<ItemStack> contents = getPackageContents(packageItem);
        if (contents == null || contents.isEmpty()) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-invalid"));
            return;
        }

        ItemStack regularPackage = recreatePackageItemFromOriginal(packageItem, contents,
                CodPaymentPrice.empty(), false);

        if (regularPackage != null) {
            regularPackage = markAsAcceptedCodPackage(regularPackage, getSenderName(packageItem),
                    attachedMessage);
        }

        if (regularPackage == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-invalid"));
            return;
        }

        // Funds and item currency are only checked here; the real withdrawal happens inside the
        // transaction, so a later shortfall there triggers a rollback.
        if (codPaymentPrice.hasVaultAmount()
                && !plugin.getEconomyHookManager().has(player, codPaymentPrice.getVaultAmount())) {
            player.sendMessage(plugin.getMessageManager()
                    .getMessage(player, "package-cod-insufficient")
                    .replace("%price%", formattedPrice));
            return;
        }

        if (codPaymentPrice.hasItemCurrency()
                && !hasRequiredCodItemCurrency(player, codPaymentPrice.getItemCurrencyContents())) {
            player.sendMessage(plugin.getMessageManager()
                    .getMessage(player, "package-cod-insufficient")
                    .replace("%price%", formattedPrice));
            return;
        }

        boolean adminOrigin = isAdminOriginPackage(packageItem);
        boolean returnCodPaymentToAdminInbox =
                plugin.getMailMetadataManager().isCodPaymentReturnToAdminInbox(packageItem)
                        && plugin.getMailMetadataManager().getCodReturnDestination(packageItem)
                        == CodReturnDestination.ADMIN_INBOX;
        // The admin-inbox destination overrides everything else; otherwise payment goes to the
        // sender unless the package is admin-origin and not marked for sender return.
        boolean returnCodPaymentToSender = !returnCodPaymentToAdminInbox
                && (!adminOrigin || shouldReturnCodPaymentToSender(packageItem));

        UUID senderUuid = getSenderUuid(packageItem);

        if (returnCodPaymentToSender && senderUuid == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-invalid"));
            return;
        }

        MailboxData senderData = returnCodPaymentToSender ? mailboxManager.getMailboxData(senderUuid)
                : null;

        // Admin-origin packages may name a sender with no mailbox yet, so one is fetched or
        // created for the payout.
        if (senderData == null && returnCodPaymentToSender && adminOrigin) {
            senderData = getOrCreateApiCodPaymentSenderData(packageItem, senderUuid);
        }

        if (returnCodPaymentToSender && senderData == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "package-return-failed"));
            return;
        }

        ItemStack codMoneyItem = null;
        ItemStack codItemCurrencyPaymentPackage = null;
        ItemStack adminInboxMoneyItem = null;
        ItemStack adminInboxItemCurrencyPaymentPackage = null;
        String buyerName = player.getName();
        String sourceCodMailId = context.getMailId();
        // A blank mail id falls back to a random UUID so every payment item still carries a
        // transaction id.
        String transactionId = sourceCodMailId == null || sourceCodMailId.isBlank()
                ? UUID.randomUUID().toString() : sourceCodMailId;
        // An existing admin return for this source mail and component is not created again, so a
        // retried accept does not pay the admin inbox twice per component.
        if (returnCodPaymentToAdminInbox && codPaymentPrice.hasVaultAmount()
                && plugin.getAdminInboxManager().findReturnBySource(sourceCodMailId,
                "VAULT").status() != AdminInboxManager.Status.SUCCESS) {
            adminInboxMoneyItem = plugin.getMoneyMailManager()
                    .createCodPaymentItemForInbox(buyerName, codPaymentPrice.getVaultAmount());
            adminInboxMoneyItem = plugin.getMailMetadataManager().prepareNewMailItem(
                    adminInboxMoneyItem, InternalMailType.MONEY_MAIL, InternalMailOrigin.SYSTEM,
                    System.currentTimeMillis(), CodReturnDestination.NONE, false, false);
            plugin.getMailMetadataManager().setSourceCodMailId(adminInboxMoneyItem, sourceCodMailId);
            plugin.getMailMetadataManager().setCodTransactionId(adminInboxMoneyItem, transactionId);
            plugin.getMailMetadataManager().setCodPaymentComponent(adminInboxMoneyItem, "VAULT");
        }

        if (returnCodPaymentToAdminInbox && codPaymentPrice.hasItemCurrency()
                && plugin.getAdminInboxManager().findReturnBySource(sourceCodMailId,
                "ITEM_CURRENCY").status() != AdminInboxManager.Status.SUCCESS) {
            adminInboxItemCurrencyPaymentPackage = createCodItemCurrencyPaymentPackage(buyerName,
                    player.getUniqueId(), codPaymentPrice.getItemCurrencyContents());
            adminInboxItemCurrencyPaymentPackage = plugin.getMailMetadataManager().prepareNewMailItem(
                    adminInboxItemCurrencyPaymentPackage, InternalMailType.COD_ITEM_CURRENCY_PAYMENT,
                    InternalMailOrigin.SYSTEM, System.currentTimeMillis(), CodReturnDestination.NONE,
                    false, false);
            plugin.getMailMetadataManager().setSourceCodMailId(
                    adminInboxItemCurrencyPaymentPackage, sourceCodMailId);
            plugin.getMailMetadataManager().setCodTransactionId(
                    adminInboxItemCurrencyPaymentPackage, transactionId);
            plugin.getMailMetadataManager().setCodPaymentComponent(
                    adminInboxItemCurrencyPaymentPackage, "ITEM_CURRENCY");
        }

        if (returnCodPaymentToSender && codPaymentPrice.hasVaultAmount()
                && shouldSendCodRewardInMail()) {
            codMoneyItem = plugin.getMoneyMailManager()
                    .createCodPaymentItemForInbox(buyerName, codPaymentPrice.getVaultAmount());

            if (codMoneyItem == null || codMoneyItem.getType().isAir()) {
                player.sendMessage(plugin.getMessageManager()
                        .getMessage(player, "package-return-failed"));
                return;
            }
        }

        if (returnCodPaymentToSender && codPaymentPrice.hasItemCurrency()) {
            codItemCurrencyPaymentPackage = createCodItemCurrencyPaymentPackage(buyerName,
                    player.getUniqueId(), codPaymentPrice.getItemCurrencyContents());

            if (codItemCurrencyPaymentPackage == null || codItemCurrencyPaymentPackage.getType().isAir()) {
                player.sendMessage(plugin.getMessageManager()
                        .getMessage(player, "package-return-failed"));
                return;
            }
        }

        // The owner lease is checked again after the payment items are built, just before the
        // multi-mailbox write.
        if (!isReceiveLeaseValid(ownerLease)) {
            sendNetworkBusyMessage(player);
            return;
        }

        boolean senderLeaseRequired = returnCodPaymentToSender
                && !player.getUniqueId().equals(senderUuid);
        final ItemStack acceptedPackage = regularPackage;
        final ItemStack senderMoneyItem = codMoneyItem;
        final ItemStack senderItemPayment = codItemCurrencyPaymentPackage;
        final ItemStack adminMoneyItem = adminInboxMoneyItem;
        final ItemStack adminItemPayment = adminInboxItemCurrencyPaymentPackage;
        final List<Runnable> committedNotifications = new ArrayList<>();
        boolean[] vaultWithdrawn = {false};
        boolean[] inventoryTouched = {false};
        // The inventory is deep-copied and the experience total saved before any change, so the
        // refund can put the buyer back exactly as before.
        ItemStack[] inventoryBefore = Arrays.stream(
                player.getInventory().getStorageContents()).map(item -> item == null ? null
                : item.clone()).toArray(ItemStack[]::new);
        int experienceBefore = getPlayerTotalExperience(player);
        try {
            // The sender's mailbox lease is needed only when the payout goes to another player;
            // when the buyer is the sender, the owner lease already held covers that mailbox.
            try (OperationLock payoutLease = senderLeaseRequired && plugin.getNetworkBridge() != null
                    ? plugin.getNetworkBridge().acquire("mailbox-owner",
                    senderUuid.toString(), 30) : OperationLock.localOnly()) {
                // The admin-inbox lease is taken only when the payment goes to the admin inbox;
                // otherwise a local-only lock stands in so the nested try-with-resources keeps one
                // shape.
                try (OperationLock adminLease = returnCodPaymentToAdminInbox
                        && plugin.getNetworkBridge() != null
                                ? plugin.getNetworkBridge().acquire("admin-inbox", "mutation",
                                30)
                        : OperationLock.localOnly()) {
                    // Both extra leases are checked before any snapshot is taken, so a busy
                    // network ends the accept with nothing debited or written.
                    if ((senderLeaseRequired && !isReceiveLeaseValid(payoutLease))
                            || (returnCodPaymentToAdminInbox && !isReceiveLeaseValid(adminLease))) {
                        sendNetworkBusyMessage(player);
                        return;
                    }
                    MailStorageProvider storage = plugin.getStorageProvider();
                    // These YAML snapshots are taken before the debit and are what the rollback
                    // callback writes back if the commit fails; the sender snapshot is skipped
                    // when it is the buyer's own data.
                    YamlConfiguration buyerBefore = storage.loadPlayerData(player.getUniqueId());
                    YamlConfiguration senderBefore = returnCodPaymentToSender
                            && !player.getUniqueId().equals(senderUuid)
                            ? storage.loadPlayerData(senderUuid) : null;
                    YamlConfiguration adminBefore = returnCodPaymentToAdminInbox
                            ? storage.loadAdminInboxData() : null;
                    // Persist queues the payouts, fills the admin inbox and replaces the source
                    // mail; any failure throws so the transaction rolls back, and the leases are
                    // checked at both ends so a lease lost midway aborts instead of writing.
                    Runnable persist = () -> {
                        requireCodLeases(ownerLease, payoutLease, senderLeaseRequired,
                                adminLease, returnCodPaymentToAdminInbox);
                        if (returnCodPaymentToSender) {
                            MailboxData payoutData = plugin.getMailDataManager()
                                    .loadMailboxData(senderUuid).getMailboxData();
                            if (payoutData == null) {
                                throw new IllegalStateException(
                                        "COD payout mailbox is unavailable.");
                            }
                            boolean saveSender = false;
                            if (codPaymentPrice.hasVaultAmount() && shouldSendCodRewardInMail()) {
                                ItemStack delivered = plugin.getMailMetadataManager().prepareNewMailItem(
                                        senderMoneyItem, InternalMailType.MONEY_MAIL,
                                        InternalMailOrigin.SYSTEM);
                                if (!payoutData.addInboxItem(delivered)) {
                                    throw new IllegalStateException(
                                            "COD money payout could not be queued.");
                                }
                                saveSender = true;
                                // Notifications are only collected here and run after commit, so a
                                // rolled-back transaction never announces a delivery.
                                committedNotifications.add(() -> {
                                    plugin.getMailNotificationManager()
                                            .notifyMoneyDelivered(senderUuid);
                                    plugin.getMailDeliveryEventManager().fireIndividualDelivery(
                                            senderUuid, payoutData.getLastKnownName(),
                                            player.getUniqueId(), buyerName,
                                            MailDeliveryOrigin.PLAYER,
                                            MailDeliveryType.MONEY_MAIL, 0.0,
                                            codPaymentPrice.getVaultAmount(),
                                            false, false,
                                            plugin.getMailMetadataManager().getMailId(delivered));
                                });
                            }
                            if (codPaymentPrice.hasItemCurrency()) {
                                ItemStack delivered = plugin.getMailMetadataManager().prepareNewMailItem(
                                        senderItemPayment, InternalMailType.COD_ITEM_CURRENCY_PAYMENT,
                                        InternalMailOrigin.SYSTEM);
                                if (!payoutData.addInboxItem(delivered)) {
                                    throw new IllegalStateException(
                                            "COD item payout could not be queued.");
                                }
                                saveSender = true;
                                committedNotifications.add(() -> {
                                    plugin.getMailNotificationManager()
                                            .notifyPackageDelivered(senderUuid);
                                    plugin.getMailDeliveryEventManager().fireIndividualDelivery(
                                            senderUuid, payoutData.getLastKnownName(),
                                            player.getUniqueId(), buyerName,
                                            MailDeliveryOrigin.PLAYER,
                                            MailDeliveryType.COD_ITEM_CURRENCY_PAYMENT, 0.0, 0.0,
                                            false, false,
                                            plugin.getMailMetadataManager().getMailId(delivered));
                                });
                            }
                            if (saveSender) {
                                plugin.getMailDataManager().saveMailboxData(payoutData);
                                committedNotifications.add(() -> {
                                    if (plugin.getMailboxChangeBroadcaster() != null) {
                                        plugin.getMailboxChangeBroadcaster().publish(senderUuid,
                                                "cod_payment_return_delivered");
                                    }
                                });
                            }
                        }
                        if (returnCodPaymentToAdminInbox) {
                            plugin.getAdminInboxManager().withHeldMutationLock(adminLease, () -> {
                                addCodAdminPaymentOrThrow(adminMoneyItem);
                                addCodAdminPaymentOrThrow(adminItemPayment);
                                return null;
                            });
                        }
                        // The source COD mail is replaced last, after every payout is queued, so a
                        // failed payout leaves the package still unpaid and acceptable.
                        MailboxMutationService.MutationResult mutation = plugin.getMailboxMutationService()
                                .replaceMailById(player.getUniqueId(), context.getMailId(),
                                        InternalMailType.COD_PACKAGE, acceptedPackage, "cod_accept");
                        if (mutation.status() != MailboxMutationService.Status.SUCCESS) {
                            throw new IllegalStateException(
                                    "COD source replacement failed: " + mutation.status()
                                            + " / " + mutation.message());
                        }
                        requireCodLeases(ownerLease, payoutLease, senderLeaseRequired,
                                adminLease, returnCodPaymentToAdminInbox);
                    };
                    // The key combines buyer and mail id, so the same COD mail accepted twice by
                    // one buyer maps to the same transaction. The debit callback runs first, then
                    // persist; on failure the snapshot restore and the refund callbacks run.
                    boolean committed = CodAcceptanceTransaction.commit(storage,
                            "cod-accept:" + player.getUniqueId() + ":" + context.getMailId(), () -> {
                        requireCodLeases(ownerLease, payoutLease, senderLeaseRequired,
                                adminLease, returnCodPaymentToAdminInbox);
                        if (codPaymentPrice.hasVaultAmount()) {
                            // The flags record how far the debit got, so the refund returns only
                            // money that was actually withdrawn and restores the inventory only if
                            // it was changed.
                            vaultWithdrawn[0] = plugin.getEconomyHookManager().withdraw(
                                    player, codPaymentPrice.getVaultAmount());
                            if (!vaultWithdrawn[0]) {
                                throw new IllegalStateException("Vault COD withdrawal failed.");
                            }
                        }
                        if (codPaymentPrice.hasItemCurrency()) {
                            // This is set before removal, so a removal that fails halfway still
                            // triggers the inventory restore.
                            inventoryTouched[0] = true;
                            if (!removeRequiredCodItemCurrency(
                                    player, codPaymentPrice.getItemCurrencyContents())) {
                                throw new IllegalStateException("COD item-currency removal failed.");
                            }
                        }
                    }, persist, () -> {
                        restoreCodPlayerSnapshot(player.getUniqueId(), buyerBefore);
                        if (senderBefore != null) restoreCodPlayerSnapshot(senderUuid, senderBefore);
                        if (adminBefore != null) {
                            // The admin snapshot keeps the current storage revision rather than
                            // its own older one, so the restored file is not treated as stale by
                            // the revision check.
                            adminBefore.set("mailboxgui.storage-revision",
                                    storage.loadAdminInboxData().getLong("mailboxgui.storage-revision"));
                            storage.saveAdminInboxData(adminBefore);
                        }
                    }, () -> refundCodDebit(player, context.getMailId(),
                            codPaymentPrice.getVaultAmount(), vaultWithdrawn[0],
                            inventoryTouched[0], inventoryBefore, experienceBefore));
                    if (!committed) {
                        sendNetworkBusyMessage(player);
                        return;
                    }
                }
            }
        } catch (RuntimeException failure) {
            if (returnCodPaymentToAdminInbox) {
                plugin.getAdminInboxManager().invalidateCache();
            }
            refreshCodMailboxCache(player.getUniqueId());
            if (returnCodPaymentToSender && !player.getUniqueId().equals(senderUuid)) {
                refreshCodMailboxCache(senderUuid);
            }
            plugin.getLogger().severe("COD acceptance failed for mail "
                    + context.getMailId() + ": " + failure.getMessage());
            for (Throwable compensation : failure.getSuppressed()) {
                plugin.getLogger().severe("COD recovery failure requiring manual inspection: "
                        + compensation.getMessage());
            }
            player.sendMessage(plugin.getMessageManager()
                    .getMessage(player, "package-return-failed"));
            return;
        }

        // Cache refresh, the direct Vault deposit and notifications run only after storage
        // commits, so none of them happen for a rolled-back accept.
        plugin.getStorageProvider().afterCommit(() -> {
            refreshCodMailboxCache(player.getUniqueId());
            if (returnCodPaymentToSender && !player.getUniqueId().equals(senderUuid)) {
                refreshCodMailboxCache(senderUuid);
            }
            if (returnCodPaymentToAdminInbox) {
                plugin.getAdminInboxManager().invalidateCache();
            }

            // When the reward is not mailed, the sender is paid straight into Vault after commit;
            // a failure here cannot be rolled back, so it is only logged.
            if (returnCodPaymentToSender && codPaymentPrice.hasVaultAmount()
                    && !shouldSendCodRewardInMail()) {
                try {
                    if (!plugin.getEconomyHookManager().deposit(
                            Bukkit.getOfflinePlayer(senderUuid),
                            codPaymentPrice.getVaultAmount())) {
                        throw new IllegalStateException("Vault deposit returned failure.");
                    }
                } catch (RuntimeException depositFailure) {
                    plugin.getLogger().severe("COD accepted durably but sender Vault payout FAILED for "
                            + senderUuid + ", mail " + context.getMailId()
                            + ", amount " + codPaymentPrice.getVaultAmount()
                            + ". Manual payout recovery is required; do not repeat COD acceptance. "
                            + depositFailure.getMessage());
                }
            }
            for (Runnable notification : committedNotifications) {
                try {
                    notification.run();
                } catch (RuntimeException notificationFailure) {
                    plugin.getLogger().warning("Committed COD notification failed for mail "
                            + context.getMailId() + ": " + notificationFailure.getMessage());
                }
            }
        });

        // The preview context is dropped only on success; the early returns above leave it in
        // place.
        previewContexts.remove(player.getUniqueId());
        plugin.getSoundManager().play(player, "package-claim");
        player.sendMessage(plugin.getMessageManager()
                .getMessage(player, "package-cod-accepted")
                .replace("%price%", formattedPrice));
        plugin.getInboxManager().beginInternalTransition(player.getUniqueId());
        reopenInboxNextTick(player, context.getPage());
    }

}
