/* Stand-in for the Bukkit API type org.bukkit.scheduler.BukkitTask, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.scheduler;

/** A scheduled task, kept by plug-ins so they can cancel it later. */
public interface BukkitTask {
    int getTaskId();

    void cancel();
}
