package com.telvetor.mailboxgui.api.model;

import com.telvetor.mailboxgui.api.type.MailDeliveryType;

import java.util.UUID;

/**
 * A delayed-delivery queue entry. Mail content is not part of the entry; only origin and target
 * metadata are exposed by the API.
 */
public record DelayedMailEntry(String queueId, UUID recipientUuid, String recipientName, MailDeliveryType mailType, long createdAtMillis, long deliverAtMillis, long expirationDurationSeconds, String originBackendId, boolean processableOnCurrentBackend) {}
