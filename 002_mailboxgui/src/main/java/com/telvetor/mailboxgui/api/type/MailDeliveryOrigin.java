/*
 * Who started a delivery: a player, an admin, an API caller or the system.
 */
package com.telvetor.mailboxgui.api.type;

public enum MailDeliveryOrigin {
    PLAYER,
    ADMIN,
    API,
    SYSTEM
}
