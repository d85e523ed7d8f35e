/* Stand-in for the Citizens API type net.citizensnpcs.api.event.NPCRemoveEvent, which no registry here serves: only the members MailboxGUI calls. */
package net.citizensnpcs.api.event;

import net.citizensnpcs.api.npc.NPC;

import org.bukkit.event.HandlerList;

/** Fired while a destroyed NPC is still readable, just before it leaves its registry. */
public class NPCRemoveEvent extends NPCEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public NPCRemoveEvent(NPC npc) {
        super(npc);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
