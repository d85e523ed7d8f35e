/* Stand-in for the Bukkit API type org.bukkit.plugin.ServicesManager, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.plugin;

/** Lets plug-ins hand each other service objects (MailboxGUI's API, Vault's economy, the Discord companion). */
public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    void unregister(Class<?> service, Object provider);

    /** The provider with the highest priority, or null when none is registered. */
    <T> T load(Class<T> service);

    /** The registration with the highest priority, or null when none is registered. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
