/*
 * Return destination choices for COD mail: none, a player, or the admin inbox.
 */
package com.telvetor.mailboxgui.model;

public enum CodReturnDestination {
    NONE,
    PLAYER,
    ADMIN_INBOX
}
