/*
 * Plain holder of owner, mailbox number, and container and sign locations.
 */
package com.telvetor.mailboxgui.api.model;

import java.util.UUID;

public record RegisteredMailbox(UUID ownerUuid, String ownerName, int mailboxNumber,
                                MailboxLocation container, MailboxLocation sign) {}
