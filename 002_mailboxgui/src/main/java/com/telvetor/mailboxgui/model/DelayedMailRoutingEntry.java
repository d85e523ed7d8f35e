/*
 * Immutable routing record for a queued delayed mail: target, types, timing, network target rules,
 * backend filters and origin backend.
 */
package com.telvetor.mailboxgui.model;

import java.util.List;
import java.util.UUID;

public record DelayedMailRoutingEntry(
        String queueId,
        UUID targetUuid,
        String targetName,
        String notificationType,
        String deliveryType,
        long deliverAtMillis,
        long createdAtMillis,
        long expirationDurationSeconds,
        MailNetworkTargetType networkTargetType,
        List<String> allowedBackends,
        List<String> excludedBackends,
        String backendGroup,
        String originBackendId,
        String originBackendDisplayName,
        boolean processableOnCurrentBackend
) {

    public DelayedMailRoutingEntry {
        // Null backend lists become empty lists and other lists are copied immutably; List.copyOf
        // throws if any element is null.
        allowedBackends = allowedBackends == null ? List.of() : List.copyOf(allowedBackends);
        excludedBackends = excludedBackends == null ? List.of() : List.copyOf(excludedBackends);
    }
}
