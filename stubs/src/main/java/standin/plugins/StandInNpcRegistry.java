/* Stand-in for the Citizens NPC registry, which no registry here serves: the NPCs the Citizens stand-in holds, in id order. */
package standin.plugins;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.citizensnpcs.api.event.NPCRemoveEvent;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.npc.NPCRegistry;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;

/** Ids count up from 0 and are never reused; iteration walks a snapshot, so NPCs may be destroyed meanwhile. */
public class StandInNpcRegistry implements NPCRegistry {
    private final Map<Integer, StandInNpc> npcs = new ConcurrentSkipListMap<>();
    private final AtomicInteger nextId = new AtomicInteger();

    /** A new NPC, spawned at the location when one is given. */
    public StandInNpc create(String name, Location location) {
        StandInNpc npc = new StandInNpc(this, nextId.getAndIncrement(), name, location);
        npcs.put(npc.getId(), npc);
        return npc;
    }

    @Override
    public NPC getById(int id) {
        return npcs.get(id);
    }

    @Override
    public boolean isNPC(Entity entity) {
        if (entity == null) {
            return false;
        }
        for (StandInNpc npc : npcs.values()) {
            if (npc.getEntity() == entity) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Iterator<NPC> iterator() {
        return new ArrayList<NPC>(npcs.values()).iterator();
    }

    /** Fires NPCRemoveEvent while the NPC is still listed and readable, then drops it. */
    void remove(StandInNpc npc) {
        if (!npcs.containsKey(npc.getId())) {
            return;
        }
        Bukkit.getPluginManager().callEvent(new NPCRemoveEvent(npc));
        npcs.remove(npc.getId());
    }
}
