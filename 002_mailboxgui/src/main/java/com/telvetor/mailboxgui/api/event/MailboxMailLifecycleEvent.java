/*
 * Immutable Bukkit event reporting that a mail reached a lifecycle status, with its owner, mail
 * id, mail type and a reason. It cannot be cancelled. Only the reason is normalized: a null reason
 * becomes "". The UUID, id, type and status are stored as given and may be null. A single static
 * HandlerList serves both handler accessors.
 */
package com.telvetor.mailboxgui.api.event;

import com.telvetor.mailboxgui.api.type.MailLifecycleStatus;
import com.telvetor.mailboxgui.api.type.MailType;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class MailboxMailLifecycleEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID ownerUuid;
    private final String mailId;
    private final MailType mailType;
    private final MailLifecycleStatus status;
    private final String reason;

    public MailboxMailLifecycleEvent(UUID ownerUuid, String mailId, MailType mailType, MailLifecycleStatus status, String reason) {
        this.ownerUuid = ownerUuid;
        this.mailId = mailId;
        this.mailType = mailType;
        this.status = status;
        // Listeners can call string methods on the reason without a null check; the other fields
        // have no such guarantee.
        this.reason = reason == null ? "" : reason;
    }

    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    public String getMailId() {
        return mailId;
    }

    public MailType getMailType() {
        return mailType;
    }

    public MailLifecycleStatus getStatus() {
        return status;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
