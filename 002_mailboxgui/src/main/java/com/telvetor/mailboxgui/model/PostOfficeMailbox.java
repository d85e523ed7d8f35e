/*
 * Describes one post-office mailbox: an id, a name, the chest and sign positions, and the network
 * server that owns it. Each position is held both as a Bukkit Location and as a world name plus
 * block coordinates, so a mailbox can be built from stored numbers before its world is loaded. The
 * getters build the Location lazily from the name and coordinates and cache it once the world
 * exists. The setters refresh the name and coordinates from any Location that has a world.
 */
package com.telvetor.mailboxgui.model;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

public class PostOfficeMailbox {
    /**
     * Both constructor paths replace a null or blank id with a random UUID string.
     */
    private final String id;
    private String postOfficeName;
    private Location chestLocation;
    private Location signLocation;
    private String chestWorldName;
    private int chestX;
    private int chestY;
    private int chestZ;
    private String signWorldName;
    private int signX;
    private int signY;
    private int signZ;
    private String serverId;
    private String serverDisplayName;

    public PostOfficeMailbox(String postOfficeName, Location chestLocation, Location signLocation) {
        // A mailbox created from live locations always gets a fresh random id.
        this(UUID.randomUUID().toString(), postOfficeName, chestLocation, signLocation);
    }

    public PostOfficeMailbox(String id, String postOfficeName, Location chestLocation, Location signLocation) {
        this.id = id == null || id.isBlank() ? UUID.randomUUID().toString() : id;
        this.postOfficeName = postOfficeName;
        // The setters derive the world name and coordinates; a Location without a world is still
        // cached and returned, but leaves those fields unset.
        setChestLocation(chestLocation);
        setSignLocation(signLocation);
    }

    public PostOfficeMailbox(String id, String postOfficeName, String chestWorldName, int chestX, int chestY, int chestZ,
                             String signWorldName, int signX, int signY, int signZ) {
        // A mailbox built from coordinates alone has no owning server recorded.
        this(id, postOfficeName, chestWorldName, chestX, chestY, chestZ, signWorldName, signX, signY, signZ, null, null);
    }

    public PostOfficeMailbox(String id, String postOfficeName, String chestWorldName, int chestX, int chestY, int chestZ,
                             String signWorldName, int signX, int signY, int signZ,
                             String serverId, String serverDisplayName) {
        this.id = id == null || id.isBlank() ? UUID.randomUUID().toString() : id;
        this.postOfficeName = postOfficeName;
        this.chestWorldName = chestWorldName;
        this.chestX = chestX;
        this.chestY = chestY;
        this.chestZ = chestZ;
        this.signWorldName = signWorldName;
        this.signX = signX;
        this.signY = signY;
        this.signZ = signZ;
        setNetworkOwner(serverId, serverDisplayName);
    }

    public String getId() {
        return id;
    }

    public String getPostOfficeName() {
        return postOfficeName;
    }

    public void setPostOfficeName(String postOfficeName) {
        this.postOfficeName = postOfficeName;
    }

    public Location getChestLocation() {
        if (chestLocation != null) {
            // A cached Location is returned as it is, without checking it against the stored
            // coordinates.
            return chestLocation;
        }

        if (chestWorldName == null || chestWorldName.isBlank()) {
            return null;
        }

        World world = Bukkit.getWorld(chestWorldName);
        // Bukkit.getWorld gives null for a world that is not loaded; nothing is cached then, so a
        // later call tries again.
        if (world == null) {
            return null;
        }

        // For example, world "world" with 10, 64, -3 gives a Location at that block corner, which
        // is cached for later calls.
        chestLocation = new Location(world, chestX, chestY, chestZ);
        return chestLocation;
    }

    public void setChestLocation(Location chestLocation) {
        this.chestLocation = chestLocation;
        if (chestLocation != null && chestLocation.getWorld() != null) {
            this.chestWorldName = chestLocation.getWorld().getName();
            // getBlockX floors the coordinate, so 10.7 becomes 10 and -0.5 becomes -1.
            this.chestX = chestLocation.getBlockX();
            this.chestY = chestLocation.getBlockY();
            this.chestZ = chestLocation.getBlockZ();
        }
    }

    public Location getSignLocation() {
        if (signLocation != null) {
            return signLocation;
        }

        if (signWorldName == null || signWorldName.isBlank()) {
            return null;
        }

        World world = Bukkit.getWorld(signWorldName);
        // Same as for the chest: an unloaded world returns null and leaves the cache empty, so the
        // lookup is retried.
        if (world == null) {
            return null;
        }

        signLocation = new Location(world, signX, signY, signZ);
        return signLocation;
    }

    public void setSignLocation(Location signLocation) {
        this.signLocation = signLocation;
        if (signLocation != null && signLocation.getWorld() != null) {
            this.signWorldName = signLocation.getWorld().getName();
            this.signX = signLocation.getBlockX();
            this.signY = signLocation.getBlockY();
            this.signZ = signLocation.getBlockZ();
        }
    }

    public String getChestWorldName() {
        return chestWorldName;
    }

    public int getChestX() {
        return chestX;
    }

    public int getChestY() {
        return chestY;
    }

    public int getChestZ() {
        return chestZ;
    }

    public String getSignWorldName() {
        return signWorldName;
    }

    public int getSignX() {
        return signX;
    }

    public int getSignY() {
        return signY;
    }

    public int getSignZ() {
        return signZ;
    }

    public String getServerId() {
        return serverId;
    }

    public String getServerDisplayName() {
        return serverDisplayName;
    }

    public void setNetworkOwner(String serverId, String serverDisplayName) {
        // Only trims: null stays null, and a whitespace-only value becomes an empty string rather
        // than null.
        this.serverId = serverId == null ? null : serverId.trim();
        this.serverDisplayName = serverDisplayName == null ? null : serverDisplayName.trim();
    }
}
