/* Stand-in for the Bukkit API type org.bukkit.event.Event, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.event;

/**
 * Base of every event the stand-in server fires; MailboxGUI's own API events extend it, so it is
 * a class with the two constructors they and the server use.
 */
public abstract class Event {
    private final boolean async;

    public Event() {
        this(false);
    }

    /** Chat events are fired off the server thread, and listeners may ask which kind they got. */
    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    public final boolean isAsynchronous() {
        return async;
    }

    /** Each event class returns its own static list, which the plugin manager keys its handlers on. */
    public abstract HandlerList getHandlers();

    /** Three-state answer for interact events, where block use and item use are allowed or denied separately. */
    public enum Result {
        DENY,
        DEFAULT,
        ALLOW
    }
}
