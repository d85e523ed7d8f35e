/*
 * Bukkit event describing one delivered mail: recipient and sender, origin and delivery kind,
 * cash-on-delivery price and text, money amount, delay and mass-send flags, server and network
 * context, expiry and an attached message. Six public constructors form a chain in which each
 * shorter form supplies defaults and passes on to the next, ending in the longest one. That last
 * constructor runs every input through the private sanitize helpers. As a result, names, enums and
 * server strings are never null, amounts are never negative or non-finite, and the expiry is never
 * below zero. The instance is immutable, and one static HandlerList serves both getHandlers and
 * getHandlerList, as Bukkit expects.
 */
package com.telvetor.mailboxgui.api.event;

import com.telvetor.mailboxgui.api.type.MailDeliveryOrigin;
import com.telvetor.mailboxgui.api.type.MailDeliveryScope;
import com.telvetor.mailboxgui.api.type.MailDeliverySource;
import com.telvetor.mailboxgui.api.type.MailDeliveryType;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class MailboxMailDeliveredEvent extends Event {

    /**
     * One list for the whole class; Bukkit finds listeners through the static getHandlerList, so
     * this must stay static.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID recipientUuid;
    private final String recipientName;
    private final UUID senderUuid;
    private final String senderName;
    private final MailDeliveryOrigin origin;
    private final MailDeliveryType deliveryType;
    /**
     * The price and its display text are kept separately; when no text is given, the text is built
     * from the sanitized price.
     */
    private final double codPrice;
    private final String codPriceText;
    private final double moneyAmount;
    private final boolean delayedDelivery;
    private final boolean partOfMassDelivery;
    /**
     * Never blank: when none is supplied, a random UUID string is used, so each event can still be
     * told apart.
     */
    private final String eventId;
    /**
     * Null rather than blank when absent; hasMailId relies on this.
     */
    private final String mailId;
    private final String originServerId;
    private final String originServerDisplayName;
    private final String currentServerId;
    private final String currentServerDisplayName;
    private final boolean networkMode;
    private final boolean localOrigin;
    private final boolean syncOrigin;
    private final MailDeliveryScope deliveryScope;
    private final MailDeliverySource deliverySource;
    /**
     * Zero means no expiry; negative inputs are clamped to zero.
     */
    private final long expirationTimestampMillis;
    private final String attachedMessage;

    /**
     * Shortest form passes a null price text, so the text comes from codPrice, e.g. 25.0 becomes
     * "25.0".
     */
    public MailboxMailDeliveredEvent(
            UUID recipientUuid,
            String recipientName,
            UUID senderUuid,
            String senderName,
            MailDeliveryOrigin origin,
            MailDeliveryType deliveryType,
            double codPrice,
            double moneyAmount,
            boolean delayedDelivery,
            boolean partOfMassDelivery
    ) {
        this(
                recipientUuid,
                recipientName,
                senderUuid,
                senderName,
                origin,
                deliveryType,
                codPrice,
                null,
                moneyAmount,
                delayedDelivery,
                partOfMassDelivery
        );
    }

    /**
     * Fills in a local, single-server delivery: a fresh random event id, no mail id, empty server
     * strings, networkMode false, localOrigin true, syncOrigin false and scope SINGLE_SERVER. The
     * source is DELAYED_QUEUE when delayedDelivery is true and LOCAL_DELIVERY otherwise. It has no
     * expiry.
     */
    public MailboxMailDeliveredEvent(
            UUID recipientUuid,
            String recipientName,
            UUID senderUuid,
            String senderName,
            MailDeliveryOrigin origin,
            MailDeliveryType deliveryType,
            double codPrice,
            String codPriceText,
            double moneyAmount,
            boolean delayedDelivery,
            boolean partOfMassDelivery
    ) {
        this(
                recipientUuid,
                recipientName,
                senderUuid,
                senderName,
                origin,
                deliveryType,
                codPrice,
                codPriceText,
                moneyAmount,
                delayedDelivery,
                partOfMassDelivery,
                UUID.randomUUID().toString(),
                null,
                "",
                "",
                "",
                "",
                false,
                true,
                false,
                MailDeliveryScope.SINGLE_SERVER,
                delayedDelivery ? MailDeliverySource.DELAYED_QUEUE : MailDeliverySource.LOCAL_DELIVERY,
                0L
        );
    }

    /**
     * Network-aware form without price text: passes a null text, so it is derived from codPrice,
     * and an expiry of zero.
     */
    public MailboxMailDeliveredEvent(
            UUID recipientUuid,
            String recipientName,
            UUID senderUuid,
            String senderName,
            MailDeliveryOrigin origin,
            MailDeliveryType deliveryType,
            double codPrice,
            double moneyAmount,
            boolean delayedDelivery,
            boolean partOfMassDelivery,
            String eventId,
            String mailId,
            String originServerId,
            String originServerDisplayName,
            String currentServerId,
            String currentServerDisplayName,
            boolean networkMode,
            boolean localOrigin,
            boolean syncOrigin,
            MailDeliveryScope deliveryScope,
            MailDeliverySource deliverySource
    ) {
        this(
                recipientUuid,
                recipientName,
                senderUuid,
                senderName,
                origin,
                deliveryType,
                codPrice,
                null,
                moneyAmount,
                delayedDelivery,
                partOfMassDelivery,
                eventId,
                mailId,
                originServerId,
                originServerDisplayName,
                currentServerId,
                currentServerDisplayName,
                networkMode,
                localOrigin,
                syncOrigin,
                deliveryScope,
                deliverySource,
                0L
        );
    }

    /**
     * Like the form above but with an explicit price text; the expiry is still zero.
     */
    public MailboxMailDeliveredEvent(
            UUID recipientUuid,
            String recipientName,
            UUID senderUuid,
            String senderName,
            MailDeliveryOrigin origin,
            MailDeliveryType deliveryType,
            double codPrice,
            String codPriceText,
            double moneyAmount,
            boolean delayedDelivery,
            boolean partOfMassDelivery,
            String eventId,
            String mailId,
            String originServerId,
            String originServerDisplayName,
            String currentServerId,
            String currentServerDisplayName,
            boolean networkMode,
            boolean localOrigin,
            boolean syncOrigin,
            MailDeliveryScope deliveryScope,
            MailDeliverySource deliverySource
    ) {
        this(
                recipientUuid,
                recipientName,
                senderUuid,
                senderName,
                origin,
                deliveryType,
                codPrice,
                codPriceText,
                moneyAmount,
                delayedDelivery,
                partOfMassDelivery,
                eventId,
                mailId,
                originServerId,
                originServerDisplayName,
                currentServerId,
                currentServerDisplayName,
                networkMode,
                localOrigin,
                syncOrigin,
                deliveryScope,
                deliverySource,
                0L
        );
    }

    /**
     * Adds the expiry and passes an empty attached message.
     */
    public MailboxMailDeliveredEvent(
            UUID recipientUuid,
            String recipientName,
            UUID senderUuid,
            String senderName,
            MailDeliveryOrigin origin,
            MailDeliveryType deliveryType,
            double codPrice,
            String codPriceText,
            double moneyAmount,
            boolean delayedDelivery,
            boolean partOfMassDelivery,
            String eventId,
            String mailId,
            String originServerId,
            String originServerDisplayName,
            String currentServerId,
            String currentServerDisplayName,
            boolean networkMode,
            boolean localOrigin,
            boolean syncOrigin,
            MailDeliveryScope deliveryScope,
            MailDeliverySource deliverySource,
            long expirationTimestampMillis
    ) {
        this(
                recipientUuid,
                recipientName,
                senderUuid,
                senderName,
                origin,
                deliveryType,
                codPrice,
                codPriceText,
                moneyAmount,
                delayedDelivery,
                partOfMassDelivery,
                eventId,
                mailId,
                originServerId,
                originServerDisplayName,
                currentServerId,
                currentServerDisplayName,
                networkMode,
                localOrigin,
                syncOrigin,
                deliveryScope,
                deliverySource,
                expirationTimestampMillis,
                ""
        );
    }

    /**
     * Every other constructor ends here; this is the only place fields are assigned, so any new
     * field must be added here and given a default in each shorter form.
     */
    public MailboxMailDeliveredEvent(
            UUID recipientUuid,
            String recipientName,
            UUID senderUuid,
            String senderName,
            MailDeliveryOrigin origin,
            MailDeliveryType deliveryType,
            double codPrice,
            String codPriceText,
            double moneyAmount,
            boolean delayedDelivery,
            boolean partOfMassDelivery,
            String eventId,
            String mailId,
            String originServerId,
            String originServerDisplayName,
            String currentServerId,
            String currentServerDisplayName,
            boolean networkMode,
            boolean localOrigin,
            boolean syncOrigin,
            MailDeliveryScope deliveryScope,
            MailDeliverySource deliverySource,
            long expirationTimestampMillis,
            String attachedMessage
    ) {
        this.recipientUuid = recipientUuid;
        // Null or blank names become "Unknown" for the recipient and "Server" for the sender; the
        // UUIDs are stored as given and may be null.
        this.recipientName = sanitizeName(recipientName, "Unknown");
        this.senderUuid = senderUuid;
        this.senderName = sanitizeName(senderName, "Server");
        // Null enums fall back to SYSTEM origin, PACKAGE type, SINGLE_SERVER scope and
        // LOCAL_DELIVERY source.
        this.origin = origin != null ? origin : MailDeliveryOrigin.SYSTEM;
        this.deliveryType = deliveryType != null ? deliveryType : MailDeliveryType.PACKAGE;
        // The price must be sanitized before the text line, because the fallback text reads
        // this.codPrice. For example, a price of -5 with null text becomes 0 and then an empty
        // text, not "-5.0".
        this.codPrice = sanitizeAmount(codPrice);
        this.codPriceText = sanitizeCodPriceText(codPriceText, this.codPrice);
        this.moneyAmount = sanitizeAmount(moneyAmount);
        this.delayedDelivery = delayedDelivery;
        this.partOfMassDelivery = partOfMassDelivery;
        // A blank event id is replaced with a random UUID, while a blank mail id is turned into
        // null.
        this.eventId = sanitizeId(eventId);
        this.mailId = sanitizeNullableId(mailId);
        // Only null is replaced, with ""; blank or untrimmed server strings are kept as they are.
        this.originServerId = sanitizeNullableText(originServerId);
        this.originServerDisplayName = sanitizeNullableText(originServerDisplayName);
        this.currentServerId = sanitizeNullableText(currentServerId);
        this.currentServerDisplayName = sanitizeNullableText(currentServerDisplayName);
        this.networkMode = networkMode;
        this.localOrigin = localOrigin;
        this.syncOrigin = syncOrigin;
        this.deliveryScope = deliveryScope != null ? deliveryScope : MailDeliveryScope.SINGLE_SERVER;
        this.deliverySource = deliverySource != null ? deliverySource : MailDeliverySource.LOCAL_DELIVERY;
        // Negative timestamps become 0, which hasExpiration reads as no expiry.
        this.expirationTimestampMillis = Math.max(0L, expirationTimestampMillis);
        this.attachedMessage = attachedMessage == null ? "" : attachedMessage;
    }

    public UUID getRecipientUuid() {
        return recipientUuid;
    }

    public String getAttachedMessage() {
        return attachedMessage;
    }

    public String getRecipientName() {
        return recipientName;
    }

    public UUID getSenderUuid() {
        return senderUuid;
    }

    public String getSenderName() {
        return senderName;
    }

    public MailDeliveryOrigin getOrigin() {
        return origin;
    }

    public MailDeliveryType getDeliveryType() {
        return deliveryType;
    }

    public double getCodPrice() {
        return codPrice;
    }

    public String getCodPriceText() {
        return codPriceText;
    }

    public double getMoneyAmount() {
        return moneyAmount;
    }

    public boolean isDelayedDelivery() {
        return delayedDelivery;
    }

    public boolean isPartOfMassDelivery() {
        return partOfMassDelivery;
    }

    public String getEventId() {
        return eventId;
    }

    public String getMailId() {
        return mailId;
    }

    /**
     * The blank test matches sanitizeNullableId, which has already turned blank ids into null.
     */
    public boolean hasMailId() {
        return mailId != null && !mailId.isBlank();
    }

    public String getOriginServerId() {
        return originServerId;
    }

    public String getOriginServerDisplayName() {
        return originServerDisplayName;
    }

    public String getCurrentServerId() {
        return currentServerId;
    }

    public String getCurrentServerDisplayName() {
        return currentServerDisplayName;
    }

    public boolean isNetworkMode() {
        return networkMode;
    }

    public boolean isLocalOrigin() {
        return localOrigin;
    }

    public boolean isSyncOrigin() {
        return syncOrigin;
    }

    public MailDeliveryScope getDeliveryScope() {
        return deliveryScope;
    }

    public MailDeliverySource getDeliverySource() {
        return deliverySource;
    }

    public long getExpirationTimestampMillis() {
        return expirationTimestampMillis;
    }

    public boolean hasExpiration() {
        return expirationTimestampMillis > 0L;
    }

    /**
     * Origin is never null after construction; when none was supplied it is SYSTEM, so this check
     * and the two that follow are all false.
     */
    public boolean isAdminMail() {
        return origin == MailDeliveryOrigin.ADMIN;
    }

    public boolean isPlayerMail() {
        return origin == MailDeliveryOrigin.PLAYER;
    }

    public boolean isApiMail() {
        return origin == MailDeliveryOrigin.API;
    }

    /**
     * senderUuid is not defaulted, so this is the only null-safe way to tell whether a player
     * sender is known.
     */
    public boolean hasSenderUuid() {
        return senderUuid != null;
    }

    /**
     * True when the price is positive or the text is non-blank; for example, a price of 0 with the
     * text "10 gold" still counts.
     */
    public boolean hasCodPrice() {
        return codPrice > 0D || !codPriceText.isBlank();
    }

    public boolean hasCodPriceText() {
        return !codPriceText.isBlank();
    }

    public boolean hasMoneyAmount() {
        return moneyAmount > 0D;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    /**
     * Null or whitespace-only names are replaced by the fallback; other names are returned
     * untrimmed.
     */
    private static String sanitizeName(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }

        return value;
    }

    /**
     * Blank ids get a fresh random UUID string, so two events built without ids never share one.
     */
    private static String sanitizeId(String value) {
        if (value == null || value.isBlank()) {
            return UUID.randomUUID().toString();
        }

        return value;
    }

    private static String sanitizeNullableId(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }

        return value;
    }

    /**
     * Only null is turned into ""; unlike the id helpers, blank text is kept.
     */
    private static String sanitizeNullableText(String value) {
        if (value == null) {
            return "";
        }

        return value;
    }

    /**
     * Given text is trimmed. With no text, a positive amount is formatted with String.valueOf,
     * e.g. 12.5 gives "12.5" and 100 gives "100.0". Otherwise the result is "".
     */
    private static String sanitizeCodPriceText(String value, double fallbackAmount) {
        if (value != null && !value.isBlank()) {
            return value.trim();
        }

        if (fallbackAmount > 0D) {
            return String.valueOf(fallbackAmount);
        }

        return "";
    }

    /**
     * NaN, infinities and negative values all become 0, so amount checks can simply test for > 0.
     */
    private static double sanitizeAmount(double value) {
        if (!Double.isFinite(value) || value < 0D) {
            return 0D;
        }

        return value;
    }
}
