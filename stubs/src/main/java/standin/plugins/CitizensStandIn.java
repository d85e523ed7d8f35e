/* Stand-in for the Citizens plug-in, which no registry here serves: NPCs in memory with their click and remove events. */
package standin.plugins;

import net.citizensnpcs.api.event.NPCClickEvent;
import net.citizensnpcs.api.event.NPCLeftClickEvent;
import net.citizensnpcs.api.event.NPCRightClickEvent;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.npc.NPCRegistry;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Citizens as MailboxGUI sees it: CitizensAPI reaches the registry through this plug-in while it
 * is enabled. The host creates NPCs and clicks them (`npc create|click` lines); NPCs are kept
 * only while the server runs.
 */
public class CitizensStandIn extends StandInPlugin {
    private final StandInNpcRegistry registry = new StandInNpcRegistry();

    public CitizensStandIn() {
        super("Citizens", "2.0.35-standin");
    }

    public NPCRegistry getNPCRegistry() {
        return registry;
    }

    /** A new NPC standing at the location; ids count up from 0. */
    public NPC createNpc(String name, Location location) {
        return registry.create(name, location);
    }

    /**
     * A player clicking the NPC: fires NPCRightClickEvent or NPCLeftClickEvent and returns
     * whether a listener cancelled it.
     */
    public boolean click(NPC npc, Player player, boolean right) {
        NPCClickEvent event = right ? new NPCRightClickEvent(npc, player) : new NPCLeftClickEvent(npc, player);
        // Fired directly here; Citizens fires it when a player clicks the spawned NPC entity.
        Bukkit.getPluginManager().callEvent(event);
        return event.isCancelled();
    }
}
