/* Stand-in for the Bukkit API type org.bukkit.persistence.PersistentDataAdapterContext, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.persistence;

/** Makes containers that can be stored as values of the container that handed out this context. */
public interface PersistentDataAdapterContext {
    PersistentDataContainer newPersistentDataContainer();
}
