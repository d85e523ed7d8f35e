/* Stand-in for the Bukkit API type org.bukkit.scheduler.BukkitScheduler, which no registry here serves: only the members MailboxGUI and the shaded bStats Metrics call. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Runs plug-in work on the server thread at a later tick (runTask...) or on a worker thread
 * (run...Asynchronously). Delays and periods are in server ticks.
 */
public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    void cancelTask(int taskId);

    void cancelTasks(Plugin plugin);
}
