package com.telvetor.mailboxgui.api.request;

import java.util.UUID;

/**
 * Immutable reference to a mail recipient by UUID, by name, or both. The UUID is looked up first
 * and the name is the fallback, so either part may be absent; blank names become null, like the
 * other request values.
 */
public final class MailboxApiRecipient {

    private final UUID uuid;
    private final String name;

    private MailboxApiRecipient(UUID uuid, String name) {
        this.uuid = uuid;
        // A kept name is trimmed, so " Steve " is stored as "Steve".
        this.name = name == null || name.isBlank() ? null : name.trim();
    }

    /**
     * Both parts may be null, which gives a recipient where hasUuid and hasName are both false.
     */
    public static MailboxApiRecipient of(UUID uuid, String name) {
        return new MailboxApiRecipient(uuid, name);
    }

    public static MailboxApiRecipient uuid(UUID uuid) {
        return new MailboxApiRecipient(uuid, null);
    }

    public static MailboxApiRecipient name(String name) {
        return new MailboxApiRecipient(null, name);
    }

    /** Null when the recipient was given by name only. */
    public UUID getUuid() {
        return uuid;
    }

    /** Null when the recipient was given by UUID only or the name was blank. */
    public String getName() {
        return name;
    }

    public boolean hasUuid() {
        return uuid != null;
    }

    public boolean hasName() {
        return name != null;
    }
}
