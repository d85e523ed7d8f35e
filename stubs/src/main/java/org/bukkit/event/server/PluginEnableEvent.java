/* Stand-in for the Bukkit API type org.bukkit.event.server.PluginEnableEvent, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.event.server;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.Plugin;

/** Fired after a plug-in has been enabled, so hooks can attach to plug-ins that start later. */
public class PluginEnableEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Plugin plugin;

    public PluginEnableEvent(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
