/* Stand-in for the Bukkit API type org.bukkit.event.player.PlayerResourcePackStatusEvent, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.event.player;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * A client reporting what became of a resource pack. The pack id is there because newer clients
 * can hold several packs; MailboxGUI reads it by reflection (getID) and treats null as the
 * client's single pack.
 */
public class PlayerResourcePackStatusEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID id;
    private final Status status;

    public PlayerResourcePackStatusEvent(Player who, UUID id, Status resourcePackStatus) {
        super(who);
        this.id = id;
        this.status = resourcePackStatus;
    }

    public UUID getID() {
        return id;
    }

    public Status getStatus() {
        return status;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    /** Only SUCCESSFULLY_LOADED counts as a loaded pack; the rest are the other outcomes a client reports. */
    public enum Status {
        SUCCESSFULLY_LOADED,
        DECLINED,
        FAILED_DOWNLOAD,
        ACCEPTED
    }
}
