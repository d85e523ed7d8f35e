/*
 * Distinguishes access through the player inbox from access as an admin inbox check.
 */
package com.telvetor.mailboxgui.model;

public enum InboxAccessRoute {
    PLAYER_INBOX,
    ADMIN_INBOX_CHECK
}
