/* Stand-in for the Bukkit API type org.bukkit.event.entity.EntityEvent, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/** Shared base of the events about one entity. */
public abstract class EntityEvent extends Event {
    protected Entity entity;

    protected EntityEvent(Entity what) {
        this.entity = what;
    }

    public Entity getEntity() {
        return entity;
    }
}
