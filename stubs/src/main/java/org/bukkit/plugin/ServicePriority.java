/* Stand-in for the Bukkit API type org.bukkit.plugin.ServicePriority, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.plugin;

/** Ordered lowest first, so the services manager can pick the highest-priority provider. */
public enum ServicePriority {
    Lowest,
    Low,
    Normal,
    High,
    Highest
}
