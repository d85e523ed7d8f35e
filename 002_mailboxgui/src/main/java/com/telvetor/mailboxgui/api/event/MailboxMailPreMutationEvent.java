/*
 * Cancellable Bukkit event describing a change about to be made to an existing mail: its owner,
 * the acting player, mail id, type and one of the Action values, plus a reason. A listener vetoes
 * the change by calling setCancelled(true), and the code that fires the event can then read
 * isCancelled(). Null mail id and reason become ""; the UUIDs, type and action are stored as
 * given.
 */
package com.telvetor.mailboxgui.api.event;

import com.telvetor.mailboxgui.api.type.MailType;

import java.util.UUID;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class MailboxMailPreMutationEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID ownerUuid;
    private final UUID actorUuid;
    private final String mailId;
    private final MailType mailType;
    private final Action action;
    private final String reason;
    /**
     * The only mutable state; it starts false, so the change goes ahead unless some listener
     * cancels it.
     */
    private boolean cancelled;

    public MailboxMailPreMutationEvent(UUID ownerUuid, UUID actorUuid, String mailId, MailType mailType, Action action, String reason) {
        this.ownerUuid = ownerUuid;
        this.actorUuid = actorUuid;
        // Empty string rather than null, so listeners can compare ids directly.
        this.mailId = mailId == null ? "" : mailId;
        this.mailType = mailType;
        this.action = action;
        this.reason = reason == null ? "" : reason;
    }

    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    public UUID getActorUuid() {
        return actorUuid;
    }

    public String getMailId() {
        return mailId;
    }

    public MailType getMailType() {
        return mailType;
    }

    public Action getAction() {
        return action;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    /**
     * The four kinds of change this event can announce; a listener switches on getAction() to
     * decide whether to cancel.
     */
    public enum Action {
        DELETE,
        CLAIM_MONEY,
        CLAIM_PACKAGE,
        ACCEPT_COD
    }
}
