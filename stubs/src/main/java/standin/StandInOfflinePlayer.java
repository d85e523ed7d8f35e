/* Part of the stand-in server (no real server here): the OfflinePlayer for a player who is not online. */
package standin;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * A player known only by record: either a profile of someone who joined before, or an unknown
 * UUID/name (never played: no name for an unknown UUID, as on a real server).
 */
public final class StandInOfflinePlayer implements OfflinePlayer {
    private final StandInServer server;
    private final UUID uuid;
    private final String name;

    StandInOfflinePlayer(StandInServer server, UUID uuid, String name) {
        this.server = server;
        this.uuid = uuid;
        this.name = name;
    }

    private PlayerProfile profile() {
        return server.getProfile(uuid);
    }

    @Override
    public String getName() {
        PlayerProfile profile = profile();
        return profile != null ? profile.name : name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return getPlayer() != null;
    }

    @Override
    public Player getPlayer() {
        PlayerProfile profile = profile();
        return profile == null ? null : profile.online;
    }

    /** True once the player has joined (a record made only for op or permissions does not count). */
    @Override
    public boolean hasPlayedBefore() {
        PlayerProfile profile = profile();
        return profile != null && profile.firstPlayed > 0;
    }

    @Override
    public boolean isOp() {
        PlayerProfile profile = profile();
        return profile != null && profile.op;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof OfflinePlayer player && uuid.equals(player.getUniqueId());
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return "OfflinePlayer{name=" + getName() + ",uuid=" + uuid + "}";
    }
}
