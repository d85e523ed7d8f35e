/*
 * Runs a delayed scan once per scheduled wake-up: a scheduler thread waits for the delay, then
 * hands a runnable to dispatch, which decides where scan actually runs. schedule replaces any
 * pending wake-up, scheduleEarlier only moves it sooner, and close stops everything. A generation
 * counter guarded by the object lock makes superseded timer tasks and already-dispatched runnables
 * return without scanning.
 */
package com.telvetor.mailboxgui.manager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

final class WallClockMailWorker implements AutoCloseable {
    private final ScheduledExecutorService timer;
    private final Consumer<Runnable> dispatch;
    private final Runnable scan;
    private final Consumer<RuntimeException> onFailure;
    private ScheduledFuture<?> pending;
    private long generation;
    private boolean closed;
    /**
     * True from the moment the timer fires until the dispatched runnable starts; while set,
     * scheduleEarlier does nothing.
     */
    private boolean dispatched;
    private long wakeAtNanos;

    WallClockMailWorker(Consumer<Runnable> dispatch,
                        Runnable scan,
                        Consumer<RuntimeException> onFailure) {
        this(Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "MailboxGUI-Delayed-Mail-Clock");
            thread.setDaemon(true);
            return thread;
        }), dispatch, scan, onFailure);
    }

    WallClockMailWorker(ScheduledExecutorService timer,
                        Consumer<Runnable> dispatch,
                        Runnable scan,
                        Consumer<RuntimeException> onFailure) {
        this.timer = timer;
        this.dispatch = dispatch;
        this.scan = scan;
        this.onFailure = onFailure;
    }

    synchronized void schedule(long delayMillis) {
        if (closed) {
            return;
        }
        if (pending != null) {
            // cancel(false) does not stop a task already running; the generation check inside the
            // task covers that case.
            pending.cancel(false);
        }
        // Each reschedule bumps the generation so stale timer tasks become no-ops
        long expected = ++generation;
        dispatched = false;
        // Delays below 1 ms are raised to 1 ms, so 0 or -5 both wake after 1 ms.
        wakeAtNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(1L, delayMillis));
        pending = timer.schedule(() -> {
            synchronized (this) {
                if (closed || expected != generation) {
                    return;
                }
                dispatched = true;
            }
            try {
                // pending and dispatched are cleared before scan runs, so scan can call schedule
                // to arrange the next wake-up.
                dispatch.accept(() -> {
                    synchronized (this) {
                        if (closed || expected != generation) {
                            return;
                        }
                        pending = null;
                        dispatched = false;
                    }
                    scan.run();
                });
            } catch (RuntimeException failure) {
                synchronized (this) {
                    if (closed || expected != generation) {
                        return;
                    }
                }
                onFailure.accept(failure);
            }
        }, Math.max(1L, delayMillis), TimeUnit.MILLISECONDS);
    }

    synchronized void scheduleEarlier(long delayMillis) {
        if (closed || dispatched) {
            return;
        }
        long requested = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(1L, delayMillis));
        // Comparing by subtraction keeps nanoTime ordering correct across wraparound. With a
        // wake-up 5000 ms away, a request for 1000 ms reschedules, while 8000 ms leaves it
        // unchanged.
        if (pending == null || requested - wakeAtNanos < 0L) {
            schedule(delayMillis);
        }
    }

    @Override
    public synchronized void close() {
        closed = true;
        // Bumping the generation also voids any runnable already passed to dispatch but not yet
        // run.
        generation++;
        if (pending != null) {
            pending.cancel(false);
        }
        timer.shutdownNow();
    }
}
