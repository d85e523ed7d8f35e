/*
 * Results of checking a stored physical mailbox in the world; only LOADED has isLoaded true, and
 * each other value names the check that failed.
 */
package com.telvetor.mailboxgui.manager;

public enum MailboxPhysicalStatus {
    LOADED(true),
    REMOTE_SERVER(false),
    MISSING_STORED_LOCATION(false),
    WORLD_UNLOADED(false),
    CHUNK_UNLOADED(false),
    CHEST_MISSING(false),
    CHEST_DOUBLE(false),
    SIGN_MISSING(false),
    SIGN_NOT_ATTACHED(false);

    private final boolean loaded;

    MailboxPhysicalStatus(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isLoaded() {
        return loaded;
    }
}
