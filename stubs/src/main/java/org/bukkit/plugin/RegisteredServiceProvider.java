/* Stand-in for the Bukkit API type org.bukkit.plugin.RegisteredServiceProvider, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.plugin;

/** One registration in the services manager: which service, which object, who registered it and how strongly. */
public class RegisteredServiceProvider<T> implements Comparable<RegisteredServiceProvider<?>> {
    private final Class<T> service;
    private final Plugin plugin;
    private final T provider;
    private final ServicePriority priority;

    public RegisteredServiceProvider(Class<T> service, T provider, ServicePriority priority, Plugin plugin) {
        this.service = service;
        this.plugin = plugin;
        this.provider = provider;
        this.priority = priority;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public T getProvider() {
        return provider;
    }

    public ServicePriority getPriority() {
        return priority;
    }

    /** Highest priority sorts first, as the services manager returns it. */
    @Override
    public int compareTo(RegisteredServiceProvider<?> other) {
        return other.getPriority().compareTo(priority);
    }
}
