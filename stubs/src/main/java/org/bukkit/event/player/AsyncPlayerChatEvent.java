/* Stand-in for the Bukkit API type org.bukkit.event.player.AsyncPlayerChatEvent, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.event.player;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * A chat line, fired off the server thread. The format takes the display name as %1$s and the
 * message as %2$s; the server sends format-applied text to the recipients unless cancelled.
 */
public class AsyncPlayerChatEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private static final String FORMAT = "<%1$s> %2$s";

    private final Set<Player> recipients;
    private final String message;
    private boolean cancelled;

    public AsyncPlayerChatEvent(boolean async, Player who, String message, Set<Player> recipients) {
        super(who, async);
        this.message = message;
        this.recipients = recipients;
    }

    public String getMessage() {
        return message;
    }

    public String getFormat() {
        // Always the default format here; in Bukkit, setFormat can replace the format this
        // returns.
        return FORMAT;
    }

    public Set<Player> getRecipients() {
        return recipients;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
