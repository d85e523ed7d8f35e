/*
 * Plain holder of an id, a name, and separate container and sign locations.
 */
package com.telvetor.mailboxgui.api.model;

public record PublicMailbox(String id, String name, MailboxLocation container,
                            MailboxLocation sign) {}
