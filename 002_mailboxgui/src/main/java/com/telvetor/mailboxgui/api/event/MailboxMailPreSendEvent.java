/*
 * Cancellable Bukkit event raised before mail of a given type is sent to a list of recipients,
 * naming the plugin that asked for it. Listeners can veto the send with setCancelled(true), and
 * the sending code can check isCancelled(). Recipients are held in an unmodifiable copy, so
 * listeners cannot change who receives the mail.
 */
package com.telvetor.mailboxgui.api.event;

import com.telvetor.mailboxgui.api.request.MailboxApiRecipient;
import com.telvetor.mailboxgui.api.type.MailType;

import java.util.List;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class MailboxMailPreSendEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final MailType mailType;

    private final List<MailboxApiRecipient> recipients;

    private final String sourcePluginName;

    /**
     * Starts false, so the send goes ahead unless a listener cancels it.
     */
    private boolean cancelled;

    public MailboxMailPreSendEvent(MailType mailType, List<MailboxApiRecipient> recipients, String sourcePluginName) {
        this.mailType = mailType;
        // A null list becomes empty. Otherwise List.copyOf makes an unmodifiable copy, and it
        // throws NullPointerException if any recipient in the list is null.
        this.recipients = recipients == null ? List.of() : List.copyOf(recipients);
        // Only null is replaced with "Unknown"; a blank name is kept as given.
        this.sourcePluginName = sourcePluginName == null ? "Unknown" : sourcePluginName;
    }

    public MailType getMailType() {
        return mailType;
    }

    public List<MailboxApiRecipient> getRecipients() {
        return recipients;
    }

    public String getSourcePluginName() {
        return sourcePluginName;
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
}
