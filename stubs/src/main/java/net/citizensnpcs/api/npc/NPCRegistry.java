/* Stand-in for the Citizens API type net.citizensnpcs.api.npc.NPCRegistry, which no registry here serves: only the members MailboxGUI calls. */
package net.citizensnpcs.api.npc;

import org.bukkit.entity.Entity;

/** The NPCs one registry holds; iteration gives them in id order. */
public interface NPCRegistry extends Iterable<NPC> {
    boolean isNPC(Entity entity);

    /** The NPC with this id, or null; the host's `npc click` line names NPCs by id. */
    NPC getById(int id);
}
