/* Stand-in for the Bukkit API type org.bukkit.plugin.PluginManager, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

/** The server's registry of plug-ins and event listeners. */
public interface PluginManager {
    Plugin getPlugin(String name);

    Plugin[] getPlugins();

    boolean isPluginEnabled(String name);

    void disablePlugin(Plugin plugin);

    void registerEvents(Listener listener, Plugin plugin);

    void callEvent(Event event);

    /** A permission some plug-in declared in its plugin.yml, or null. */
    Permission getPermission(String name);
}
