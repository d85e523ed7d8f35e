/*
 * Holds the outcome for one recipient of a send: the status, a message, and optional mail id,
 * queue id and expiration values. The full constructor normalizes every input, so readers never
 * see a null status or message, blank identifiers become null, and negative expirations become
 * zero. The short constructor fills the optional fields with those empty values. MailboxSendResult
 * relies on the has* checks and isSuccessful when it counts and collects per-recipient data.
 */
package com.telvetor.mailboxgui.api.result;

import java.util.UUID;

/**
 * Per-recipient delivery summary.
 */
public final class MailboxRecipientResult {

    private final UUID recipientUuid;
    private final String recipientName;
    private final RecipientStatus status;
    private final String message;
    private final String mailId;
    private final long expirationTimestampMillis;
    private final String queueId;
    private final long expirationDurationSeconds;

    public MailboxRecipientResult(UUID recipientUuid, String recipientName, RecipientStatus status,
                                  String message) {
        this(recipientUuid, recipientName, status, message, null, 0L, null, 0L);
    }

    public MailboxRecipientResult(UUID recipientUuid, String recipientName, RecipientStatus status,
                                  String message, String mailId, long expirationTimestampMillis,
                                  String queueId, long expirationDurationSeconds) {
        this.recipientUuid = recipientUuid;
        this.recipientName = recipientName;
        // A null status falls back to INVALID_REQUEST, so isSuccessful is false for such a result.
        this.status = status == null ? RecipientStatus.INVALID_REQUEST : status;
        this.message = message == null ? "" : message;
        // Blank ids become null and other ids are trimmed, so "  m1 " becomes "m1". This lets
        // hasMailId and hasQueueId rely on a null check alone.
        this.mailId = normalize(mailId);
        // Negative values are clamped to zero, and the getters and hasExpiration treat zero as
        // unset.
        this.expirationTimestampMillis = Math.max(0L, expirationTimestampMillis);
        this.queueId = normalize(queueId);
        this.expirationDurationSeconds = Math.max(0L, expirationDurationSeconds);
    }

    public UUID getRecipientUuid() {
        return recipientUuid;
    }

    public String getRecipientName() {
        return recipientName;
    }

    public RecipientStatus getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    /** Mail identifier, or null when this result carries none. */
    public String getMailId() {
        return mailId;
    }

    public boolean hasMailId() {
        return mailId != null;
    }

    /** Absolute expiration timestamp, or zero when none is set. */
    public long getExpirationTimestampMillis() {
        return expirationTimestampMillis;
    }

    public boolean hasExpiration() {
        // Either an absolute timestamp or a relative duration counts, because the two fields are
        // set independently.
        return expirationTimestampMillis > 0L || expirationDurationSeconds > 0L;
    }

    /** Queue identifier, or null when this result carries none. */
    public String getQueueId() {
        return queueId;
    }

    public boolean hasQueueId() {
        return queueId != null;
    }

    /** Relative expiration duration in seconds, or zero when none is set. */
    public long getExpirationDurationSeconds() {
        return expirationDurationSeconds;
    }

    public boolean isSuccessful() {
        // DELIVERED and QUEUED both count as success, and every other status, including the
        // INVALID_REQUEST fallback, is a failure.
        return status == RecipientStatus.DELIVERED || status == RecipientStatus.QUEUED;
    }

    private static String normalize(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        return value.trim();
    }
}
