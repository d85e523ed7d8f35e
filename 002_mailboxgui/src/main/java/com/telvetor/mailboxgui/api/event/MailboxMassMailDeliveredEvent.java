/*
 * Bukkit event reporting the outcome of one mass mail delivery: the sender, the requested,
 * successful and failed recipient counts, the cash-on-delivery and money amounts, the recipient
 * ids, and the server-network context. Four shorter constructors fill in defaults and chain down
 * to the full constructor, which normalizes every input. After that, string, enum and collection
 * getters never return null, and amounts are never negative or non-finite. The has/is helpers read
 * only these normalized fields. Listeners register through one static HandlerList, which Bukkit
 * reaches via getHandlerList.
 */
package com.telvetor.mailboxgui.api.event;

import com.telvetor.mailboxgui.api.type.MailDeliveryOrigin;
import com.telvetor.mailboxgui.api.type.MailDeliveryScope;
import com.telvetor.mailboxgui.api.type.MailDeliverySource;
import com.telvetor.mailboxgui.api.type.MailDeliveryType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class MailboxMassMailDeliveredEvent extends Event {

    /**
     * Shared by every instance, because Bukkit requires getHandlers and the static getHandlerList
     * to return the same list.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID senderUuid;
    private final String senderName;
    private final MailDeliveryOrigin origin;
    private final MailDeliveryType deliveryType;
    private final int requestedRecipientCount;
    private final int successfulRecipientCount;
    private final int failedRecipientCount;
    private final double codPrice;
    private final String codPriceText;
    private final double moneyAmount;
    private final boolean delayedDelivery;
    private final List<UUID> successfulRecipientUuids;
    private final String eventId;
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
     * Zero means no expiration, because the constructor clamps negative inputs to 0. hasExpiration
     * is therefore true only for positive values.
     */
    private final long expirationTimestampMillis;
    private final String attachedMessage;
    /**
     * Unmodifiable map from recipient to trimmed mail id. It holds only entries whose key is
     * non-null and whose value is non-blank.
     */
    private final Map<UUID, String> successfulRecipientMailIds;

    /**
     * Shortest form. It passes a null codPriceText, so the text is derived from codPrice during
     * sanitizing.
     */
    public MailboxMassMailDeliveredEvent(UUID senderUuid, String senderName, MailDeliveryOrigin origin, MailDeliveryType deliveryType, int requestedRecipientCount, int successfulRecipientCount, int failedRecipientCount, double codPrice, double moneyAmount, boolean delayedDelivery, List<UUID> successfulRecipientUuids) {
        this(senderUuid, senderName, origin, deliveryType, requestedRecipientCount, successfulRecipientCount, failedRecipientCount, codPrice, null, moneyAmount, delayedDelivery, successfulRecipientUuids);
    }

    /**
     * Fills single-server defaults: a random event id, empty server ids and names, networkMode
     * false, localOrigin true, syncOrigin false, SINGLE_SERVER scope, no expiration and no mail
     * ids. The source depends on delayedDelivery: DELAYED_QUEUE when it is true, LOCAL_DELIVERY
     * otherwise.
     */
    public MailboxMassMailDeliveredEvent(UUID senderUuid, String senderName, MailDeliveryOrigin origin, MailDeliveryType deliveryType, int requestedRecipientCount, int successfulRecipientCount, int failedRecipientCount, double codPrice, String codPriceText, double moneyAmount, boolean delayedDelivery, List<UUID> successfulRecipientUuids) {
        this(senderUuid, senderName, origin, deliveryType, requestedRecipientCount, successfulRecipientCount, failedRecipientCount, codPrice, codPriceText, moneyAmount, delayedDelivery, successfulRecipientUuids, UUID.randomUUID().toString(), "", "", "", "", false, true, false, MailDeliveryScope.SINGLE_SERVER, delayedDelivery ? MailDeliverySource.DELAYED_QUEUE : MailDeliverySource.LOCAL_DELIVERY, 0L, Map.of());
    }

    /**
     * Network-aware form without a COD text. The null text is later derived from codPrice, the
     * expiration is 0, and the mail-id map is empty.
     */
    public MailboxMassMailDeliveredEvent(UUID senderUuid, String senderName, MailDeliveryOrigin origin, MailDeliveryType deliveryType, int requestedRecipientCount, int successfulRecipientCount, int failedRecipientCount, double codPrice, double moneyAmount, boolean delayedDelivery, List<UUID> successfulRecipientUuids, String eventId, String originServerId, String originServerDisplayName, String currentServerId, String currentServerDisplayName, boolean networkMode, boolean localOrigin, boolean syncOrigin, MailDeliveryScope deliveryScope, MailDeliverySource deliverySource) {
        this(senderUuid, senderName, origin, deliveryType, requestedRecipientCount, successfulRecipientCount, failedRecipientCount, codPrice, null, moneyAmount, delayedDelivery, successfulRecipientUuids, eventId, originServerId, originServerDisplayName, currentServerId, currentServerDisplayName, networkMode, localOrigin, syncOrigin, deliveryScope, deliverySource, 0L, Map.of());
    }

    public MailboxMassMailDeliveredEvent(UUID senderUuid, String senderName, MailDeliveryOrigin origin, MailDeliveryType deliveryType, int requestedRecipientCount, int successfulRecipientCount, int failedRecipientCount, double codPrice, String codPriceText, double moneyAmount, boolean delayedDelivery, List<UUID> successfulRecipientUuids, String eventId, String originServerId, String originServerDisplayName, String currentServerId, String currentServerDisplayName, boolean networkMode, boolean localOrigin, boolean syncOrigin, MailDeliveryScope deliveryScope, MailDeliverySource deliverySource) {
        this(senderUuid, senderName, origin, deliveryType, requestedRecipientCount, successfulRecipientCount, failedRecipientCount, codPrice, codPriceText, moneyAmount, delayedDelivery, successfulRecipientUuids, eventId, originServerId, originServerDisplayName, currentServerId, currentServerDisplayName, networkMode, localOrigin, syncOrigin, deliveryScope, deliverySource, 0L, Map.of());
    }

    /**
     * Adds the expiration and mail ids, and passes an empty attached message.
     */
    public MailboxMassMailDeliveredEvent(UUID senderUuid, String senderName, MailDeliveryOrigin origin, MailDeliveryType deliveryType, int requestedRecipientCount, int successfulRecipientCount, int failedRecipientCount, double codPrice, String codPriceText, double moneyAmount, boolean delayedDelivery, List<UUID> successfulRecipientUuids, String eventId, String originServerId, String originServerDisplayName, String currentServerId, String currentServerDisplayName, boolean networkMode, boolean localOrigin, boolean syncOrigin, MailDeliveryScope deliveryScope, MailDeliverySource deliverySource, long expirationTimestampMillis, Map<UUID, String> successfulRecipientMailIds) {
        this(senderUuid, senderName, origin, deliveryType, requestedRecipientCount, successfulRecipientCount, failedRecipientCount, codPrice, codPriceText, moneyAmount, delayedDelivery, successfulRecipientUuids, eventId, originServerId, originServerDisplayName, currentServerId, currentServerDisplayName, networkMode, localOrigin, syncOrigin, deliveryScope, deliverySource, expirationTimestampMillis, successfulRecipientMailIds, "");
    }

    /**
     * Canonical constructor that every other constructor reaches. Null enums fall back to SYSTEM,
     * PACKAGE, SINGLE_SERVER and LOCAL_DELIVERY. senderUuid is kept as given and may be null,
     * which hasSenderUuid reports.
     */
    public MailboxMassMailDeliveredEvent(UUID senderUuid, String senderName, MailDeliveryOrigin origin, MailDeliveryType deliveryType, int requestedRecipientCount, int successfulRecipientCount, int failedRecipientCount, double codPrice, String codPriceText, double moneyAmount, boolean delayedDelivery, List<UUID> successfulRecipientUuids, String eventId, String originServerId, String originServerDisplayName, String currentServerId, String currentServerDisplayName, boolean networkMode, boolean localOrigin, boolean syncOrigin, MailDeliveryScope deliveryScope, MailDeliverySource deliverySource, long expirationTimestampMillis, Map<UUID, String> successfulRecipientMailIds, String attachedMessage) {
        this.senderUuid = senderUuid;
        // A null or blank sender name becomes "Server".
        this.senderName = sanitizeName(senderName, "Server");
        this.origin = origin != null ? origin : MailDeliveryOrigin.SYSTEM;
        this.deliveryType = deliveryType != null ? deliveryType : MailDeliveryType.PACKAGE;
        // Each count is clamped at zero independently, so -3 becomes 0. The counts are not checked
        // against each other, so successful plus failed need not equal requested.
        this.requestedRecipientCount = Math.max(0, requestedRecipientCount);
        this.successfulRecipientCount = Math.max(0, successfulRecipientCount);
        this.failedRecipientCount = Math.max(0, failedRecipientCount);
        this.codPrice = sanitizeAmount(codPrice);
        // Runs after codPrice is sanitized, so the fallback uses the cleaned amount. For example,
        // a NaN price becomes 0.0 and, with no text given, the text becomes "".
        this.codPriceText = sanitizeCodPriceText(codPriceText, this.codPrice);
        this.moneyAmount = sanitizeAmount(moneyAmount);
        this.delayedDelivery = delayedDelivery;
        // List.copyOf makes an unmodifiable copy, so later changes to the caller's list do not
        // show through. It throws NullPointerException if the list contains a null element.
        this.successfulRecipientUuids = successfulRecipientUuids == null ? Collections.emptyList() : List.copyOf(successfulRecipientUuids);
        // A null or blank id is replaced with a fresh random UUID string, so every event carries a
        // non-blank id.
        this.eventId = sanitizeId(eventId);
        this.originServerId = sanitizeNullableText(originServerId);
        this.originServerDisplayName = sanitizeNullableText(originServerDisplayName);
        this.currentServerId = sanitizeNullableText(currentServerId);
        this.currentServerDisplayName = sanitizeNullableText(currentServerDisplayName);
        this.networkMode = networkMode;
        this.localOrigin = localOrigin;
        this.syncOrigin = syncOrigin;
        this.deliveryScope = deliveryScope != null ? deliveryScope : MailDeliveryScope.SINGLE_SERVER;
        this.deliverySource = deliverySource != null ? deliverySource : MailDeliverySource.LOCAL_DELIVERY;
        this.expirationTimestampMillis = Math.max(0L, expirationTimestampMillis);
        // Kept exactly as given, untrimmed; only null is replaced with "".
        this.attachedMessage = attachedMessage == null ? "" : attachedMessage;
        this.successfulRecipientMailIds = sanitizeMailIdMap(successfulRecipientMailIds);
    }

    public UUID getSenderUuid() {
        return senderUuid;
    }

    public String getAttachedMessage() {
        return attachedMessage;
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

    public int getRequestedRecipientCount() {
        return requestedRecipientCount;
    }

    public int getSuccessfulRecipientCount() {
        return successfulRecipientCount;
    }

    public int getFailedRecipientCount() {
        return failedRecipientCount;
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

    public List<UUID> getSuccessfulRecipientUuids() {
        return successfulRecipientUuids;
    }

    public String getEventId() {
        return eventId;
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

    /**
     * True only for a positive timestamp; the stored 0 marks "no expiration".
     */
    public boolean hasExpiration() {
        return expirationTimestampMillis > 0L;
    }

    public Map<UUID, String> getSuccessfulRecipientMailIds() {
        return successfulRecipientMailIds;
    }

    public boolean isAdminMail() {
        return origin == MailDeliveryOrigin.ADMIN;
    }

    public boolean isApiMail() {
        return origin == MailDeliveryOrigin.API;
    }

    public boolean hasSenderUuid() {
        return senderUuid != null;
    }

    /**
     * True when either the amount is positive or the text is non-blank. For example, codPrice 0.0
     * with text "12.5" counts as having a COD price.
     */
    public boolean hasCodPrice() {
        return codPrice > 0.0D || !codPriceText.isBlank();
    }

    public boolean hasCodPriceText() {
        return !codPriceText.isBlank();
    }

    public boolean hasMoneyAmount() {
        return moneyAmount > 0.0D;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private static String sanitizeName(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    private static String sanitizeId(String value) {
        return value == null || value.isBlank() ? UUID.randomUUID().toString() : value;
    }

    private static String sanitizeNullableText(String value) {
        return value == null ? "" : value;
    }

    /**
     * An explicit non-blank text wins and is trimmed. Otherwise a positive amount is rendered with
     * String.valueOf, so 25.0 becomes "25.0". Otherwise the result is "".
     */
    private static String sanitizeCodPriceText(String value, double fallbackAmount) {
        if (value != null && !value.isBlank()) {
            return value.trim();
        }

        if (fallbackAmount > 0.0D) {
            return String.valueOf(fallbackAmount);
        }

        return "";
    }

    /**
     * Negative, NaN and infinite values all become 0.0, so -5.0 becomes 0.0 while 3.5 stays 3.5.
     */
    private static double sanitizeAmount(double value) {
        return Double.isFinite(value) && value >= 0.0D ? value : 0.0D;
    }

    /**
     * A null or empty source returns the shared empty map.
     */
    private static Map<UUID, String> sanitizeMailIdMap(Map<UUID, String> source) {
        if (source == null || source.isEmpty()) {
            return Collections.emptyMap();
        }

        // A LinkedHashMap keeps the source's iteration order for the surviving entries.
        Map<UUID, String> sanitized = new LinkedHashMap<>();
        for (Map.Entry<UUID, String> entry : source.entrySet()) {
            // Entries with a null key, or a null or blank id, are dropped rather than stored.
            if (entry.getKey() == null || entry.getValue() == null || entry.getValue().isBlank()) {
                continue;
            }

            sanitized.put(entry.getKey(), entry.getValue().trim());
        }
        // Wrapped as unmodifiable so listeners cannot alter the map through the getter.
        return Collections.unmodifiableMap(sanitized);
    }
}
