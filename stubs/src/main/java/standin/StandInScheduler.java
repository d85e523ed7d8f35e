/* Part of the stand-in server (no real server here): the tick-driven scheduler. */
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Time only moves when the server ticks ({@link StandInServer#tick(int)}): each tick runs, on the
 * server thread, the sync tasks that have come due, oldest first; tasks scheduled during a tick
 * run on a later one. Async tasks run on a worker pool at once. {@link #awaitAsync()} waits until
 * no async work is running.
 */
public final class StandInScheduler implements BukkitScheduler {
    private static final long ASYNC_WAIT_SECONDS = 60;

    private final StandInServer server;
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final AtomicInteger workerNumber = new AtomicInteger(1);
    private final List<Task> pending = new ArrayList<>();
    private final Map<Integer, Task> live = new HashMap<>();
    private final ExecutorService workers;
    private long currentTick;
    private int runningAsync;

    StandInScheduler(StandInServer server) {
        this.server = server;
        this.workers = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "StandIn Worker-" + workerNumber.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period makes the task repeat every tick here, while Bukkit runs such a task
        // once. A period of 0 becomes 1 in both.
        return schedule(plugin, task, true, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 0, -1);
    }

    /** Stops a task: a waiting one never runs, a repeating one (even while it runs) does not come back. */
    @Override
    public void cancelTask(int taskId) {
        synchronized (this) {
            Task task = live.remove(taskId);
            if (task != null) {
                task.cancelled = true;
                pending.remove(task);
            }
        }
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (this) {
            for (Task task : new ArrayList<>(live.values())) {
                if (task.owner == plugin) {
                    cancelTask(task.id);
                }
            }
        }
    }

    private BukkitTask schedule(Plugin plugin, Runnable runnable, boolean sync, long delay, long period) {
        if (plugin == null || runnable == null) {
            throw new IllegalArgumentException("Plugin and task cannot be null");
        }
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException here, where this code throws
            // IllegalStateException.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(nextId.getAndIncrement(), plugin, runnable, sync, period);
        synchronized (this) {
            live.put(task.id, task);
            if (sync || delay > 0 || period > 0) {
                task.runAt = currentTick + Math.max(1, delay);
                pending.add(task);
                return task;
            }
        }
        // An undelayed async task starts at once here. Bukkit starts it only on a later scheduler
        // tick.
        submitAsync(task);
        return task;
    }

    /** One tick: the due tasks (as they stood when the tick began) run in order of due tick, then of scheduling. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Task task : pending) {
                if (task.runAt <= currentTick) {
                    due.add(task);
                }
            }
            pending.removeAll(due);
            due.sort(Comparator.comparingLong((Task task) -> task.runAt).thenComparingInt(task -> task.id));
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            if (task.sync) {
                runLogged(task);
            } else {
                submitAsync(task);
            }
            synchronized (this) {
                if (task.period > 0 && !task.cancelled) {
                    task.runAt = currentTick + task.period;
                    pending.add(task);
                } else if (task.sync) {
                    live.remove(task.id);
                }
            }
        }
    }

    private void submitAsync(Task task) {
        synchronized (this) {
            runningAsync++;
        }
        workers.execute(() -> {
            try {
                if (!task.cancelled) {
                    runLogged(task);
                }
            } finally {
                synchronized (StandInScheduler.this) {
                    if (task.period <= 0) {
                        live.remove(task.id);
                    }
                    runningAsync--;
                    StandInScheduler.this.notifyAll();
                }
            }
        });
    }

    private void runLogged(Task task) {
        try {
            task.runnable.run();
        } catch (Throwable error) {
            server.getLogger().log(Level.WARNING, "Task #" + task.id + " for " + task.owner.getDescription().getFullName()
                    + " generated an exception", error);
        }
    }

    /** Blocks until no async task is running (tasks started meanwhile are waited for too). */
    public void awaitAsync() {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(ASYNC_WAIT_SECONDS);
        synchronized (this) {
            while (runningAsync > 0) {
                long left = deadline - System.nanoTime();
                if (left <= 0) {
                    throw new IllegalStateException(runningAsync + " async task(s) still running after "
                            + ASYNC_WAIT_SECONDS + " s");
                }
                try {
                    TimeUnit.NANOSECONDS.timedWait(this, left);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Drops every pending task and stops the workers (after running ones finish). */
    void shutdown() {
        synchronized (this) {
            for (Task task : live.values()) {
                task.cancelled = true;
            }
            live.clear();
            pending.clear();
        }
        workers.shutdown();
        try {
            workers.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /** A scheduled task; runAt is the tick it runs on (at least the next one: delay 0 and 1 are the same). */
    private final class Task implements BukkitTask {
        private final int id;
        private final Plugin owner;
        private final Runnable runnable;
        private final boolean sync;
        private final long period;
        private long runAt;
        private volatile boolean cancelled;

        private Task(int id, Plugin owner, Runnable runnable, boolean sync, long period) {
            this.id = id;
            this.owner = owner;
            this.runnable = runnable;
            this.sync = sync;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public void cancel() {
            cancelTask(id);
        }
    }
}
