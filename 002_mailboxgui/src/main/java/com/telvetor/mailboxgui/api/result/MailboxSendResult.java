/*
 * Combines the per-recipient results of one send into counts, a success flag and identifier
 * collections. The constructor copies both lists into unmodifiable snapshots and treats null as
 * empty. Later changes to the caller's lists therefore do not show here, and every accessor reads
 * the same fixed data. Counts, ids and the success flag are recomputed from recipientResults on
 * each call rather than cached.
 */
package com.telvetor.mailboxgui.api.result;

import com.telvetor.mailboxgui.api.type.MailType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * High-level public send result. The {@link #isSuccessful()} value is true only when there is at least one
 * recipient result and every recipient was delivered or queued.
 */
public final class MailboxSendResult {

    private final MailType mailType;
    private final List<MailboxRecipientResult> recipientResults;
    private final List<String> warnings;

    public MailboxSendResult(MailType mailType,
                             List<MailboxRecipientResult> recipientResults,
                             List<String> warnings) {
        this.mailType = mailType;
        // The list is copied before it is wrapped, because wrapping alone would still reflect the
        // caller's later edits.
        this.recipientResults = Collections.unmodifiableList(new ArrayList<>(recipientResults == null ? List.of() : recipientResults));
        this.warnings = Collections.unmodifiableList(new ArrayList<>(warnings == null ? List.of() : warnings));
    }

    public static MailboxSendResult singleFailure(MailType mailType,
                                                  RecipientStatus status,
                                                  String message) {
        // Builds a one-entry result with no recipient id or name. getRequestedRecipients is 1,
        // getFailedRecipients is 1 unless status is DELIVERED or QUEUED, and the id collections
        // are empty.
        return new MailboxSendResult(mailType, List.of(new MailboxRecipientResult(null, null, status, message)), List.of());
    }

    public MailType getMailType() {
        return mailType;
    }

    public List<MailboxRecipientResult> getRecipientResults() {
        return recipientResults;
    }

    public List<String> getWarnings() {
        return warnings;
    }

    public boolean isSuccessful() {
        // The emptiness check is needed because allMatch alone returns true for an empty stream.
        return !recipientResults.isEmpty()
                && recipientResults.stream().allMatch(MailboxRecipientResult::isSuccessful);
    }

    public int getRequestedRecipients() {
        return recipientResults.size();
    }

    public int getDeliveredRecipients() {
        return (int) recipientResults.stream()
                .filter(result -> result.getStatus() == RecipientStatus.DELIVERED)
                .count();
    }

    public int getQueuedRecipients() {
        return (int) recipientResults.stream()
                .filter(result -> result.getStatus() == RecipientStatus.QUEUED)
                .count();
    }

    public int getFailedRecipients() {
        // Failed counts every non-successful status, so delivered plus queued plus failed equals
        // requested. For example, statuses DELIVERED, QUEUED and INVALID_REQUEST give 1, 1 and 1
        // of 3.
        return (int) recipientResults.stream()
                .filter(result -> !result.isSuccessful())
                .count();
    }

    /** Mail identifiers of the recipient results that carry one, preserving recipient result order. */
    public List<String> getDeliveredMailIds() {
        // Any result that carries a mail id is collected, whatever its status, and null entries
        // are skipped.
        List<String> ids = new ArrayList<>();
        for (MailboxRecipientResult result : recipientResults) {
            if (result != null && result.hasMailId()) {
                ids.add(result.getMailId());
            }
        }
        return Collections.unmodifiableList(ids);
    }

    /** Queue identifiers of the recipient results that carry one, preserving recipient result order. */
    public List<String> getQueuedDeliveryIds() {
        List<String> ids = new ArrayList<>();
        for (MailboxRecipientResult result : recipientResults) {
            if (result != null && result.hasQueueId()) {
                ids.add(result.getQueueId());
            }
        }
        return Collections.unmodifiableList(ids);
    }

    public boolean hasExpiringDeliveries() {
        // Returns true as soon as any single recipient has an absolute timestamp or a relative
        // duration.
        return recipientResults.stream().anyMatch(MailboxRecipientResult::hasExpiration);
    }

    /** Recipient identifiers mapped to their mail identifiers, for results that carry both. */
    public Map<UUID, String> getSuccessfulRecipientMailIds() {
        // LinkedHashMap keeps recipient result order. A repeated recipient UUID keeps its first
        // position but takes the later mail id. Results lacking either a UUID or a mail id are
        // left out.
        Map<UUID, String> ids = new LinkedHashMap<>();
        for (MailboxRecipientResult result : recipientResults) {
            if (result != null && result.getRecipientUuid() != null && result.hasMailId()) {
                ids.put(result.getRecipientUuid(), result.getMailId());
            }
        }
        return Collections.unmodifiableMap(ids);
    }
}
