/* Stand-in for the Bukkit API type org.bukkit.event.Listener, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.event;

/** Marker for classes whose @EventHandler methods the plugin manager registers. */
public interface Listener {
}
