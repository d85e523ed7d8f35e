/*
 * Block position in a named world, with a loaded flag and a backend id; null strings become empty.
 */
package com.telvetor.mailboxgui.api.model;

public record MailboxLocation(String world, int x, int y, int z, boolean loaded, String backendId) {
    public MailboxLocation {
        world = world == null ? "" : world;
        backendId = backendId == null ? "" : backendId;
    }
}
