/*
 * Declares three recipient policy constants as bare values, carrying no fields, methods or
 * behaviour of their own.
 */
package com.telvetor.mailboxgui.api.type;

public enum RecipientPolicy {
    REGISTERED_MAILBOX_ONLY,
    KNOWN_MAILBOXGUI_PLAYER,
    CREATE_IF_MISSING
}
