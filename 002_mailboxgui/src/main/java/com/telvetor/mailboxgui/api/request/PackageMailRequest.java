/*
 * Describes one request to mail a package of items and experience to one or more recipients, with
 * an optional cash-on-delivery price paid in money, in items, or in both. The nested Builder
 * collects the settings. Item stacks are cloned on the way in, and null or air stacks are dropped.
 * Message and expiration are checked as soon as their setters run. build() copies and clones
 * everything again, trims text fields, and derives the return-to-sender flag from the chosen COD
 * return destination. Once built, the request cannot be changed, and the item getters hand out
 * fresh clones so callers cannot alter the stored stacks.
 */
package com.telvetor.mailboxgui.api.request;

import com.telvetor.mailboxgui.api.message.MailMessageRules;
import com.telvetor.mailboxgui.api.type.CodReturnDestination;
import com.telvetor.mailboxgui.api.type.NetworkDeliveryTarget;
import com.telvetor.mailboxgui.api.type.RecipientPolicy;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public final class PackageMailRequest {
    private final List<MailboxApiRecipient> recipients;
    private final String fromDisplayName;
    private final String message;
    private final UUID senderUuid;
    private final List<ItemStack> contents;
    private final int experienceAmount;
    private final double codAmount;
    private final List<ItemStack> codItemCurrencyContents;
    private final boolean returnCodPaymentToSender;
    /**
     * Holds the single COD return destination. returnCodPaymentToSender is computed from it in the
     * constructor, and returnCodPaymentToAdminInbox is a separate flag set on its own.
     */
    private final CodReturnDestination codReturnDestination;
    private final boolean returnCodPaymentToAdminInbox;
    private final boolean returnDeclinedOrExpiredToAdminInbox;
    private final int deliveryDelaySeconds;
    private final boolean notifyRecipients;
    private final RecipientPolicy recipientPolicy;
    private final String sourcePluginName;
    private final long expirationDurationSeconds;
    private final NetworkDeliveryTarget networkDeliveryTarget;

    /**
     * Clones both item lists again, so stacks the Builder still holds cannot be changed through
     * this request. Null and air entries are filtered once more by cloneContents.
     */
    private PackageMailRequest(Builder builder) {
        this.recipients = Collections.unmodifiableList(new ArrayList<MailboxApiRecipient>(builder.recipients));
        this.fromDisplayName = normalize(builder.fromDisplayName);
        this.message = normalizeMessage(builder.message);
        this.senderUuid = builder.senderUuid;
        this.contents = Collections.unmodifiableList(cloneContents(builder.contents));
        this.experienceAmount = builder.experienceAmount;
        this.codAmount = builder.codAmount;
        this.codItemCurrencyContents = Collections.unmodifiableList(cloneContents(builder.codItemCurrencyContents));
        this.codReturnDestination = builder.codReturnDestination;
        // Reads the field assigned on the line above, so the two lines must stay in this order.
        // The flag is true only when the destination is SENDER.
        this.returnCodPaymentToSender = codReturnDestination == CodReturnDestination.SENDER;
        this.returnCodPaymentToAdminInbox = builder.returnCodPaymentToAdminInbox;
        this.returnDeclinedOrExpiredToAdminInbox = builder.returnDeclinedOrExpiredToAdminInbox;
        this.deliveryDelaySeconds = builder.deliveryDelaySeconds;
        this.notifyRecipients = builder.notifyRecipients;
        this.recipientPolicy = builder.recipientPolicy;
        this.sourcePluginName = normalize(builder.sourcePluginName);
        this.expirationDurationSeconds = builder.expirationDurationSeconds;
        this.networkDeliveryTarget = builder.networkDeliveryTarget == null
                ? NetworkDeliveryTarget.wholeNetwork() : builder.networkDeliveryTarget;
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<MailboxApiRecipient> getRecipients() {
        return recipients;
    }

    public String getFromDisplayName() {
        return fromDisplayName;
    }

    public String getMessage() {
        return message;
    }

    public UUID getSenderUuid() {
        return senderUuid;
    }

    /**
     * Returns a new list of cloned stacks on each call, so editing the result or its stacks leaves
     * the request unchanged.
     */
    public List<ItemStack> getContents() {
        return cloneContents(contents);
    }

    public int getExperienceAmount() {
        return experienceAmount;
    }

    public double getCodAmount() {
        return codAmount;
    }

    /**
     * Returns fresh clones for the same reason as getContents.
     */
    public List<ItemStack> getCodItemCurrencyContents() {
        return cloneContents(codItemCurrencyContents);
    }

    public boolean hasCodItemCurrencyContents() {
        return !codItemCurrencyContents.isEmpty();
    }

    /**
     * A price exists when either currency is present. For example, codAmount 0.0 with one
     * item-currency stack gives true, and 0.0 with no stacks gives false.
     */
    public boolean hasCodPrice() {
        return codAmount > 0.0D || !codItemCurrencyContents.isEmpty();
    }

    public boolean isReturnCodPaymentToSender() {
        return returnCodPaymentToSender;
    }

    public CodReturnDestination getCodReturnDestination() {
        return codReturnDestination;
    }

    public boolean isReturnCodPaymentToAdminInbox() {
        return returnCodPaymentToAdminInbox;
    }

    public boolean isReturnDeclinedOrExpiredToAdminInbox() {
        return returnDeclinedOrExpiredToAdminInbox;
    }

    public int getDeliveryDelaySeconds() {
        return deliveryDelaySeconds;
    }

    public boolean isNotifyRecipients() {
        return notifyRecipients;
    }

    public RecipientPolicy getRecipientPolicy() {
        return recipientPolicy;
    }

    public String getSourcePluginName() {
        return sourcePluginName;
    }

    public long getExpirationDurationSeconds() {
        return expirationDurationSeconds;
    }

    /**
     * Zero, the Builder default, means the package does not expire.
     */
    public boolean hasExpiration() {
        return expirationDurationSeconds > 0;
    }

    public NetworkDeliveryTarget getNetworkDeliveryTarget() {
        return networkDeliveryTarget;
    }

    /**
     * Returns a new mutable list that is never null. Null entries and air stacks are skipped, and
     * each kept stack is cloned. For example, [stone, null, air] becomes [copy of stone].
     */
    private static List<ItemStack> cloneContents(List<ItemStack> source) {
        List<ItemStack> result = new ArrayList<>();
        if (source == null) {
            return result;
        }
        for (ItemStack item : source) {
            if (item != null && !item.getType().isAir()) {
                result.add(item.clone());
            }
        }
        return result;
    }

    /**
     * Trims the text and returns null when nothing is left.
     */
    private static String normalize(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    public static final class Builder {
        private final List<MailboxApiRecipient> recipients = new ArrayList<>();
        private final List<ItemStack> contents = new ArrayList<>();
        private final List<ItemStack> codItemCurrencyContents = new ArrayList<>();
        private String fromDisplayName;
        private String message;
        private UUID senderUuid;
        private int experienceAmount;
        private double codAmount;
        /**
         * Starts at NONE, so isReturnCodPaymentToSender() is false unless a setter changes it.
         */
        private CodReturnDestination codReturnDestination = CodReturnDestination.NONE;
        private boolean returnCodPaymentToAdminInbox;
        private boolean returnDeclinedOrExpiredToAdminInbox;
        /**
         * Defaults to -1 and is passed to the request unchanged.
         */
        private int deliveryDelaySeconds = -1;
        private boolean notifyRecipients = true;
        private RecipientPolicy recipientPolicy = RecipientPolicy.KNOWN_MAILBOXGUI_PLAYER;
        private String sourcePluginName;
        private long expirationDurationSeconds = 0L;
        private NetworkDeliveryTarget networkDeliveryTarget = NetworkDeliveryTarget.wholeNetwork();

        /**
         * Appends in call order. Duplicates are not removed.
         */
        public Builder recipient(UUID uuid, String name) {
            recipients.add(MailboxApiRecipient.of(uuid, name));
            return this;
        }

        public Builder recipient(UUID uuid) {
            recipients.add(MailboxApiRecipient.uuid(uuid));
            return this;
        }

        public Builder recipient(String name) {
            recipients.add(MailboxApiRecipient.name(name));
            return this;
        }

        /**
         * Adds to the recipients already present. A null list is ignored.
         */
        public Builder recipients(List<MailboxApiRecipient> recipients) {
            if (recipients != null) {
                this.recipients.addAll(recipients);
            }
            return this;
        }

        public Builder fromDisplayName(String fromDisplayName) {
            this.fromDisplayName = fromDisplayName;
            return this;
        }

        /**
         * Validation runs here, so an invalid message throws from this setter.
         */
        public Builder message(String message) {
            this.message = normalizeMessage(message);
            return this;
        }

        public Builder senderUuid(UUID senderUuid) {
            this.senderUuid = senderUuid;
            return this;
        }

        /**
         * Stores a clone, so later changes to the caller's stack are not seen. Null and air stacks
         * are ignored.
         */
        public Builder addItem(ItemStack itemStack) {
            if (itemStack != null && !itemStack.getType().isAir()) {
                contents.add(itemStack.clone());
            }
            return this;
        }

        /**
         * Replaces all earlier items, including ones added through addItem. A null list clears the
         * contents.
         */
        public Builder contents(List<ItemStack> items) {
            this.contents.clear();
            this.contents.addAll(cloneContents(items));
            return this;
        }

        public Builder experienceAmount(int experienceAmount) {
            // Clamps to at least zero, so -5 is stored as 0.
            this.experienceAmount = Math.max(0, experienceAmount);
            return this;
        }

        public Builder codAmount(double codAmount) {
            // Clamps negatives to zero. For example, -2.5 becomes 0.0, which leaves hasCodPrice()
            // depending only on item currency.
            this.codAmount = Math.max(0.0D, codAmount);
            return this;
        }

        /**
         * Clones the stack and ignores null or air, the same way addItem does.
         */
        public Builder addCodItemCurrency(ItemStack itemStack) {
            if (itemStack != null && !itemStack.getType().isAir()) {
                codItemCurrencyContents.add(itemStack.clone());
            }
            return this;
        }

        /**
         * Replaces the whole item-currency list. A null argument empties it.
         */
        public Builder codItemCurrencyContents(List<ItemStack> items) {
            this.codItemCurrencyContents.clear();
            this.codItemCurrencyContents.addAll(cloneContents(items));
            return this;
        }

        public Builder clearCodItemCurrencyContents() {
            codItemCurrencyContents.clear();
            return this;
        }

        /**
         * Writes the same field as codReturnDestination(), so the last of the two calls wins.
         * Passing false resets any destination to NONE, not only SENDER.
         */
        public Builder returnCodPaymentToSender(boolean returnCodPaymentToSender) {
            this.codReturnDestination = returnCodPaymentToSender ? CodReturnDestination.SENDER : CodReturnDestination.NONE;
            return this;
        }

        /**
         * Null is stored as NONE, so the constructor never sees a null destination.
         */
        public Builder codReturnDestination(CodReturnDestination codReturnDestination) {
            this.codReturnDestination = codReturnDestination == null ? CodReturnDestination.NONE : codReturnDestination;
            return this;
        }

        /**
         * Independent of codReturnDestination. Both can be set at once, and this class does not
         * settle which one applies.
         */
        public Builder returnCodPaymentToAdminInbox(boolean returnCodPaymentToAdminInbox) {
            this.returnCodPaymentToAdminInbox = returnCodPaymentToAdminInbox;
            return this;
        }

        public Builder returnDeclinedOrExpiredToAdminInbox(boolean returnDeclinedOrExpiredToAdminInbox) {
            this.returnDeclinedOrExpiredToAdminInbox = returnDeclinedOrExpiredToAdminInbox;
            return this;
        }

        public Builder deliveryDelaySeconds(int deliveryDelaySeconds) {
            this.deliveryDelaySeconds = deliveryDelaySeconds;
            return this;
        }

        public Builder notifyRecipients(boolean notifyRecipients) {
            this.notifyRecipients = notifyRecipients;
            return this;
        }

        public Builder recipientPolicy(RecipientPolicy recipientPolicy) {
            if (recipientPolicy != null) {
                this.recipientPolicy = recipientPolicy;
            }
            return this;
        }

        public Builder sourcePluginName(String sourcePluginName) {
            this.sourcePluginName = sourcePluginName;
            return this;
        }

        /**
         * Negative or overflowing values throw immediately, and the previous value is kept.
         */
        public Builder expirationDurationSeconds(long expirationDurationSeconds) {
            this.expirationDurationSeconds = validateExpirationSeconds(expirationDurationSeconds);
            return this;
        }

        /**
         * Durations shorter than one second are rejected, and sub-second parts are dropped.
         */
        public Builder expiresAfter(Duration duration) {
            this.expirationDurationSeconds = validateExpirationDuration(duration);
            return this;
        }

        public Builder networkDeliveryTarget(NetworkDeliveryTarget networkDeliveryTarget) {
            this.networkDeliveryTarget = networkDeliveryTarget == null ? NetworkDeliveryTarget.wholeNetwork() : networkDeliveryTarget;
            return this;
        }

        public PackageMailRequest build() {
            return new PackageMailRequest(this);
        }
    }

    /**
     * Rejects negatives, then uses Math.multiplyExact to throw ArithmeticException when seconds
     * times 1000 would overflow a long. For example, 9223372036854775 is accepted, and one more is
     * rejected.
     */
    private static long validateExpirationSeconds(long expirationDurationSeconds) {
        if (expirationDurationSeconds < 0L) {
            throw new IllegalArgumentException("expirationDurationSeconds cannot be negative.");
        }
        // Throws if the value would overflow when converted to milliseconds.
        Math.multiplyExact(expirationDurationSeconds, 1_000L);
        return expirationDurationSeconds;
    }

    /**
     * A null or blank message becomes null. Anything else is kept as written and must pass
     * MailMessageRules.isValid, or an IllegalArgumentException is thrown.
     */
    private static String normalizeMessage(String message) {
        String normalized = message == null || message.isBlank() ? null : message;
        if (normalized != null && !MailMessageRules.isValid(normalized)) {
            throw new IllegalArgumentException("Package message requires at most 256 visible characters and 17 body lines total, including automatic wrapping and /n.");
        }
        return normalized;
    }

    /**
     * The first check rejects null, zero and negative durations. getSeconds() then drops
     * nanoseconds, so 999 ms becomes 0 and throws, while 2.7 s becomes 2 seconds.
     */
    private static long validateExpirationDuration(Duration duration) {
        if (duration == null || duration.isZero() || duration.isNegative()) {
            throw new IllegalArgumentException("Expiration duration must be positive.");
        }
        long seconds = duration.getSeconds();
        if (seconds <= 0L) {
            throw new IllegalArgumentException("Expiration duration must be at least one second.");
        }
        return validateExpirationSeconds(seconds);
    }
}
