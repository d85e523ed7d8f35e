/*
 * Immutable book-letter request assembled through Builder. build hands the builder to the private
 * constructor. The constructor copies the recipients into an unmodifiable list and trims the
 * sender name, title and source plugin name, turning blank ones into null. It keeps the message
 * untrimmed, with null made empty. The expiration setters check their input when called and throw
 * right away, so build itself never fails on expiration.
 */
package com.telvetor.mailboxgui.api.request;

import com.telvetor.mailboxgui.api.type.NetworkDeliveryTarget;
import com.telvetor.mailboxgui.api.type.RecipientPolicy;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Immutable input for book letter mail delivery. Blank titles and names are stored as {@code null}.
 */
public final class BookLetterMailRequest {

    private final List<MailboxApiRecipient> recipients;
    private final String fromDisplayName;
    private final String title;
    private final String message;
    /**
     * Taken from the builder unchecked; the builder default is -1.
     */
    private final int deliveryDelaySeconds;
    private final boolean notifyRecipients;
    private final RecipientPolicy recipientPolicy;
    private final String sourcePluginName;
    /**
     * 0 means hasExpiration is false; any positive value is kept as given.
     */
    private final long expirationDurationSeconds;
    private final NetworkDeliveryTarget networkDeliveryTarget;

    private BookLetterMailRequest(Builder builder) {
        // Copies the list, so recipients added to the builder later do not change a request
        // already built.
        this.recipients = Collections.unmodifiableList(new ArrayList<>(builder.recipients));
        // "  Admin " becomes "Admin", and "   " becomes null.
        this.fromDisplayName = normalize(builder.fromDisplayName);
        this.title = normalize(builder.title);
        // The message is not trimmed, so leading spaces and breaks survive.
        this.message = builder.message == null ? "" : builder.message;
        this.deliveryDelaySeconds = builder.deliveryDelaySeconds;
        this.notifyRecipients = builder.notifyRecipients;
        this.recipientPolicy = builder.recipientPolicy;
        this.sourcePluginName = normalize(builder.sourcePluginName);
        this.expirationDurationSeconds = builder.expirationDurationSeconds;
        // Keeps the target non-null even if the builder field were null.
        this.networkDeliveryTarget = builder.networkDeliveryTarget == null ? NetworkDeliveryTarget.wholeNetwork() : builder.networkDeliveryTarget;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Unmodifiable and in the order added; duplicates and any nulls passed through
     * recipients(List) are kept.
     */
    public List<MailboxApiRecipient> getRecipients() {
        return recipients;
    }

    public String getFromDisplayName() {
        return fromDisplayName;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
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

    public boolean hasExpiration() {
        return expirationDurationSeconds > 0L;
    }

    public NetworkDeliveryTarget getNetworkDeliveryTarget() {
        return networkDeliveryTarget;
    }

    /**
     * Trims, then maps empty results to null, so callers test only for null.
     */
    private static String normalize(String input) {
        if (input == null) {
            return null;
        }
        String trimmed = input.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    public static final class Builder {
        private final List<MailboxApiRecipient> recipients = new ArrayList<>();
        private String fromDisplayName;
        private String title;
        private String message;
        /**
         * The builder default of -1 is passed into the request unless a delay is set.
         */
        private int deliveryDelaySeconds = -1;
        private boolean notifyRecipients = true;
        private RecipientPolicy recipientPolicy = RecipientPolicy.KNOWN_MAILBOXGUI_PLAYER;
        private String sourcePluginName;
        /**
         * Starts at 0, so a request has no expiration unless one is set.
         */
        private long expirationDurationSeconds;
        private NetworkDeliveryTarget networkDeliveryTarget = NetworkDeliveryTarget.wholeNetwork();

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
         * A null list is ignored; entries are appended after any added one at a time.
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

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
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
         * A null policy leaves the current one in place rather than clearing it.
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

        /**
         * Zero is allowed and switches expiration off; negative values throw.
         */
        public Builder expirationDurationSeconds(long seconds) {
            this.expirationDurationSeconds = validateExpirationSeconds(seconds);
            return this;
        }

        /**
         * Rejects null, zero and negative values, and truncates fractions: 1.5 s gives 1, while
         * 500 ms gives 0 and throws.
         */
        public Builder expiresAfter(Duration duration) {
            this.expirationDurationSeconds = validateExpirationDuration(duration);
            return this;
        }

        public Builder networkDeliveryTarget(NetworkDeliveryTarget target) {
            this.networkDeliveryTarget = target == null ? NetworkDeliveryTarget.wholeNetwork() : target;
            return this;
        }

        /**
         * Can be called repeatedly; each request takes its own copy of the recipients.
         */
        public BookLetterMailRequest build() {
            return new BookLetterMailRequest(this);
        }
    }


    /**
     * multiplyExact throws ArithmeticException when the seconds times 1000 would overflow a long,
     * so an accepted value always fits in milliseconds; the product is discarded.
     */
    private static long validateExpirationSeconds(long seconds) {
        if (seconds < 0L) throw new IllegalArgumentException("expirationDurationSeconds cannot be negative.");
        Math.multiplyExact(seconds, 1000L);
        return seconds;
    }

    private static long validateExpirationDuration(Duration duration) {
        if (duration == null || duration.isZero() || duration.isNegative()) throw new IllegalArgumentException("Expiration duration must be positive.");
        long seconds = duration.getSeconds();
        if (seconds <= 0L) throw new IllegalArgumentException("Expiration duration must be at least one second.");
        return validateExpirationSeconds(seconds);
    }

}
