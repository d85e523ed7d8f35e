/* Stand-in for the Bukkit API type org.bukkit.command.PluginIdentifiableCommand, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/** A command that names the plug-in it belongs to. */
public interface PluginIdentifiableCommand {
    Plugin getPlugin();
}
