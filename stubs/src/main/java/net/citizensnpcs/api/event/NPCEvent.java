/* Stand-in for the Citizens API type net.citizensnpcs.api.event.NPCEvent, which no registry here serves: only the members MailboxGUI calls. */
package net.citizensnpcs.api.event;

import net.citizensnpcs.api.npc.NPC;

import org.bukkit.event.Event;

/** Shared base of the events about one NPC. */
public abstract class NPCEvent extends Event {
    protected final NPC npc;

    protected NPCEvent(NPC npc) {
        this.npc = npc;
    }

    public NPC getNPC() {
        return npc;
    }
}
