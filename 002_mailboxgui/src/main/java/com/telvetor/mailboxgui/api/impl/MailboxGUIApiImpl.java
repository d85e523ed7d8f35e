/*
 * Implements the plugin's public mail API. The four send methods (letter, book letter, package,
 * money) each validate a request, build one mail item and pass it to a shared loop. That loop
 * resolves each recipient and either writes a prepared copy into the recipient's mailbox at once
 * or queues it for delayed delivery. After immediate deliveries it fires one individual or mass
 * delivery event. The rest of the class answers mailbox and notification queries, reports
 * capabilities, and forwards sub-API accessors and storage hooks to the services object built in
 * the constructor. Every send must run on the Bukkit primary thread, because the pre-send step
 * throws otherwise.
 */
package com.telvetor.mailboxgui.api.impl;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.api.MailboxGUIApi;
import com.telvetor.mailboxgui.api.event.MailboxMailPreSendEvent;
import com.telvetor.mailboxgui.api.message.MailMessageRules;
import com.telvetor.mailboxgui.api.model.MailboxApiInfo;
import com.telvetor.mailboxgui.api.request.BookLetterMailRequest;
import com.telvetor.mailboxgui.api.request.LetterMailRequest;
import com.telvetor.mailboxgui.api.request.MailboxApiRecipient;
import com.telvetor.mailboxgui.api.request.MoneyMailRequest;
import com.telvetor.mailboxgui.api.request.PackageMailRequest;
import com.telvetor.mailboxgui.api.result.MailboxRecipientResult;
import com.telvetor.mailboxgui.api.result.MailboxSendResult;
import com.telvetor.mailboxgui.api.result.RecipientStatus;
import com.telvetor.mailboxgui.api.service.MailboxDiscordApi;
import com.telvetor.mailboxgui.api.service.MailboxInboxApi;
import com.telvetor.mailboxgui.api.service.MailboxItemCodecApi;
import com.telvetor.mailboxgui.api.service.MailboxNotificationApi;
import com.telvetor.mailboxgui.api.service.MailboxRegistryApi;
import com.telvetor.mailboxgui.api.service.MailboxResourcePackApi;
import com.telvetor.mailboxgui.api.service.MailboxScheduledMailApi;
import com.telvetor.mailboxgui.api.service.MailboxTrackingApi;
import com.telvetor.mailboxgui.api.spi.MailNotificationProvider;
import com.telvetor.mailboxgui.api.type.ApiCapability;
import com.telvetor.mailboxgui.api.type.CodReturnDestination;
import com.telvetor.mailboxgui.api.type.MailDeliveryOrigin;
import com.telvetor.mailboxgui.api.type.MailDeliveryType;
import com.telvetor.mailboxgui.api.type.MailType;
import com.telvetor.mailboxgui.api.type.NetworkDeliveryTarget;
import com.telvetor.mailboxgui.api.type.RecipientPolicy;
import com.telvetor.mailboxgui.command.DiscordCommandIntegration;
import com.telvetor.mailboxgui.edition.NetworkBridge;
import com.telvetor.mailboxgui.manager.DelayedMailQueueManager;
import com.telvetor.mailboxgui.manager.MailboxManager;
import com.telvetor.mailboxgui.manager.MailboxMutationService;
import com.telvetor.mailboxgui.manager.PlayerIdentityManager;
import com.telvetor.mailboxgui.model.CodPaymentPrice;
import com.telvetor.mailboxgui.model.InternalMailOrigin;
import com.telvetor.mailboxgui.model.InternalMailType;
import com.telvetor.mailboxgui.model.MailboxData;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class MailboxGUIApiImpl implements MailboxGUIApi {

    /**
     * Builds a new DiscordCommandIntegration from the plugin on every call and returns its
     * provider, so the answer reflects the plugin's state at that moment. getApiInfo calls this
     * too, to decide whether to advertise the Discord capability.
     */
    @Override
    public Optional<MailboxDiscordApi> discord() {
        return new DiscordCommandIntegration(plugin).provider();
    }

    /**
     * Used only to build the text of the invalid-message error. Nothing in this class enforces the
     * length, because validation is delegated to MailMessageRules.isValid. Changing this number
     * changes the reported limit, not any check made here.
     */
    private static final int MAX_LETTER_MESSAGE_LENGTH = 256;

    private final MailboxGUIPlugin plugin;
    /**
     * Captured once in the constructor, so the plugin must already have its mailbox manager when
     * this object is built. If the plugin later replaces its manager, this class keeps the old
     * one.
     */
    private final MailboxManager mailboxManager;
    /**
     * Holds the inbox, tracking, scheduled-mail, registry, codec, notification and resource-pack
     * sub-APIs, plus the item storage and lifecycle hooks that the public forwarding methods below
     * delegate to.
     */
    private final MailboxApiServicesImpl services;

    public MailboxGUIApiImpl(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
        this.mailboxManager = plugin.getMailboxManager();
        this.services = new MailboxApiServicesImpl(plugin);
    }

    /**
     * Takes the expiration from the request itself. A null request maps to 0 so that the
     * two-argument overload can report the null as INVALID_REQUEST instead of failing on the
     * getter.
     */
    @Override
    public MailboxSendResult sendLetter(LetterMailRequest request) {
        return sendLetter(request, request == null ? 0L : request.getExpirationDurationSeconds());
    }

    /**
     * Runs its checks in a fixed order and returns a single-failure result at the first problem:
     * null request, pre-send event, expiration, blank message, MailMessageRules, empty recipient
     * list, then network target. The pre-send event therefore fires before the message and
     * recipients are validated, and a listener that cancels is reported ahead of any later
     * problem. The explicit expiration argument replaces the one in the request, and 0 means the
     * letter gets no expiration metadata.
     */
    public MailboxSendResult sendLetter(LetterMailRequest request, long expirationDurationSeconds) {
        if (request == null) {
            return MailboxSendResult.singleFailure(
                    MailType.LETTER,
                    RecipientStatus.INVALID_REQUEST,
                    "Letter request cannot be null."
            );
        }

        // Besides firing the cancellable event, this call throws IllegalStateException when made
        // off the Bukkit primary thread. This and every other send method must therefore be called
        // from the main server thread.
        if (!firePreSend(MailType.LETTER, request.getRecipients(), request.getSourcePluginName())) {
            return MailboxSendResult.singleFailure(
                    MailType.LETTER,
                    RecipientStatus.CANCELLED_BY_EVENT,
                    "Letter send was cancelled by an API event listener."
            );
        }

        if (!isExpirationDurationValid(expirationDurationSeconds)) {
            return MailboxSendResult.singleFailure(
                    MailType.LETTER,
                    RecipientStatus.INVALID_EXPIRATION,
                    "Expiration duration is invalid."
            );
        }

        // Null or whitespace-only messages stop here, so MailMessageRules only ever sees non-blank
        // text on this path.
        if (request.getMessage() == null || request.getMessage().isBlank()) {
            return MailboxSendResult.singleFailure(
                    MailType.LETTER,
                    RecipientStatus.INVALID_REQUEST,
                    "Letter message cannot be blank."
            );
        }

        if (!MailMessageRules.isValid(request.getMessage())) {
            return invalidMessage(MailType.LETTER);
        }

        // getRecipients must return a non-null list, since it is dereferenced directly here and
        // already handed to the event above. An empty list is rejected with INVALID_REQUEST.
        if (request.getRecipients().isEmpty()) {
            return MailboxSendResult.singleFailure(
                    MailType.LETTER,
                    RecipientStatus.INVALID_REQUEST,
                    "At least one recipient is required."
            );
        }

        // Delegates to the network bridge. A DELIVERED status means the target is acceptable for
        // this edition, and any other status and its message are returned to the caller unchanged.
        NetworkTargetValidation networkTargetValidation = validateNetworkDeliveryTarget(request.getNetworkDeliveryTarget());
        if (!networkTargetValidation.isSuccessful()) {
            return MailboxSendResult.singleFailure(
                    MailType.LETTER,
                    networkTargetValidation.status(),
                    networkTargetValidation.message()
            );
        }

        // An explicit, non-blank display name wins. Otherwise the admin server name resolved from
        // this config path is used, with a colour-coded default when that comes back null. The
        // colourised result is used both on the item and in the delivery events.
        String senderDisplayName = resolveSenderName(
                request.getFromDisplayName(),
                "letter.paper-letter.admin-mail.server-name"
        );

        ItemStack letterItem = plugin.getServerLetterManager().createAdminLetterItem(
                request.getMessage(),
                senderDisplayName
        );
        // The target is written onto the item before the recipient loop reads it, so both the
        // immediate copies and the queued item carry it.
        applyNetworkDeliveryTarget(letterItem, request.getNetworkDeliveryTarget());

        // A negative requested delay means use the configured value, which is 5 seconds when the
        // path is unset. A delay of 0 delivers at once, and any positive value queues the mail.
        int deliveryDelaySeconds = resolveDelaySeconds(
                request.getDeliveryDelaySeconds(),
                "letter.paper-letter.delivery-delay-seconds"
        );

        // Letters pass no sender UUID, COD amount, price text or money amount into the delivery
        // events.
        return sendMailItemToRecipients(
                MailType.LETTER,
                request.getRecipients(),
                request.getRecipientPolicy(),
                letterItem,
                deliveryDelaySeconds,
                request.isNotifyRecipients(),
                DeliveryNotification.ADMIN_LETTER,
                MailDeliveryOrigin.API,
                MailDeliveryType.LETTER,
                null,
                senderDisplayName,
                0.0D,
                null,
                0.0D,
                expirationDurationSeconds
        );
    }

    @Override
    public MailboxSendResult sendBookLetter(BookLetterMailRequest request) {
        // Same expiration handling as sendLetter: the request's own value is used, and a null
        // request becomes 0 so that the overload can report it.
        return sendBookLetter(request, request == null ? 0L : request.getExpirationDurationSeconds());
    }

    /**
     * Follows sendLetter's check order, adds a required non-blank title, and checks the body only
     * for blankness before building the item. The result type stays LETTER, while the delivery
     * type BOOK_LETTER tells the two apart in events and metadata.
     */
    public MailboxSendResult sendBookLetter(BookLetterMailRequest request, long expirationDurationSeconds) {
        if (request == null) {
            return MailboxSendResult.singleFailure(
                    MailType.LETTER,
                    RecipientStatus.INVALID_REQUEST,
                    "Book letter request cannot be null."
            );
        }

        if (!firePreSend(MailType.LETTER, request.getRecipients(), request.getSourcePluginName())) {
            return MailboxSendResult.singleFailure(
                    MailType.LETTER,
                    RecipientStatus.CANCELLED_BY_EVENT,
                    "Book letter send was cancelled by an API event listener."
            );
        }

        if (!isExpirationDurationValid(expirationDurationSeconds)) {
            return MailboxSendResult.singleFailure(
                    MailType.LETTER,
                    RecipientStatus.INVALID_EXPIRATION,
                    "Expiration duration is invalid."
            );
        }

        if (request.getTitle() == null || request.getTitle().isBlank()) {
            return MailboxSendResult.singleFailure(
                    MailType.LETTER,
                    RecipientStatus.INVALID_REQUEST,
                    "Book letter title cannot be blank."
            );
        }

        if (request.getMessage() == null || request.getMessage().isBlank()) {
            return MailboxSendResult.singleFailure(
                    MailType.LETTER,
                    RecipientStatus.INVALID_REQUEST,
                    "Book letter message cannot be blank."
            );
        }

        if (request.getRecipients().isEmpty()) {
            return MailboxSendResult.singleFailure(
                    MailType.LETTER,
                    RecipientStatus.INVALID_REQUEST,
                    "At least one recipient is required."
            );
        }

        NetworkTargetValidation networkTargetValidation = validateNetworkDeliveryTarget(request.getNetworkDeliveryTarget());
        if (!networkTargetValidation.isSuccessful()) {
            return MailboxSendResult.singleFailure(
                    MailType.LETTER,
                    networkTargetValidation.status(),
                    networkTargetValidation.message()
            );
        }

        String senderDisplayName = resolveSenderName(
                request.getFromDisplayName(),
                "letter.book-letter.admin-mail.server-name"
        );

        ItemStack bookLetterItem = plugin.getServerLetterManager().createAdminBookLetterItem(
                request.getMessage(),
                request.getTitle(),
                senderDisplayName
        );

        // The item factory can return null or air. That case is reported here as
        // SERIALIZATION_FAILED, ahead of the generic null/air guard in sendMailItemToRecipients,
        // which would report INVALID_REQUEST instead.
        if (bookLetterItem == null || bookLetterItem.getType().isAir()) {
            return MailboxSendResult.singleFailure(
                    MailType.LETTER,
                    RecipientStatus.SERIALIZATION_FAILED,
                    "Book letter item could not be created."
            );
        }

        applyNetworkDeliveryTarget(bookLetterItem, request.getNetworkDeliveryTarget());

        int deliveryDelaySeconds = resolveDelaySeconds(
                request.getDeliveryDelaySeconds(),
                "letter.book-letter.delivery-delay-seconds"
        );

        return sendMailItemToRecipients(
                MailType.LETTER,
                request.getRecipients(),
                request.getRecipientPolicy(),
                bookLetterItem,
                deliveryDelaySeconds,
                request.isNotifyRecipients(),
                DeliveryNotification.ADMIN_LETTER,
                MailDeliveryOrigin.API,
                MailDeliveryType.BOOK_LETTER,
                null,
                senderDisplayName,
                0.0D,
                null,
                0.0D,
                expirationDurationSeconds
        );
    }

    @Override
    public MailboxSendResult sendPackage(PackageMailRequest request) {
        return sendPackage(request, request == null ? 0L : request.getExpirationDurationSeconds());
    }

    /**
     * Unlike letters, a supplied message is validated before the pre-send event, and a null
     * message is allowed. After the shared checks, the method validates the COD price, then the
     * contents. It then builds the package item, stamps COD return metadata on it and sends it.
     * Each check returns at the first failure, so a caller sees only the first problem.
     */
    public MailboxSendResult sendPackage(PackageMailRequest request, long expirationDurationSeconds) {
        if (request == null) {
            return MailboxSendResult.singleFailure(
                    MailType.PACKAGE,
                    RecipientStatus.INVALID_REQUEST,
                    "Package request cannot be null."
            );
        }

        if (request.getMessage() != null && !MailMessageRules.isValid(request.getMessage())) {
            return invalidMessage(MailType.PACKAGE);
        }

        if (!firePreSend(MailType.PACKAGE, request.getRecipients(), request.getSourcePluginName())) {
            return MailboxSendResult.singleFailure(
                    MailType.PACKAGE,
                    RecipientStatus.CANCELLED_BY_EVENT,
                    "Package send was cancelled by an API event listener."
            );
        }

        if (!isExpirationDurationValid(expirationDurationSeconds)) {
            return MailboxSendResult.singleFailure(
                    MailType.PACKAGE,
                    RecipientStatus.INVALID_EXPIRATION,
                    "Expiration duration is invalid."
            );
        }

        // Checked after the event and the expiration, so a disabled package feature is reported
        // only when no listener cancelled and the expiration was acceptable.
        if (!plugin.getPackageManager().isPackageEnabled()) {
            return MailboxSendResult.singleFailure(
                    MailType.PACKAGE,
                    RecipientStatus.DISABLED_BY_CONFIG,
                    "Packages are disabled."
            );
        }

        if (request.getRecipients().isEmpty()) {
            return MailboxSendResult.singleFailure(
                    MailType.PACKAGE,
                    RecipientStatus.INVALID_REQUEST,
                    "At least one recipient is required."
            );
        }

        NetworkTargetValidation networkTargetValidation = validateNetworkDeliveryTarget(request.getNetworkDeliveryTarget());
        if (!networkTargetValidation.isSuccessful()) {
            return MailboxSendResult.singleFailure(
                    MailType.PACKAGE,
                    networkTargetValidation.status(),
                    networkTargetValidation.message()
            );
        }

        // COD item-currency prices are cleaned the same way as contents: null and air stacks are
        // dropped and the rest are cloned, so later edits to the caller's list do not reach the
        // price.
        List<ItemStack> codItemCurrencyContents = sanitizeContents(request.getCodItemCurrencyContents());
        // Negative COD amounts are clamped, so -5.0 becomes 0.0 before the price is built.
        CodPaymentPrice codPaymentPrice = new CodPaymentPrice(Math.max(0.0D, request.getCodAmount()), codItemCurrencyContents);

        if (codPaymentPrice.hasVaultAmount() && !plugin.getPackageManager().isVaultCodAvailable()) {
            return MailboxSendResult.singleFailure(
                    MailType.PACKAGE,
                    RecipientStatus.ECONOMY_UNAVAILABLE,
                    "Vault/economy Cash on Demand packages require Vault economy support."
            );
        }

        if (codPaymentPrice.hasItemCurrency() && !plugin.getPackageManager().isItemCurrencyCodEnabled()) {
            return MailboxSendResult.singleFailure(
                    MailType.PACKAGE,
                    RecipientStatus.DISABLED_BY_CONFIG,
                    "Item-currency Cash on Demand packages are disabled."
            );
        }

        // Returning COD money to the sender needs a sender to return it to, so the SENDER
        // destination without a sender UUID is rejected up front.
        if (request.getCodReturnDestination() == CodReturnDestination.SENDER && request.getSenderUuid() == null) {
            return MailboxSendResult.singleFailure(
                    MailType.PACKAGE,
                    RecipientStatus.INVALID_COD_RETURN_DESTINATION,
                    "COD sender return requires a sender UUID."
            );
        }

        // Any one of the three options counts. The two boolean flags are independent of the
        // destination enum, so destination SENDER with returnCodPaymentToAdminInbox set still
        // requires the admin inbox to be enabled.
        boolean usesAdminInboxCodReturns = request.getCodReturnDestination() == CodReturnDestination.ADMIN_INBOX
                || request.isReturnCodPaymentToAdminInbox()
                || request.isReturnDeclinedOrExpiredToAdminInbox();

        if (usesAdminInboxCodReturns && !plugin.isAdminInboxEnabled()) {
            return MailboxSendResult.singleFailure(
                    MailType.PACKAGE,
                    RecipientStatus.ADMIN_INBOX_DISABLED,
                    "Shared Admin Inbox return handling is disabled."
            );
        }

        // These admin-inbox return options are tied to COD, so combining any of them with an empty
        // price is rejected.
        if (usesAdminInboxCodReturns && codPaymentPrice.isEmpty()) {
            return MailboxSendResult.singleFailure(
                    MailType.PACKAGE,
                    RecipientStatus.INVALID_COD_RETURN_CONFIGURATION,
                    "Admin Inbox COD return settings require a COD package."
            );
        }

        // The item-currency price is limited by the same slot count as the contents. With a limit
        // of 9, a price needing 10 slots is rejected with both numbers in the message.
        if (codPaymentPrice.hasItemCurrency()
                && codPaymentPrice.getItemCurrencySlotCount() > plugin.getPackageManager().getPackageContentSlotCount()) {
            return MailboxSendResult.singleFailure(
                    MailType.PACKAGE,
                    RecipientStatus.TOO_MANY_CONTENTS,
                    "COD item-currency price exceeds the configured package limit. Requested "
                            + codPaymentPrice.getItemCurrencySlotCount()
                            + " item-currency slot(s), but this server only allows "
                            + plugin.getPackageManager().getPackageContentSlotCount()
                            + "."
            );
        }

        // The price items are held to the same nested-package and non-empty shulker rules that the
        // contents face further down.
        if (codPaymentPrice.hasItemCurrency()
                && plugin.getPackageManager().containsNestedPackage(codPaymentPrice.getItemCurrencyContents())) {
            return MailboxSendResult.singleFailure(
                    MailType.PACKAGE,
                    RecipientStatus.NESTED_PACKAGE_BLOCKED,
                    "Nested MailboxGUI packages cannot be used as COD item currency."
            );
        }

        if (codPaymentPrice.hasItemCurrency()
                && plugin.getPackageManager().containsNonEmptyShulkerBox(codPaymentPrice.getItemCurrencyContents())) {
            return MailboxSendResult.singleFailure(
                    MailType.PACKAGE,
                    RecipientStatus.NON_EMPTY_SHULKER_BLOCKED,
                    "Non-empty shulker boxes cannot be used as COD item currency."
            );
        }

        // An experience amount of 0 or less is ignored entirely, so it never requires the feature
        // to be enabled.
        if (request.getExperienceAmount() > 0 && !plugin.getPackageManager().isPackageExperienceEnabled()) {
            return MailboxSendResult.singleFailure(
                    MailType.PACKAGE,
                    RecipientStatus.DISABLED_BY_CONFIG,
                    "Package experience items are disabled."
            );
        }

        // sanitizeContents returns a new mutable list, which lets the experience item be appended.
        // That item takes one slot and counts against the limit below. For example, with a limit
        // of 9, nine stacks plus 50 experience make 10 slots and give TOO_MANY_CONTENTS.
        List<ItemStack> normalizedContents = sanitizeContents(request.getContents());
        if (request.getExperienceAmount() > 0) {
            ItemStack experienceItem = plugin.getPackageManager().createPackageExperienceItem(request.getExperienceAmount());
            if (experienceItem == null || experienceItem.getType().isAir()) {
                return MailboxSendResult.singleFailure(
                        MailType.PACKAGE,
                        RecipientStatus.INVALID_REQUEST,
                        "Package experience item could not be created."
                );
            }
            normalizedContents.add(experienceItem);
        }

        // Reached when nothing is left after null and air stacks are dropped and no experience
        // item was added, for example a list holding only air.
        if (normalizedContents.isEmpty()) {
            return MailboxSendResult.singleFailure(
                    MailType.PACKAGE,
                    RecipientStatus.EMPTY_PACKAGE,
                    "Package contents cannot be empty."
            );
        }

        // The limit counts stacks, not item quantities. An oversized request is logged as well as
        // returned, so the server log names the plugin that sent it.
        int packageContentLimit = plugin.getPackageManager().getPackageContentSlotCount();
        if (normalizedContents.size() > packageContentLimit) {
            logOversizedApiPackage(request, normalizedContents.size(), packageContentLimit);
            return MailboxSendResult.singleFailure(
                    MailType.PACKAGE,
                    RecipientStatus.TOO_MANY_CONTENTS,
                    "Package exceeds the configured package limit. Requested "
                            + normalizedContents.size()
                            + " content slot(s), but this server only allows "
                            + packageContentLimit
                            + "."
            );
        }

        if (plugin.getPackageManager().containsNestedPackage(normalizedContents)) {
            return MailboxSendResult.singleFailure(
                    MailType.PACKAGE,
                    RecipientStatus.NESTED_PACKAGE_BLOCKED,
                    "Nested MailboxGUI packages are not allowed."
            );
        }

        if (plugin.getPackageManager().containsNonEmptyShulkerBox(normalizedContents)) {
            return MailboxSendResult.singleFailure(
                    MailType.PACKAGE,
                    RecipientStatus.NON_EMPTY_SHULKER_BLOCKED,
                    "Non-empty shulker boxes are not allowed."
            );
        }

        String senderDisplayName = resolveSenderName(
                request.getFromDisplayName(),
                "package.admin-mail.server-name"
        );

        ItemStack packageItem = plugin.getPackageManager().createAdminOriginPackageItem(
                senderDisplayName,
                request.getSenderUuid(),
                normalizedContents,
                codPaymentPrice,
                request.isReturnCodPaymentToSender(),
                request.getMessage()
        );

        // Creation may fail. This check must stay before the metadata setters below, all of which
        // write to the item.
        if (packageItem == null || packageItem.getType().isAir()) {
            return MailboxSendResult.singleFailure(
                    MailType.PACKAGE,
                    RecipientStatus.SERIALIZATION_FAILED,
                    "Package item could not be created."
            );
        }

        // Stores the destination on the item in internal terms: SENDER becomes PLAYER and null
        // becomes NONE. deliverMailItem reads this back from the item for each recipient, so it
        // has to be written before sending.
        plugin.getMailMetadataManager().setCodReturnDestination(
                packageItem,
                toInternalCodReturnDestination(request.getCodReturnDestination())
        );
        // Both admin-inbox flags are written even when false, and deliverMailItem copies them from
        // this item onto each delivered copy.
        plugin.getMailMetadataManager().setCodPaymentReturnToAdminInbox(
                packageItem,
                request.isReturnCodPaymentToAdminInbox()
        );
        plugin.getMailMetadataManager().setCodDeclinedExpiredReturnToAdminInbox(
                packageItem,
                request.isReturnDeclinedOrExpiredToAdminInbox()
        );
        applyNetworkDeliveryTarget(packageItem, request.getNetworkDeliveryTarget());

        int deliveryDelaySeconds = resolveDelaySeconds(
                request.getDeliveryDelaySeconds(),
                "package.delivery-delay-seconds"
        );

        // An empty price gives a plain package. Anything else, whether a Vault amount or item
        // currency, makes it a COD package. Only a COD package gets formatted price text and a
        // Vault amount in its delivery events.
        MailDeliveryType deliveryType = codPaymentPrice.isEmpty()
                ? MailDeliveryType.PACKAGE
                : MailDeliveryType.COD_PACKAGE;

        String formattedCodPriceText = deliveryType == MailDeliveryType.COD_PACKAGE
                ? plugin.getPackageManager().getCodPaymentParser().formatPrice(codPaymentPrice)
                : null;

        return sendMailItemToRecipients(
                MailType.PACKAGE,
                request.getRecipients(),
                request.getRecipientPolicy(),
                packageItem,
                deliveryDelaySeconds,
                request.isNotifyRecipients(),
                DeliveryNotification.ADMIN_PACKAGE,
                MailDeliveryOrigin.API,
                deliveryType,
                request.getSenderUuid(),
                senderDisplayName,
                deliveryType == MailDeliveryType.COD_PACKAGE
                        ? codPaymentPrice.getVaultAmount()
                        : 0.0D,
                formattedCodPriceText,
                0.0D,
                expirationDurationSeconds
        );
    }

    @Override
    public MailboxSendResult sendMoney(MoneyMailRequest request) {
        return sendMoney(request, request == null ? 0L : request.getExpirationDurationSeconds());
    }

    /**
     * Message and event order match sendPackage. After the expiration check come the
     * money-specific gates: the money.enabled config flag (true when unset), an available economy
     * hook and a positive amount.
     */
    public MailboxSendResult sendMoney(MoneyMailRequest request, long expirationDurationSeconds) {
        if (request == null) {
            return MailboxSendResult.singleFailure(
                    MailType.MONEY,
                    RecipientStatus.INVALID_REQUEST,
                    "Money request cannot be null."
            );
        }

        if (request.getMessage() != null && !MailMessageRules.isValid(request.getMessage())) {
            return invalidMessage(MailType.MONEY);
        }

        if (!firePreSend(MailType.MONEY, request.getRecipients(), request.getSourcePluginName())) {
            return MailboxSendResult.singleFailure(
                    MailType.MONEY,
                    RecipientStatus.CANCELLED_BY_EVENT,
                    "Money send was cancelled by an API event listener."
            );
        }

        if (!isExpirationDurationValid(expirationDurationSeconds)) {
            return MailboxSendResult.singleFailure(
                    MailType.MONEY,
                    RecipientStatus.INVALID_EXPIRATION,
                    "Expiration duration is invalid."
            );
        }

        if (!plugin.getConfig().getBoolean("money.enabled", true)) {
            return MailboxSendResult.singleFailure(
                    MailType.MONEY,
                    RecipientStatus.DISABLED_BY_CONFIG,
                    "Money mail is disabled."
            );
        }

        if (plugin.getEconomyHookManager() == null || !plugin.getEconomyHookManager().isAvailable()) {
            return MailboxSendResult.singleFailure(
                    MailType.MONEY,
                    RecipientStatus.ECONOMY_UNAVAILABLE,
                    "Money mail requires Vault economy support."
            );
        }

        // Zero, negative and NaN amounts are rejected here, since NaN fails the greater-than
        // comparison and the negation then rejects it. That leaves the later Math.max in the send
        // call with no effect in practice.
        if (!(request.getAmount() > 0.0D)) {
            return MailboxSendResult.singleFailure(
                    MailType.MONEY,
                    RecipientStatus.INVALID_REQUEST,
                    "Money amount must be greater than zero."
            );
        }

        if (request.getRecipients().isEmpty()) {
            return MailboxSendResult.singleFailure(
                    MailType.MONEY,
                    RecipientStatus.INVALID_REQUEST,
                    "At least one recipient is required."
            );
        }

        NetworkTargetValidation networkTargetValidation = validateNetworkDeliveryTarget(request.getNetworkDeliveryTarget());
        if (!networkTargetValidation.isSuccessful()) {
            return MailboxSendResult.singleFailure(
                    MailType.MONEY,
                    networkTargetValidation.status(),
                    networkTargetValidation.message()
            );
        }

        String senderDisplayName = resolveSenderName(
                request.getFromDisplayName(),
                "money.admin-mail.server-name"
        );

        ItemStack moneyItem = plugin.getServerLetterManager().createAdminMoneyItem(
                request.getAmount(),
                senderDisplayName,
                request.getMessage()
        );
        applyNetworkDeliveryTarget(moneyItem, request.getNetworkDeliveryTarget());

        int deliveryDelaySeconds = resolveDelaySeconds(
                request.getDeliveryDelaySeconds(),
                "money.delivery-delay-seconds"
        );

        // The amount is passed into the delivery events, while the COD fields stay empty for money
        // mail.
        return sendMailItemToRecipients(
                MailType.MONEY,
                request.getRecipients(),
                request.getRecipientPolicy(),
                moneyItem,
                deliveryDelaySeconds,
                request.isNotifyRecipients(),
                DeliveryNotification.ADMIN_MONEY,
                MailDeliveryOrigin.API,
                MailDeliveryType.MONEY_MAIL,
                null,
                senderDisplayName,
                0.0D,
                null,
                Math.max(0.0D, request.getAmount()),
                expirationDurationSeconds
        );
    }

    /**
     * Shared by the three sends that validate messages, so letters, packages and money report the
     * same error text. Only the 256 in that text comes from the constant.
     */
    private MailboxSendResult invalidMessage(MailType type) {
        return MailboxSendResult.singleFailure(
                type,
                RecipientStatus.INVALID_REQUEST,
                "Messages require 1-" + MAX_LETTER_MESSAGE_LENGTH + " visible characters and at most 17 body lines total, including automatic wrapping and /n."
        );
    }

    @Override
    public Optional<MailboxApiRecipient> findRecipientByName(String playerName) {
        // Blank names return empty without touching the manager. The returned recipient carries
        // the stored owner UUID and last-known name rather than the string that was passed.
        if (playerName == null || playerName.isBlank()) {
            return Optional.empty();
        }

        MailboxData data = mailboxManager.getMailboxDataByPlayerName(playerName);
        if (data == null) {
            return Optional.empty();
        }

        return Optional.of(MailboxApiRecipient.of(data.getOwnerUuid(), data.getLastKnownName()));
    }

    @Override
    public boolean hasMailboxData(UUID playerUuid) {
        // True whenever data exists, whether or not a mailbox is registered. hasRegisteredMailbox
        // below is the stricter check.
        return playerUuid != null && mailboxManager.getMailboxData(playerUuid) != null;
    }

    @Override
    public boolean hasRegisteredMailbox(UUID playerUuid) {
        return playerUuid != null && mailboxManager.hasRegisteredMailbox(playerUuid);
    }

    @Override
    public int getUncheckedMailCount(UUID playerUuid) {
        // These notification helpers return 0 or false when the UUID is null or the plugin has no
        // notification manager, instead of throwing.
        if (playerUuid == null || plugin.getMailNotificationManager() == null) {
            return 0;
        }

        return plugin.getMailNotificationManager().getUncheckedMailCount(playerUuid);
    }

    @Override
    public int getPendingLoginNotificationCount(UUID playerUuid) {
        if (playerUuid == null || plugin.getMailNotificationManager() == null) {
            return 0;
        }

        return plugin.getMailNotificationManager().getPendingLoginNotificationCount(playerUuid);
    }

    @Override
    public boolean hasPendingMailNotification(UUID playerUuid) {
        if (playerUuid == null || plugin.getMailNotificationManager() == null) {
            return false;
        }

        return plugin.getMailNotificationManager().hasPendingMailNotification(playerUuid);
    }

    @Override
    public boolean refreshMailNotification(UUID playerUuid) {
        if (playerUuid == null || plugin.getMailNotificationManager() == null) {
            return false;
        }

        return plugin.getMailNotificationManager().refreshMailNotification(playerUuid);
    }

    @Override
    public boolean clearMailNotification(UUID playerUuid) {
        if (playerUuid == null || plugin.getMailNotificationManager() == null) {
            return false;
        }

        return plugin.getMailNotificationManager().clearMailNotification(playerUuid);
    }

    @Override
    public int getPackageContentLimit() {
        // Reads the package manager's slot count on every call, so the send checks and getApiInfo
        // report the same number.
        return plugin.getPackageManager().getPackageContentSlotCount();
    }

    @Override
    public MailboxApiInfo getApiInfo() {
        // Eleven capabilities are always advertised. The others are added only when their feature
        // is available at the moment of the call, so the returned set can differ between calls.
        EnumSet<ApiCapability> capabilities = EnumSet.of(
                ApiCapability.INBOX_QUERY,
                ApiCapability.TRANSACTIONAL_MUTATION,
                ApiCapability.DELIVERY_TRACKING,
                ApiCapability.SCHEDULED_MAIL,
                ApiCapability.MAILBOX_REGISTRY,
                ApiCapability.CUSTOM_ITEM_CODECS,
                ApiCapability.NOTIFICATION_PROVIDERS,
                ApiCapability.LIFECYCLE_EVENTS,
                ApiCapability.ATTACHED_MESSAGES,
                ApiCapability.MESSAGE_VALIDATION,
                ApiCapability.RESOURCE_PACK_STATUS
        );
        // Network delivery targets are advertised only when a bridge exists and reports the
        // premium edition.
        if (plugin.getNetworkBridge() != null && plugin.getNetworkBridge().isPremiumEdition()) {
            capabilities.add(ApiCapability.NETWORK_DELIVERY_TARGETS);
        }
        if (discord().isPresent()) {
            capabilities.add(ApiCapability.DISCORD_COMMAND_INTEGRATION);
        }
        if (plugin.getEconomyHookManager() != null && plugin.getEconomyHookManager().isAvailable()) {
            capabilities.add(ApiCapability.VAULT_ECONOMY);
        }
        if (plugin.getPackageManager().isItemCurrencyCodEnabled()) {
            capabilities.add(ApiCapability.ITEM_CURRENCY_COD);
        }
        if (plugin.getPackageManager().isPackageExperienceEnabled()) {
            capabilities.add(ApiCapability.PACKAGE_EXPERIENCE);
        }
        // With no network bridge the edition is reported as FREE. Otherwise it is the name of the
        // bridge's edition enum.
        String edition = plugin.getNetworkBridge() == null ? "FREE" : plugin.getNetworkBridge().getEdition().name();
        // The first string is a fixed API version. The second is the plugin version taken from its
        // description.
        return new MailboxApiInfo(
                "2.0",
                plugin.getDescription().getVersion(),
                edition,
                true,
                getPackageContentLimit(),
                capabilities
        );
    }

    @Override
    public MailboxInboxApi inbox() {
        // These seven accessors forward straight to the services object created in the
        // constructor.
        return services.inbox();
    }

    @Override
    public MailboxTrackingApi tracking() {
        return services.tracking();
    }

    @Override
    public MailboxScheduledMailApi scheduledMail() {
        return services.scheduledMail();
    }

    @Override
    public MailboxRegistryApi registry() {
        return services.registry();
    }

    @Override
    public MailboxItemCodecApi itemCodecs() {
        return services.codecs();
    }

    @Override
    public MailboxNotificationApi notifications() {
        return services.notifications();
    }

    @Override
    public MailboxResourcePackApi resourcePacks() {
        return services.resourcePacks();
    }

    /**
     * Not declared by MailboxGUIApi. These four public methods forward item storage, restore,
     * notification suppression and lifecycle calls to the services object.
     */
    public ItemStack prepareCustomItemForStorage(ItemStack item) {
        return services.prepareForStorage(item);
    }

    public ItemStack restoreCustomItemAfterStorage(ItemStack item) {
        return services.restoreAfterStorage(item);
    }

    public boolean shouldSuppressDefaultNotification(MailNotificationProvider.NotificationContext context) {
        return services.suppressDefaultNotification(context);
    }

    public void notifyLifecycleProviders(MailNotificationProvider.LifecycleNotificationContext context) {
        services.notifyLifecycle(context);
    }

    /**
     * Shorter overload that sends no COD price text and an expiration of 0, so items sent through
     * it get no expiration metadata.
     */
    private MailboxSendResult sendMailItemToRecipients(
            MailType mailType,
            List<MailboxApiRecipient> recipients,
            RecipientPolicy recipientPolicy,
            ItemStack originalItem,
            int deliveryDelaySeconds,
            boolean notifyRecipients,
            DeliveryNotification deliveryNotification,
            MailDeliveryOrigin eventOrigin,
            MailDeliveryType eventDeliveryType,
            UUID eventSenderUuid,
            String eventSenderName,
            double eventCodPaymentVaultAmount,
            double eventMoneyAmount
    ) {
        return sendMailItemToRecipients(
                mailType,
                recipients,
                recipientPolicy,
                originalItem,
                deliveryDelaySeconds,
                notifyRecipients,
                deliveryNotification,
                eventOrigin,
                eventDeliveryType,
                eventSenderUuid,
                eventSenderName,
                eventCodPaymentVaultAmount,
                null,
                eventMoneyAmount,
                0L
        );
    }

    /**
     * Same as the full overload, with the expiration fixed at 0.
     */
    private MailboxSendResult sendMailItemToRecipients(
            MailType mailType,
            List<MailboxApiRecipient> recipients,
            RecipientPolicy recipientPolicy,
            ItemStack originalItem,
            int deliveryDelaySeconds,
            boolean notifyRecipients,
            DeliveryNotification deliveryNotification,
            MailDeliveryOrigin eventOrigin,
            MailDeliveryType eventDeliveryType,
            UUID eventSenderUuid,
            String eventSenderName,
            double eventCodPaymentVaultAmount,
            String formattedCodPriceText,
            double eventMoneyAmount
    ) {
        return sendMailItemToRecipients(
                mailType,
                recipients,
                recipientPolicy,
                originalItem,
                deliveryDelaySeconds,
                notifyRecipients,
                deliveryNotification,
                eventOrigin,
                eventDeliveryType,
                eventSenderUuid,
                eventSenderName,
                eventCodPaymentVaultAmount,
                formattedCodPriceText,
                eventMoneyAmount,
                0L
        );
    }

    /**
     * Core delivery loop. Each recipient is resolved on its own and gets exactly one result in
     * request order, so one bad recipient never stops the others. With a delay of 0 or less, each
     * resolved recipient is written to its mailbox at once and the delivery events fire after the
     * loop. With a positive delay, each recipient is queued under its own id and no event fires
     * here.
     */
    private MailboxSendResult sendMailItemToRecipients(
            MailType mailType,
            List<MailboxApiRecipient> recipients,
            RecipientPolicy recipientPolicy,
            ItemStack originalItem,
            int deliveryDelaySeconds,
            boolean notifyRecipients,
            DeliveryNotification deliveryNotification,
            MailDeliveryOrigin eventOrigin,
            MailDeliveryType eventDeliveryType,
            UUID eventSenderUuid,
            String eventSenderName,
            double eventCodPaymentVaultAmount,
            String formattedCodPriceText,
            double eventMoneyAmount,
            long expirationDurationSeconds
    ) {
        // Catches items from factories whose output is not checked earlier, such as the letter and
        // money items.
        if (originalItem == null || originalItem.getType().isAir()) {
            return MailboxSendResult.singleFailure(
                    mailType,
                    RecipientStatus.INVALID_REQUEST,
                    "Mail item could not be created."
            );
        }

        // Results keep request order, failures included. The two maps are keyed by UUID, so if the
        // same player is requested twice, the later delivery's id and expiration replace the
        // earlier ones, although both deliveries appear in the results and in the delivered list.
        List<MailboxRecipientResult> orderedResults = new ArrayList<>();
        List<ResolvedRecipient> immediatelyDeliveredRecipients = new ArrayList<>();
        Map<UUID, String> deliveredMailIdByRecipient = new HashMap<>();
        Map<UUID, Long> deliveredExpirationByRecipient = new HashMap<>();

        for (MailboxApiRecipient requestedRecipient : recipients) {
            ResolvedRecipient resolvedRecipient = resolveRecipient(requestedRecipient, recipientPolicy);
            if (!resolvedRecipient.isSuccessful()) {
                orderedResults.add(new MailboxRecipientResult(
                        resolvedRecipient.uuid(),
                        resolvedRecipient.name(),
                        resolvedRecipient.status(),
                        resolvedRecipient.message()
                ));
                continue;
            }

            // The delay is the same for every recipient, so either all recipients take this branch
            // or all take the queue branch.
            if (deliveryDelaySeconds <= 0) {
                DeliveryRecord deliveryRecord = deliverMailItem(
                        resolvedRecipient.uuid(),
                        originalItem,
                        notifyRecipients,
                        deliveryNotification,
                        eventOrigin,
                        eventDeliveryType,
                        expirationDurationSeconds
                );
                // A null record means there was no mailbox data or the mutation service refused
                // the write. That recipient becomes INBOX_WRITE_FAILED and is left out of the
                // delivery events.
                if (deliveryRecord != null) {
                    immediatelyDeliveredRecipients.add(resolvedRecipient);
                    deliveredMailIdByRecipient.put(resolvedRecipient.uuid(), deliveryRecord.mailId());
                    deliveredExpirationByRecipient.put(resolvedRecipient.uuid(), deliveryRecord.expirationTimestampMillis());
                }
                orderedResults.add(new MailboxRecipientResult(
                        resolvedRecipient.uuid(),
                        resolvedRecipient.name(),
                        deliveryRecord != null ? RecipientStatus.DELIVERED : RecipientStatus.INBOX_WRITE_FAILED,
                        deliveryRecord != null ? "Delivered." : "Mailbox data could not be saved.",
                        deliveryRecord == null ? null : deliveryRecord.mailId(),
                        deliveryRecord == null ? 0L : deliveryRecord.expirationTimestampMillis(),
                        null,
                        0L
                ));
                continue;
            }

            // The queue receives the original item with all event fields and the expiration
            // duration. Whether the request named more than one recipient is passed as a flag,
            // using the same more-than-one rule as fireImmediateDeliveryEvents.
            String queuedDelayedMailId = plugin.getDelayedMailQueueManager().queueMailAndGetId(
                    resolvedRecipient.uuid(),
                    resolvedRecipient.name(),
                    originalItem,
                    deliveryDelaySeconds,
                    toQueuedNotificationType(deliveryNotification),
                    notifyRecipients,
                    eventSenderUuid,
                    null,
                    null,
                    eventOrigin,
                    eventDeliveryType,
                    eventSenderUuid,
                    eventSenderName,
                    eventCodPaymentVaultAmount,
                    formattedCodPriceText,
                    eventMoneyAmount,
                    recipients.size() > 1,
                    expirationDurationSeconds
            );
            // A queued result carries the queue id instead of a mail id, and the expiration
            // duration in seconds in a different slot from the absolute timestamp used for
            // immediate results. Both fall back to null or 0 when queueing failed.
            orderedResults.add(new MailboxRecipientResult(
                    resolvedRecipient.uuid(),
                    resolvedRecipient.name(),
                    queuedDelayedMailId != null ? RecipientStatus.QUEUED : RecipientStatus.INBOX_WRITE_FAILED,
                    queuedDelayedMailId != null ? "Queued for persistent delivery in " + deliveryDelaySeconds + " second(s)." : "Delayed mail could not be queued for persistent delivery.",
                    null,
                    0L,
                    queuedDelayedMailId,
                    queuedDelayedMailId == null ? 0L : expirationDurationSeconds
            ));
        }

        // Events fire once, after every recipient is processed, so a multi-recipient send produces
        // a single mass event instead of one per player.
        if (deliveryDelaySeconds <= 0) {
            fireImmediateDeliveryEvents(
                    recipients.size(),
                    immediatelyDeliveredRecipients,
                    eventOrigin,
                    eventDeliveryType,
                    eventSenderUuid,
                    eventSenderName,
                    eventCodPaymentVaultAmount,
                    formattedCodPriceText,
                    eventMoneyAmount,
                    deliveredMailIdByRecipient,
                    deliveredExpirationByRecipient
            );
        }

        return new MailboxSendResult(mailType, orderedResults, List.of());
    }

    /**
     * Shorter overload that passes no price text and empty maps. An individual event then carries
     * a null mail id and 0 expiration, and a mass event carries no per-recipient ids.
     */
    private void fireImmediateDeliveryEvents(
            int originalRequestedRecipientCount,
            List<ResolvedRecipient> immediatelyDeliveredRecipients,
            MailDeliveryOrigin eventOrigin,
            MailDeliveryType eventDeliveryType,
            UUID eventSenderUuid,
            String eventSenderName,
            double eventCodPaymentVaultAmount,
            double eventMoneyAmount
    ) {
        fireImmediateDeliveryEvents(
                originalRequestedRecipientCount,
                immediatelyDeliveredRecipients,
                eventOrigin,
                eventDeliveryType,
                eventSenderUuid,
                eventSenderName,
                eventCodPaymentVaultAmount,
                null,
                eventMoneyAmount,
                Map.of(),
                Map.of()
        );
    }

    /**
     * The event kind depends on how many recipients were requested, not how many received the
     * mail. Three requested and two delivered gives a mass event with counts 3, 2 and 1, while one
     * requested and delivered gives an individual event. Nothing fires when no one received the
     * mail.
     */
    private void fireImmediateDeliveryEvents(
            int originalRequestedRecipientCount,
            List<ResolvedRecipient> immediatelyDeliveredRecipients,
            MailDeliveryOrigin eventOrigin,
            MailDeliveryType eventDeliveryType,
            UUID eventSenderUuid,
            String eventSenderName,
            double eventCodPaymentVaultAmount,
            String formattedCodPriceText,
            double eventMoneyAmount,
            Map<UUID, String> deliveredMailIdByRecipient,
            Map<UUID, Long> deliveredExpirationByRecipient
    ) {
        if (immediatelyDeliveredRecipients == null || immediatelyDeliveredRecipients.isEmpty()) {
            return;
        }

        // The failed count covers recipients rejected during resolution as well as those whose
        // write failed, and Math.max keeps it from going negative.
        if (originalRequestedRecipientCount > 1) {
            plugin.getMailDeliveryEventManager().fireMassDelivery(
                    eventSenderUuid,
                    eventSenderName,
                    eventOrigin,
                    eventDeliveryType,
                    originalRequestedRecipientCount,
                    immediatelyDeliveredRecipients.size(),
                    Math.max(0, originalRequestedRecipientCount - immediatelyDeliveredRecipients.size()),
                    eventCodPaymentVaultAmount,
                    formattedCodPriceText,
                    eventMoneyAmount,
                    false,
                    collectResolvedRecipientUuids(immediatelyDeliveredRecipients),
                    firstExpirationTimestamp(deliveredExpirationByRecipient),
                    deliveredMailIdByRecipient
            );
            return;
        }

        // Reached only when exactly one recipient was requested and received the mail, so get(0)
        // is that recipient.
        ResolvedRecipient singleRecipient = immediatelyDeliveredRecipients.get(0);
        plugin.getMailDeliveryEventManager().fireIndividualDelivery(
                singleRecipient.uuid(),
                singleRecipient.name(),
                eventSenderUuid,
                eventSenderName,
                eventOrigin,
                eventDeliveryType,
                eventCodPaymentVaultAmount,
                formattedCodPriceText,
                eventMoneyAmount,
                false,
                false,
                deliveredMailIdByRecipient == null ? null : deliveredMailIdByRecipient.get(singleRecipient.uuid()),
                deliveredExpirationByRecipient == null ? 0L : deliveredExpirationByRecipient.getOrDefault(singleRecipient.uuid(), 0L)
        );
    }

    /**
     * Returns the first positive value met while iterating, and HashMap defines no iteration
     * order. Each recipient's timestamp is based on its own send time, so the values can differ
     * slightly and which one is picked is not defined. A result of 0 means none of them carries an
     * expiration.
     */
    private long firstExpirationTimestamp(Map<UUID, Long> expirationsByRecipient) {
        if (expirationsByRecipient == null || expirationsByRecipient.isEmpty()) {
            return 0L;
        }
        for (Long value : expirationsByRecipient.values()) {
            if (value != null && value > 0L) {
                return value;
            }
        }
        return 0L;
    }

    /**
     * Skips null entries and entries without a UUID.
     */
    private List<UUID> collectResolvedRecipientUuids(List<ResolvedRecipient> recipients) {
        List<UUID> uuids = new ArrayList<>();
        for (ResolvedRecipient recipient : recipients) {
            if (recipient != null && recipient.uuid() != null) {
                uuids.add(recipient.uuid());
            }
        }
        return uuids;
    }

    /**
     * Writes one prepared copy of the item into one recipient's mailbox and returns its mail id
     * and expiration. It returns null when there is no mailbox data or the mutation service does
     * not accept the write. The steps must stay in this order: type, origin, send time and COD
     * return metadata first, then expiration, then the notification flag, and only then the
     * hand-off to the mutation service under the mail id read from the prepared item.
     */
    private DeliveryRecord deliverMailItem(
            UUID recipientUuid,
            ItemStack originalItem,
            boolean notifyRecipients,
            DeliveryNotification deliveryNotification,
            MailDeliveryOrigin eventOrigin,
            MailDeliveryType eventDeliveryType,
            long expirationDurationSeconds
    ) {
        MailboxData mailboxData = mailboxManager.getMailboxData(recipientUuid);
        if (mailboxData == null) {
            return null;
        }

        // One timestamp serves as both the sent-at metadata and the expiration base, so the
        // expiration is exactly send time plus duration.
        long sentAtMillis = System.currentTimeMillis();
        ItemStack deliveredItem = plugin.getMailMetadataManager().prepareNewMailItem(
                originalItem,
                toInternalMailType(eventDeliveryType),
                toInternalMailOrigin(eventOrigin),
                sentAtMillis,
                resolveInternalCodReturnDestination(originalItem),
                plugin.getMailMetadataManager().isCodPaymentReturnToAdminInbox(originalItem),
                plugin.getMailMetadataManager().isCodDeclinedExpiredReturnToAdminInbox(originalItem)
        );
        applyExpirationMetadata(deliveredItem, sentAtMillis, expirationDurationSeconds);
        plugin.getMailMetadataManager().setDeliveryNotificationsEnabled(deliveredItem, notifyRecipients);

        MailboxMutationService.DeliveryResult delivery = plugin.getMailboxMutationService().deliverMail(
                recipientUuid,
                deliveredItem,
                plugin.getMailMetadataManager().getMailId(deliveredItem),
                "api_mail_delivered"
        );
        if (!delivery.accepted()) {
            return null;
        }

        // The network publish and the player notification are handed to afterCommit instead of
        // running here. The notification also requires a newly delivered mail and notifications
        // requested by the caller.
        plugin.getStorageProvider().afterCommit(() -> {
            if (plugin.getNetworkBridge() != null && plugin.getNetworkBridge().isEnabled() && plugin.getNetworkBridge().isStarted()) {
                plugin.getNetworkBridge().publishMailboxDataChanged("api_mail_delivered", recipientUuid);
            }
            if (delivery.newlyDelivered() && notifyRecipients && plugin.getMailNotificationManager() != null) {
                switch (deliveryNotification) {
                    case ADMIN_LETTER -> plugin.getMailNotificationManager().notifyAdminLetterDelivered(recipientUuid);
                    case ADMIN_PACKAGE -> plugin.getMailNotificationManager().notifyAdminPackageDelivered(recipientUuid);
                    case ADMIN_MONEY -> plugin.getMailNotificationManager().notifyAdminMoneyDelivered(recipientUuid);
                }
            }
        });
        // Both values are read back from the prepared item. When no expiration was applied, the
        // timestamp is whatever the metadata manager reports for an item without one.
        return new DeliveryRecord(
                plugin.getMailMetadataManager().getMailId(deliveredItem),
                plugin.getMailMetadataManager().getExpirationTimestampMillis(deliveredItem)
        );
    }

    /**
     * Converts the bridge's own result type into this class's record, so the send methods deal
     * only with a status and a message.
     */
    private NetworkTargetValidation validateNetworkDeliveryTarget(NetworkDeliveryTarget deliveryTarget) {
        NetworkBridge.NetworkTargetValidation result = plugin.getNetworkBridge().validateEditionDeliveryTarget(deliveryTarget);
        return new NetworkTargetValidation(result.status(), result.message());
    }

    private void applyNetworkDeliveryTarget(ItemStack item, NetworkDeliveryTarget deliveryTarget) {
        plugin.getNetworkBridge().applyEditionDeliveryTarget(item, deliveryTarget);
    }

    /**
     * Does nothing for null or air items or for durations of 0 or less. For example, sent at
     * 1,000,000 ms with 60 s gives 1,000,000 + 60,000 = 1,060,000 ms. If the addition overflows, a
     * warning is logged and the item is sent without expiration rather than failing the send.
     */
    private void applyExpirationMetadata(ItemStack item, long sentAtMillis, long expirationDurationSeconds) {
        if (item == null || item.getType().isAir() || expirationDurationSeconds <= 0L) {
            return;
        }

        long expirationTimestamp;
        try {
            expirationTimestamp = Math.addExact(sentAtMillis, Math.multiplyExact(expirationDurationSeconds, 1000L));
        } catch (ArithmeticException exception) {
            plugin.getLogger().warning("[MailboxGUI] Skipped command mail expiration because duration overflowed.");
            return;
        }

        plugin.getMailMetadataManager().setExpirationTimestampMillis(item, expirationTimestamp);

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }

        // Copies the existing lore so that the expiry line is appended after it instead of
        // replacing it.
        List<String> loreLines = meta.hasLore() && meta.getLore() != null
                ? new ArrayList<>(meta.getLore())
                : new ArrayList<>();

        // The template comes from the message manager, and %date% is replaced with the server-time
        // formatting of the expiration timestamp.
        String expiresOnLine = plugin.getMessageManager().getRawMessage("item-mail-lore-expires-on")
                .replace("%date%", plugin.getMailLoreManager().formatServerTime(expirationTimestamp));
        loreLines.add(expiresOnLine);
        meta.setLore(loreLines);
        item.setItemMeta(meta);
    }

    /**
     * Accepts 0 and any positive duration whose value in milliseconds fits in a long, which allows
     * up to 9223372036854775 seconds. Adding the send time is not checked here, because
     * applyExpirationMetadata handles that overflow separately.
     */
    private boolean isExpirationDurationValid(long expirationDurationSeconds) {
        if (expirationDurationSeconds < 0L) {
            return false;
        }
        try {
            Math.multiplyExact(expirationDurationSeconds, 1000L);
            return true;
        } catch (ArithmeticException exception) {
            return false;
        }
    }

    /**
     * Maps the public enum to the internal one: null and NONE become NONE, SENDER is renamed
     * PLAYER, and ADMIN_INBOX keeps its name.
     */
    private com.telvetor.mailboxgui.model.CodReturnDestination toInternalCodReturnDestination(CodReturnDestination destination) {
        if (destination == null) {
            return com.telvetor.mailboxgui.model.CodReturnDestination.NONE;
        }

        return switch (destination) {
            case NONE -> com.telvetor.mailboxgui.model.CodReturnDestination.NONE;
            case SENDER -> com.telvetor.mailboxgui.model.CodReturnDestination.PLAYER;
            case ADMIN_INBOX -> com.telvetor.mailboxgui.model.CodReturnDestination.ADMIN_INBOX;
        };
    }

    /**
     * Metadata written by sendPackage wins. When it says NONE, an item for which the package
     * manager reports a sender UUID falls back to PLAYER. A package sent with destination NONE but
     * with a sender UUID therefore gets PLAYER on delivery.
     */
    private com.telvetor.mailboxgui.model.CodReturnDestination resolveInternalCodReturnDestination(ItemStack packageItem) {
        com.telvetor.mailboxgui.model.CodReturnDestination metadataDestination =
                plugin.getMailMetadataManager().getCodReturnDestination(packageItem);
        if (metadataDestination != com.telvetor.mailboxgui.model.CodReturnDestination.NONE) {
            return metadataDestination;
        }

        return plugin.getPackageManager() != null
                && plugin.getPackageManager().getSenderUuid(packageItem) != null
                ? com.telvetor.mailboxgui.model.CodReturnDestination.PLAYER
                : com.telvetor.mailboxgui.model.CodReturnDestination.NONE;
    }

    /**
     * Null becomes LEGACY_UNKNOWN, and LETTER is renamed PAPER_LETTER. The switch expression has
     * no default, so adding a MailDeliveryType constant requires a case here or the build fails.
     */
    private InternalMailType toInternalMailType(MailDeliveryType deliveryType) {
        if (deliveryType == null) {
            return InternalMailType.LEGACY_UNKNOWN;
        }

        return switch (deliveryType) {
            case LETTER -> InternalMailType.PAPER_LETTER;
            case BOOK_LETTER -> InternalMailType.BOOK_LETTER;
            case PACKAGE -> InternalMailType.PACKAGE;
            case COD_PACKAGE -> InternalMailType.COD_PACKAGE;
            case RETURNED_COD_PACKAGE -> InternalMailType.RETURNED_COD_PACKAGE;
            case COD_ITEM_CURRENCY_PAYMENT -> InternalMailType.COD_ITEM_CURRENCY_PAYMENT;
            case MONEY_MAIL -> InternalMailType.MONEY_MAIL;
        };
    }

    /**
     * Null origins are treated as API, the same as mail sent through these send methods.
     */
    private InternalMailOrigin toInternalMailOrigin(MailDeliveryOrigin origin) {
        if (origin == null) {
            return InternalMailOrigin.API;
        }

        return switch (origin) {
            case PLAYER -> InternalMailOrigin.PLAYER;
            case ADMIN -> InternalMailOrigin.ADMIN;
            case API -> InternalMailOrigin.API;
            case SYSTEM -> InternalMailOrigin.SYSTEM;
        };
    }

    /**
     * Resolves in this order: reject null, reject a UUID that belongs to an NPC, look up by UUID
     * then by name, reject an NPC owner, optionally create data, then apply the registration
     * policy. A null policy means KNOWN_MAILBOXGUI_PLAYER. That policy, like any policy other than
     * the two tested here, only requires that data exists.
     */
    private ResolvedRecipient resolveRecipient(MailboxApiRecipient requestedRecipient, RecipientPolicy recipientPolicy) {
        if (requestedRecipient == null) {
            return ResolvedRecipient.failure(
                    null,
                    null,
                    RecipientStatus.INVALID_REQUEST,
                    "Recipient cannot be null."
            );
        }

        // Checked before any lookup, so data is never created for an NPC UUID, even under
        // CREATE_IF_MISSING.
        if (requestedRecipient.hasUuid() && PlayerIdentityManager.isNpc(plugin, requestedRecipient.getUuid())) {
            return ResolvedRecipient.failure(
                    requestedRecipient.getUuid(),
                    requestedRecipient.getName(),
                    RecipientStatus.RECIPIENT_NOT_FOUND,
                    "Citizens NPCs cannot receive player mail."
            );
        }

        RecipientPolicy resolvedPolicy = recipientPolicy == null
                ? RecipientPolicy.KNOWN_MAILBOXGUI_PLAYER
                : recipientPolicy;

        MailboxData mailboxData = null;
        if (requestedRecipient.hasUuid()) {
            mailboxData = mailboxManager.getMailboxData(requestedRecipient.getUuid());
        }

        // The name lookup is a fallback for when the UUID has no data or no UUID was given. When
        // both are given and the UUID misses, the name can resolve to data owned by a different
        // UUID.
        if (mailboxData == null && requestedRecipient.hasName()) {
            mailboxData = mailboxManager.getMailboxDataByPlayerName(requestedRecipient.getName());
        }

        // This second NPC check covers data found by name, whose owner UUID was not checked above.
        if (mailboxData != null && PlayerIdentityManager.isNpc(plugin, mailboxData.getOwnerUuid())) {
            return ResolvedRecipient.failure(
                    mailboxData.getOwnerUuid(),
                    mailboxData.getLastKnownName(),
                    RecipientStatus.RECIPIENT_NOT_FOUND,
                    "Citizens NPCs cannot receive player mail."
            );
        }

        if (mailboxData == null) {
            // Creation needs a UUID, so a name-only recipient with no existing data always fails.
            // Newly created data is saved at once.
            if (resolvedPolicy == RecipientPolicy.CREATE_IF_MISSING && requestedRecipient.hasUuid()) {
                String recipientName = resolveRecipientName(requestedRecipient);
                mailboxData = mailboxManager.getOrCreateData(requestedRecipient.getUuid(), recipientName);
                if (mailboxData != null) {
                    plugin.getMailDataManager().saveMailboxData(mailboxData);
                }
            }
        }

        if (mailboxData == null) {
            return ResolvedRecipient.failure(
                    requestedRecipient.getUuid(),
                    requestedRecipient.getName(),
                    RecipientStatus.RECIPIENT_NOT_FOUND,
                    "Recipient was not found in MailboxGUI data."
            );
        }

        // Overwrites the last-known name with the requested one before the policy check, so both a
        // NO_REGISTERED_MAILBOX failure and the success result report the requested name.
        if (requestedRecipient.hasName()) {
            mailboxData.setLastKnownName(requestedRecipient.getName());
        }

        if (resolvedPolicy == RecipientPolicy.REGISTERED_MAILBOX_ONLY && !mailboxData.isRegistered()) {
            return ResolvedRecipient.failure(
                    mailboxData.getOwnerUuid(),
                    mailboxData.getLastKnownName(),
                    RecipientStatus.NO_REGISTERED_MAILBOX,
                    "Recipient does not have a registered mailbox."
            );
        }

        // Success reuses the DELIVERED status as a marker. It only means the recipient was
        // resolved, and the send loop builds its own final status for each result.
        return ResolvedRecipient.success(mailboxData.getOwnerUuid(), mailboxData.getLastKnownName());
    }

    /**
     * Prefers the requested name, then the server's offline-player name for the UUID, then the
     * UUID text, and finally the literal Unknown when there is no UUID.
     */
    private String resolveRecipientName(MailboxApiRecipient recipient) {
        if (recipient.hasName()) {
            return recipient.getName();
        }

        if (recipient.hasUuid()) {
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(recipient.getUuid());
            if (offlinePlayer.getName() != null && !offlinePlayer.getName().isBlank()) {
                return offlinePlayer.getName();
            }
        }

        return recipient.getUuid() == null ? "Unknown" : recipient.getUuid().toString();
    }

    /**
     * Drops null and air stacks and clones the rest, and null input gives an empty list. The
     * returned list is always new and mutable, so callers may append to it.
     */
    private List<ItemStack> sanitizeContents(List<ItemStack> contents) {
        List<ItemStack> sanitized = new ArrayList<>();
        if (contents == null) {
            return sanitized;
        }

        for (ItemStack item : contents) {
            if (item == null || item.getType().isAir()) {
                continue;
            }

            sanitized.add(item.clone());
        }

        return sanitized;
    }

    /**
     * A null or blank source plugin name is logged as Unknown API source.
     */
    private void logOversizedApiPackage(PackageMailRequest request, int normalizedContentCount, int packageContentLimit) {
        String sourcePluginName = request.getSourcePluginName() == null || request.getSourcePluginName().isBlank()
                ? "Unknown API source"
                : request.getSourcePluginName();
        plugin.getLogger().warning(
                "[MailboxGUI] API package send rejected from "
                        + sourcePluginName
                        + ": requested "
                        + normalizedContentCount
                        + " content slot(s), configured package limit is "
                        + packageContentLimit
                        + ". Recipients requested: "
                        + request.getRecipients().size()
                        + "."
        );
    }

    /**
     * Off-thread calls are refused by throwing, not by returning a result. Listeners then get a
     * cancellable event carrying the mail type, the raw recipient list and the source name. The
     * method returns true when no listener cancelled.
     */
    private boolean firePreSend(MailType mailType, List<MailboxApiRecipient> recipients, String sourcePluginName) {
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("MailboxGUI send APIs must be called on the Bukkit primary thread.");
        }

        MailboxMailPreSendEvent event = new MailboxMailPreSendEvent(mailType, recipients, sourcePluginName);
        Bukkit.getPluginManager().callEvent(event);
        return !event.isCancelled();
    }

    /**
     * Exhaustive switch expression, so adding a DeliveryNotification constant needs a queue type
     * here. The statement switch in deliverMailItem would need a new case too, or immediate
     * deliveries of that kind would send no notification.
     */
    private DelayedMailQueueManager.NotificationType toQueuedNotificationType(DeliveryNotification notification) {
        return switch (notification) {
            case ADMIN_LETTER -> DelayedMailQueueManager.NotificationType.ADMIN_LETTER;
            case ADMIN_PACKAGE -> DelayedMailQueueManager.NotificationType.ADMIN_PACKAGE;
            case ADMIN_MONEY -> DelayedMailQueueManager.NotificationType.ADMIN_MONEY;
        };
    }

    /**
     * A requested value of 0 or more is used as given. For example, -1 with the path unset gives
     * 5, 0 gives immediate delivery, and a negative configured value is clamped to 0.
     */
    private int resolveDelaySeconds(int requestedDelaySeconds, String configPath) {
        if (requestedDelaySeconds >= 0) {
            return Math.max(0, requestedDelaySeconds);
        }

        return Math.max(0, plugin.getConfig().getInt(configPath, 5));
    }

    /**
     * Both fallbacks use the same default text, so a null from the resolver still ends up as
     * colourised text rather than null.
     */
    private String resolveSenderName(String requestedSenderName, String configPath) {
        String resolvedName = requestedSenderName != null && !requestedSenderName.isBlank()
                ? requestedSenderName
                : plugin.getMailSendCapabilityResolver().resolveAdminServerName(
                configPath,
                "&a&lServer"
        );

        return plugin.getMessageManager().colorize(resolvedName == null ? "&a&lServer" : resolvedName);
    }

    /**
     * Selects which admin notification a recipient gets, both on immediate delivery and, through
     * toQueuedNotificationType, for queued mail.
     */
    private enum DeliveryNotification {
        ADMIN_LETTER,
        ADMIN_PACKAGE,
        ADMIN_MONEY
    }

    /**
     * A DELIVERED status marks a successful resolution. Failures carry the status and message that
     * are copied into the recipient's result.
     */
    private record ResolvedRecipient(
            UUID uuid,
            String name,
            RecipientStatus status,
            String message
    ) {
        static ResolvedRecipient success(UUID uuid, String name) {
            return new ResolvedRecipient(uuid, name, RecipientStatus.DELIVERED, "Resolved.");
        }

        static ResolvedRecipient failure(UUID uuid, String name, RecipientStatus status, String message) {
            return new ResolvedRecipient(uuid, name, status, message);
        }

        boolean isSuccessful() {
            return status == RecipientStatus.DELIVERED;
        }
    }

    /**
     * Mail id and absolute expiration in epoch milliseconds for one immediate delivery.
     */
    private record DeliveryRecord(String mailId, long expirationTimestampMillis) {
    }

    /**
     * DELIVERED marks an acceptable network target here as well, matching how the send methods
     * test isSuccessful.
     */
    private record NetworkTargetValidation(RecipientStatus status, String message) {
        private static NetworkTargetValidation ok() {
            return new NetworkTargetValidation(RecipientStatus.DELIVERED, "");
        }

        private static NetworkTargetValidation failure(RecipientStatus status, String message) {
            return new NetworkTargetValidation(
                    status == null ? RecipientStatus.INVALID_REQUEST : status,
                    message == null ? "" : message
            );
        }

        private boolean isSuccessful() {
            return status == RecipientStatus.DELIVERED;
        }
    }
}
