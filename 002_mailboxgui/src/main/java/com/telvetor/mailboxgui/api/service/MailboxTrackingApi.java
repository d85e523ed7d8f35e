package com.telvetor.mailboxgui.api.service;

import com.telvetor.mailboxgui.api.model.DelayedMailEntry;
import com.telvetor.mailboxgui.api.type.ApiOperationStatus;
import com.telvetor.mailboxgui.api.type.MailLifecycleStatus;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Contract for querying and cancelling mail that is waiting in the delayed delivery queue.
 */
public interface MailboxTrackingApi {

    /**
     * Returns queue entries created for a specific recipient.
     *
     * @param recipientUuid recipient identifier
     * @return matching queued deliveries
     */
    List<DelayedMailEntry> getPending(UUID recipientUuid);

    /**
     * Returns the current lifecycle status of a queued mail item.
     *
     * @param recipientUuid recipient identifier
     * @param mailId mail identifier
     * @return lifecycle status, or empty when no matching entry is known
     */
    Optional<MailLifecycleStatus> getCurrentStatus(UUID recipientUuid, String mailId);

    /**
     * Cancels a queued delivery.
     *
     * @param mailId mail identifier to cancel
     * @return operation status
     */
    ApiOperationStatus cancel(String mailId);
}
