/* Stand-in for the Bukkit API type org.bukkit.event.player.PlayerEvent, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** Shared base of the events a player causes. */
public abstract class PlayerEvent extends Event {
    protected final Player player;

    protected PlayerEvent(Player who) {
        this.player = who;
    }

    protected PlayerEvent(Player who, boolean async) {
        super(async);
        this.player = who;
    }

    public final Player getPlayer() {
        return player;
    }
}
