/* Stand-in for the Citizens API type net.citizensnpcs.api.event.NPCClickEvent, which no registry here serves: only the members MailboxGUI calls. */
package net.citizensnpcs.api.event;

import net.citizensnpcs.api.npc.NPC;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** Shared base of the left and right click events; cancelling stops the NPC's own reaction. */
public abstract class NPCClickEvent extends NPCEvent implements Cancellable {
    private final Player clicker;
    private boolean cancelled;

    protected NPCClickEvent(NPC npc, Player clicker) {
        super(npc);
        this.clicker = clicker;
    }

    public Player getClicker() {
        return clicker;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
