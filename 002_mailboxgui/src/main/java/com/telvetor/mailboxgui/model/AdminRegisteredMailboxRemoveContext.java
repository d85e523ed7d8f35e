/*
 * Immutable holder whose constructor fixes a target player UUID, a mailbox index and a page
 * number; every field is final and only readable through getters.
 */
package com.telvetor.mailboxgui.model;

import java.util.UUID;

/**
 * Context for removing one of a player's registered mailboxes from the admin GUI.
 */
public class AdminRegisteredMailboxRemoveContext {

    private final UUID targetUuid;
    /**
     * Taken as given: nothing here checks it against the size of any mailbox list, so a negative
     * or too-large index passes through unchanged.
     */
    private final int mailboxIndex;
    private final int returnPage;

    public AdminRegisteredMailboxRemoveContext(UUID targetUuid, int mailboxIndex, int returnPage) {
        this.targetUuid = targetUuid;
        this.mailboxIndex = mailboxIndex;
        this.returnPage = returnPage;
    }

    public UUID getTargetUuid() {
        return targetUuid;
    }

    public int getMailboxIndex() {
        return mailboxIndex;
    }

    public int getReturnPage() {
        return returnPage;
    }
}
