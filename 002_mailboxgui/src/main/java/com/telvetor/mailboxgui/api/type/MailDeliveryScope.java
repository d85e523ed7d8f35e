/*
 * Whether a delivery stays on one server or spans the network.
 */
package com.telvetor.mailboxgui.api.type;

public enum MailDeliveryScope {
    SINGLE_SERVER,
    NETWORK
}
