/* Stand-in for the Bukkit API type org.bukkit.event.HandlerList, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.event;

/**
 * One instance per event class (held in its static HANDLERS field and returned by both
 * getHandlers() and getHandlerList()); its identity tells the plugin manager which handlers an
 * event reaches, so it needs no members of its own.
 */
public class HandlerList {
    public HandlerList() {
    }
}
