/* Part of the stand-in server (no real server here): the persistent data an entity carries. */
package standin;

import org.bukkit.persistence.MemoryPersistentDataContainer;
import org.bukkit.persistence.PersistentDataContainer;

/** Entities (players, dropped items) carry the same in-memory data container items use. */
public final class EntityData {
    private EntityData() {
    }

    public static PersistentDataContainer newContainer() {
        return new MemoryPersistentDataContainer();
    }
}
