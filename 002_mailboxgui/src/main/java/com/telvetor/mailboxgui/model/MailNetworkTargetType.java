/*
 * Scopes across backends that a mail can target, from the whole network to a group.
 */
package com.telvetor.mailboxgui.model;

public enum MailNetworkTargetType {
    WHOLE_NETWORK,
    CURRENT_BACKEND_ONLY,
    ONLY_BACKENDS,
    EXCLUDE_BACKENDS,
    BACKEND_GROUP
}
