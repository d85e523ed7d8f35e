/* Part of the stand-in server (no real server here): what the server keeps about a player between logins. */
package standin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * A player as the server remembers them (a real server's ops list, permissions plug-in and
 * playerdata): name, UUID, op, explicit permission nodes, first/last play time, experience, and
 * where they were and what they carried when they left. {@link #online} is the current login.
 */
public final class PlayerProfile {
    public String name;
    public final UUID uuid;
    public boolean op;
    public final Map<String, Boolean> permissions = new LinkedHashMap<>();
    public long firstPlayed;
    public long lastPlayed;
    public boolean playedBefore;
    public int level;
    public float exp;
    public int totalExperience;
    public ItemStack[] inventoryContents;
    public int heldSlot;
    public Location location;
    public volatile Player online;

    public PlayerProfile(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }
}
