/*
 * Return target for COD mail: none, the sender, or an admin inbox.
 */
package com.telvetor.mailboxgui.api.type;

public enum CodReturnDestination {
    NONE,
    SENDER,
    ADMIN_INBOX
}
