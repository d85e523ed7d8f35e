/*
 * Bukkit event describing one change to the registry of player mailboxes, public mailboxes and
 * public-access NPCs. It carries which kind of entry changed, what happened to it, and its id,
 * owner, display name and location. The constructor replaces a null id or display name with an
 * empty string. The entry type, action, owner and location are stored as given and may be null.
 */
package com.telvetor.mailboxgui.api.event;

import com.telvetor.mailboxgui.api.model.MailboxLocation;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class MailboxRegistryChangedEvent extends Event {

    /**
     * Static list shared by all instances, returned by both getHandlers and getHandlerList as
     * Bukkit requires.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final EntryType entryType;
    private final Action action;
    private final String entryId;
    private final UUID ownerUuid;
    private final String displayName;
    private final MailboxLocation location;

    public MailboxRegistryChangedEvent(EntryType entryType, Action action, String entryId, UUID ownerUuid, String displayName, MailboxLocation location) {
        this.entryType = entryType;
        this.action = action;
        this.entryId = entryId == null ? "" : entryId;
        this.ownerUuid = ownerUuid;
        this.displayName = displayName == null ? "" : displayName;
        this.location = location;
    }

    public EntryType getEntryType() {
        return entryType;
    }

    public Action getAction() {
        return action;
    }

    public String getEntryId() {
        return entryId;
    }

    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public MailboxLocation getLocation() {
        return location;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public enum EntryType {
        PLAYER_MAILBOX,
        PUBLIC_MAILBOX,
        PUBLIC_ACCESS_NPC;
    }

    public enum Action {
        REGISTERED,
        UNREGISTERED,
        LOAD_STATE_CHANGED;
    }
}
