/* Stand-in for the Bukkit API type org.bukkit.event.EventPriority, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.event;

/** Declaration order is call order: LOWEST runs first, MONITOR last. */
public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
