/*
 * Extension point told about mail deliveries and lifecycle changes. onDelivery receives the
 * delivery details and answers CONTINUE or SUPPRESS_DEFAULT. onLifecycle receives the owner, mail
 * type, status and reason, and does nothing unless overridden.
 */
package com.telvetor.mailboxgui.api.spi;

import com.telvetor.mailboxgui.api.type.MailDeliveryOrigin;
import com.telvetor.mailboxgui.api.type.MailDeliveryType;
import com.telvetor.mailboxgui.api.type.MailLifecycleStatus;
import com.telvetor.mailboxgui.api.type.MailType;

import java.util.UUID;

public interface MailNotificationProvider {
    enum NotificationDecision {
        CONTINUE,
        SUPPRESS_DEFAULT
    }

    record NotificationContext(
            UUID recipientUuid,
            String recipientName,
            String mailId,
            MailDeliveryType deliveryType,
            MailDeliveryOrigin origin,
            String senderName,
            long expiresAtMillis
    ) {
    }

    record LifecycleNotificationContext(
            UUID ownerUuid,
            String mailId,
            MailType mailType,
            MailLifecycleStatus status,
            String reason
    ) {
        /**
         * Null mailId and reason become empty strings; the other components are stored as given,
         * nulls included.
         */
        public LifecycleNotificationContext {
            mailId = mailId == null ? "" : mailId;
            reason = reason == null ? "" : reason;
        }
    }

    String getId();

    int getPriority();

    NotificationDecision onDelivery(NotificationContext context);

    default void onLifecycle(LifecycleNotificationContext context) {
    }
}
