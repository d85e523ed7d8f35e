/*
 * States a mail passes through, from queued and delivered to claimed or failed.
 */
package com.telvetor.mailboxgui.api.type;

public enum MailLifecycleStatus {
    QUEUED,
    DELIVERED,
    VIEWED,
    CLAIMED,
    DELETED,
    EXPIRED,
    RETURNED,
    CANCELLED,
    FAILED
}
