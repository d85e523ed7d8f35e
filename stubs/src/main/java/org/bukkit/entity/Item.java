/* Stand-in for the Bukkit API type org.bukkit.entity.Item, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.MemoryPersistentDataContainer;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

/**
 * A dropped item lying in a world (MailboxGUI floats one over a mailbox as its new-mail marker).
 * It stays until removed; physics are not simulated, so gravity and velocity are only kept.
 */
public class Item implements Entity {
    private final UUID uuid = UUID.randomUUID();
    private final PersistentDataContainer data = new MemoryPersistentDataContainer();
    private final Location location;
    private ItemStack itemStack;
    private boolean gravity = true;
    private Vector velocity = new Vector(0, 0, 0);
    private int pickupDelay;
    private boolean invulnerable;
    private boolean persistent = true;
    private boolean customNameVisible;

    public Item(Location location, ItemStack itemStack) {
        this.location = location;
        this.itemStack = itemStack;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    public void remove() {
        location.getWorld().removeEntity(this);
    }

    public ItemStack getItemStack() {
        return itemStack.clone();
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity;
    }

    public void setPickupDelay(int delay) {
        this.pickupDelay = delay;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    @Override
    public String toString() {
        return "Item{" + itemStack + " at " + location + "}";
    }
}
