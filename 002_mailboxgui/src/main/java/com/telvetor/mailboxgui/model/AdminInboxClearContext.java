/*
 * Immutable value holder: the constructor stores a target player UUID and a page number, and
 * neither can change afterwards because both fields are final with no setters.
 */
package com.telvetor.mailboxgui.model;

import java.util.UUID;

/**
 * Context for clearing a target player's inbox.
 */
public class AdminInboxClearContext {

    private final UUID targetUuid;
    /**
     * Any int is accepted here, including zero or negative values, because nothing in this class
     * checks the range.
     */
    private final int page;

    public AdminInboxClearContext(UUID targetUuid, int page) {
        this.targetUuid = targetUuid;
        this.page = page;
    }

    public UUID getTargetUuid() {
        return targetUuid;
    }

    public int getPage() {
        return page;
    }
}
