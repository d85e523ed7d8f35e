/*
 * Describes one request to mail money to one or more recipients as an immutable value built step
 * by step through the nested Builder. Setters store raw values, except that the message and
 * expiration are checked as soon as they are set, so bad input throws from the setter rather than
 * from build(). build() then copies the recipient list, trims the name fields and checks the
 * message again. The finished object exposes only getters, and hasExpiration() treats zero seconds
 * as no expiration.
 */
package com.telvetor.mailboxgui.api.request;

import com.telvetor.mailboxgui.api.message.MailMessageRules;
import com.telvetor.mailboxgui.api.type.NetworkDeliveryTarget;
import com.telvetor.mailboxgui.api.type.RecipientPolicy;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Immutable once built: the recipient list is an unmodifiable copy and every field is final, so
 * later Builder changes do not reach an existing request.
 */
public final class MoneyMailRequest {
    private final List<MailboxApiRecipient> recipients;
    private final String fromDisplayName;
    private final String message;
    private final double amount;
    private final int deliveryDelaySeconds;
    private final boolean notifyRecipients;
    private final RecipientPolicy recipientPolicy;
    private final String sourcePluginName;
    private final long expirationDurationSeconds;
    private final NetworkDeliveryTarget networkDeliveryTarget;

    /**
     * Copies the builder's recipients so the request keeps its own list. Text fields are
     * normalized here, so the Builder may hold untrimmed or blank text.
     */
    private MoneyMailRequest(Builder builder) {
        this.recipients = Collections.unmodifiableList(new ArrayList<MailboxApiRecipient>(builder.recipients));
        this.fromDisplayName = normalize(builder.fromDisplayName);
        // The Builder already validated the message, so this second check normally passes and only
        // repeats the blank-to-null conversion.
        this.message = normalizeMessage(builder.message);
        this.amount = builder.amount;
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

    public double getAmount() {
        return amount;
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
     * Zero, the Builder default, means no expiration. Negative values cannot reach this field
     * because the expiration setters reject them.
     */
    public boolean hasExpiration() {
        return expirationDurationSeconds > 0;
    }

    public NetworkDeliveryTarget getNetworkDeliveryTarget() {
        return networkDeliveryTarget;
    }

    /**
     * Trims the text and turns blank results into null. For example, "  Shop  " becomes "Shop",
     * and "   " becomes null.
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
        private String fromDisplayName;
        private String message;
        private double amount;
        /**
         * Defaults to -1 and is passed through build() with no range check.
         */
        private int deliveryDelaySeconds = -1;
        private boolean notifyRecipients = true;
        private RecipientPolicy recipientPolicy = RecipientPolicy.KNOWN_MAILBOXGUI_PLAYER;
        private String sourcePluginName;
        private long expirationDurationSeconds = 0L;
        private NetworkDeliveryTarget networkDeliveryTarget = NetworkDeliveryTarget.wholeNetwork();

        /**
         * Recipients are appended in call order and duplicates are kept, so adding the same player
         * twice gives two entries.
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
         * Appends to the recipients already added instead of replacing them. A null list is
         * ignored.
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
         * Validates immediately, so an over-long message throws here, before build() is called.
         */
        public Builder message(String message) {
            this.message = normalizeMessage(message);
            return this;
        }

        /**
         * Stored as given, with no sign or range check in this class.
         */
        public Builder amount(double amount) {
            this.amount = amount;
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

        /**
         * Passing null keeps the current policy, which starts as KNOWN_MAILBOXGUI_PLAYER.
         */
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

        public Builder expirationDurationSeconds(long expirationDurationSeconds) {
            this.expirationDurationSeconds = validateExpirationSeconds(expirationDurationSeconds);
            return this;
        }

        public Builder expiresAfter(Duration duration) {
            this.expirationDurationSeconds = validateExpirationDuration(duration);
            return this;
        }

        public Builder networkDeliveryTarget(NetworkDeliveryTarget networkDeliveryTarget) {
            this.networkDeliveryTarget = networkDeliveryTarget == null ? NetworkDeliveryTarget.wholeNetwork() : networkDeliveryTarget;
            return this;
        }

        public MoneyMailRequest build() {
            return new MoneyMailRequest(this);
        }
    }

    /**
     * Rejects negative values and then checks that seconds times 1000 fits in a long.
     * Math.multiplyExact throws ArithmeticException otherwise. For example, 9223372036854775
     * passes, but 9223372036854776 overflows and throws.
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
     * A null or whitespace-only message becomes null and skips validation. Any other message is
     * kept untrimmed and must pass MailMessageRules.isValid, or an IllegalArgumentException is
     * thrown.
     */
    private static String normalizeMessage(String message) {
        String normalized = message == null || message.isBlank() ? null : message;
        if (normalized != null && !MailMessageRules.isValid(normalized)) {
            throw new IllegalArgumentException("Money mail message requires at most 256 visible characters and 17 body lines total, including automatic wrapping and /n.");
        }
        return normalized;
    }

    /**
     * getSeconds() drops the sub-second part, so the second check catches positive durations under
     * one second. For example, 500 ms passes the first check but gives 0 seconds and throws, while
     * 1500 ms gives 1 second.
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
