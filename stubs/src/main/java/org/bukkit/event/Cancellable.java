/* Stand-in for the Bukkit API type org.bukkit.event.Cancellable, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.event;

/** Lets the plugin manager skip ignoreCancelled handlers and lets the server skip the default action. */
public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
