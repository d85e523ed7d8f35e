/* Stand-in for the Bukkit API type org.bukkit.persistence.PersistentDataContainer, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.persistence;

import java.util.Set;

import org.bukkit.NamespacedKey;

/** Typed values stored under namespaced keys (on item meta, for instance). */
public interface PersistentDataContainer {

    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    /** Whether a value is stored under the key and its stored type is the type's primitive type. */
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

    /** Null when nothing is stored; IllegalArgumentException when the stored value has another type. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    void remove(NamespacedKey key);

    Set<NamespacedKey> getKeys();

    boolean isEmpty();

    PersistentDataAdapterContext getAdapterContext();
}
