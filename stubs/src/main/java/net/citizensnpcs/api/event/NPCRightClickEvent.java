/* Stand-in for the Citizens API type net.citizensnpcs.api.event.NPCRightClickEvent, which no registry here serves: only the members MailboxGUI calls. */
package net.citizensnpcs.api.event;

import net.citizensnpcs.api.npc.NPC;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A player right-clicking an NPC. */
public class NPCRightClickEvent extends NPCClickEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public NPCRightClickEvent(NPC npc, Player clicker) {
        super(npc, clicker);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
