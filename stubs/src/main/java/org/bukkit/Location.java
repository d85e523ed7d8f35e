/* Stand-in for the Bukkit API type org.bukkit.Location, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit;

import java.util.Objects;

import org.bukkit.block.Block;

/** A point in a world, with the direction an entity there looks in. */
public class Location implements Cloneable {
    /**
     * Bukkit holds a Location's world through a weak reference, and its getWorld throws once that
     * world is unloaded; this stub keeps a plain reference, so the world is never dropped.
     */
    private World world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    public Location(World world, double x, double y, double z) {
        this(world, x, y, z, 0.0F, 0.0F);
    }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() {
        return world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public Block getBlock() {
        return world.getBlockAt(getBlockX(), getBlockY(), getBlockZ());
    }

    public Location add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    @Override
    public Location clone() {
        try {
            return (Location) super.clone();
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Location location)) {
            return false;
        }
        return Objects.equals(world, location.world)
                && Double.compare(x, location.x) == 0
                && Double.compare(y, location.y) == 0
                && Double.compare(z, location.z) == 0
                && Float.compare(yaw, location.yaw) == 0
                && Float.compare(pitch, location.pitch) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world == null ? null : world.getName(), x, y, z, yaw, pitch);
    }

    @Override
    public String toString() {
        return "Location{world=" + (world == null ? null : world.getName()) + ",x=" + x + ",y=" + y + ",z=" + z
                + ",pitch=" + pitch + ",yaw=" + yaw + "}";
    }
}
