/*
 * Selects which mailboxes an admin mail goes to: all, online or offline.
 */
package com.telvetor.mailboxgui.model;

public enum AdminMailAudience {
    ALL_MAILBOXES,
    ONLINE_MAILBOXES,
    OFFLINE_MAILBOXES
}
