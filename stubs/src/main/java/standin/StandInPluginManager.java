/* Part of the stand-in server (no real server here): the plugin manager with its event bus. */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

/**
 * Keeps the loaded plug-ins, their declared permissions and their listeners. A listener method is
 * any method with @EventHandler and one event parameter; it is filed under that event class's
 * HandlerList (found through its static getHandlerList(), as on a real server) and called in
 * priority order LOWEST..MONITOR, skipped for cancelled events when ignoreCancelled is set.
 */
public final class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();
    private final Map<HandlerList, List<Registration>> handlers = new ConcurrentHashMap<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    // ---- plug-ins ----

    synchronized void addPlugin(Plugin plugin) {
        if (plugins.containsKey(plugin.getName())) {
            throw new IllegalStateException("A plug-in named " + plugin.getName() + " is already loaded");
        }
        plugins.put(plugin.getName(), plugin);
    }

    @Override
    public synchronized Plugin getPlugin(String name) {
        return plugins.get(name.replace(' ', '_'));
    }

    @Override
    public synchronized Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    /**
     * Declares the plug-in's permissions, runs its onEnable and fires PluginEnableEvent. As on a
     * real server, an onEnable that throws is logged and leaves the plug-in enabled.
     */
    void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        for (Permission permission : plugin.getDescription().getPermissions()) {
            // A name that is already declared silently keeps its first declaration here, whereas a
            // real server logs a warning that the plug-in tried to register a permission that is
            // already registered.
            permissions.putIfAbsent(permission.getName(), permission);
        }
        try {
            if (plugin instanceof JavaPlugin javaPlugin) {
                JavaPluginLoader.enable(javaPlugin);
            } else {
                plugin.onEnable();
            }
        } catch (Throwable error) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName()
                    + " (Is it up to date?)", error);
        }
        if (plugin.isEnabled()) {
            callEvent(new PluginEnableEvent(plugin));
        }
    }

    /** Runs onDisable, then drops the plug-in's tasks, services and listeners. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        try {
            if (plugin instanceof JavaPlugin javaPlugin) {
                JavaPluginLoader.disable(javaPlugin);
            } else {
                plugin.onDisable();
            }
        } catch (Throwable error) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), error);
        }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        // Bukkit's disablePlugin also unregisters the plug-in's incoming and outgoing
        // plugin-message channels; this stub does not.
        unregisterAll(plugin);
    }

    // ---- permissions ----

    @Override
    public Permission getPermission(String name) {
        return permissions.get(name.toLowerCase(Locale.ROOT));
    }

    Map<String, Permission> declaredPermissions() {
        return permissions;
    }

    // ---- events ----

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException here, a RuntimeException that is not an
            // IllegalStateException, so a catch written for one will not catch the other.
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>();
        for (Method method : listener.getClass().getMethods()) {
            methods.add(method);
        }
        for (Method method : listener.getClass().getDeclaredMethods()) {
            methods.add(method);
        }
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                server.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> eventClass = parameters[0].asSubclass(Event.class);
            method.setAccessible(true);
            HandlerList handlerList = handlerListOf(eventClass);
            // Listeners are kept only in this manager's map and never added to the HandlerList
            // itself, unlike Bukkit. Registered-listener lookups or HandlerList.unregisterAll
            // therefore do not see them; only this class's unregisterAll removes them.
            List<Registration> registrations = handlers.computeIfAbsent(handlerList, key -> new CopyOnWriteArrayList<>());
            synchronized (registrations) {
                registrations.add(new Registration(listener, plugin, method, eventClass, annotation.priority(), annotation.ignoreCancelled()));
                List<Registration> sorted = new ArrayList<>(registrations);
                sorted.sort(Comparator.comparingInt(registration -> registration.priority.ordinal()));
                registrations.clear();
                registrations.addAll(sorted);
            }
        }
    }

    /** The event class's own static HandlerList, or its nearest event superclass's. */
    private static HandlerList handlerListOf(Class<? extends Event> eventClass) {
        Class<?> current = eventClass;
        while (current != null && Event.class.isAssignableFrom(current) && current != Event.class) {
            try {
                Method method = current.getDeclaredMethod("getHandlerList");
                if (Modifier.isStatic(method.getModifiers())) {
                    method.setAccessible(true);
                    return (HandlerList) method.invoke(null);
                }
            } catch (NoSuchMethodException ignored) {
                // try the superclass
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Cannot read the handler list of " + current.getName(), error);
            }
            current = current.getSuperclass();
        }
        // Bukkit reports this case with IllegalPluginAccessException rather than
        // IllegalStateException.
        throw new IllegalStateException("Unable to find handler list for event " + eventClass.getName()
                + ". Static getHandlerList method required!");
    }

    /**
     * Fires the event to every listener of its handler list. As on a real server, an async event
     * may not be fired on the server thread and a sync event may not be fired off it; a listener
     * that throws is logged and the others still run.
     */
    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() && server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        List<Registration> registrations = handlers.get(event.getHandlers());
        if (registrations == null) {
            return;
        }
        for (Registration registration : registrations) {
            if (!registration.plugin.isEnabled() || !registration.eventClass.isInstance(event)) {
                continue;
            }
            if (registration.ignoreCancelled && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                registration.method.invoke(registration.listener, event);
            } catch (InvocationTargetException error) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + registration.plugin.getDescription().getFullName(), error.getCause());
            } catch (IllegalAccessException error) {
                throw new IllegalStateException(error);
            }
        }
    }

    /** Drops every listener the plug-in registered. */
    void unregisterAll(Plugin plugin) {
        for (List<Registration> registrations : handlers.values()) {
            registrations.removeIf(registration -> registration.plugin == plugin);
        }
    }

    private record Registration(Listener listener, Plugin plugin, Method method, Class<? extends Event> eventClass,
            EventPriority priority, boolean ignoreCancelled) {
    }
}
