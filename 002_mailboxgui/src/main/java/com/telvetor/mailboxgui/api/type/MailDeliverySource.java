/*
 * Path a delivery arrived through, such as local, player, queue or sync.
 */
package com.telvetor.mailboxgui.api.type;

public enum MailDeliverySource {
    LOCAL_DELIVERY,
    PLAYER_ACTION,
    ADMIN_COMMAND,
    API,
    DELAYED_QUEUE,
    NETWORK_SYNC,
    SYSTEM
}
