/* Part of the stand-in server (no real server here): the services manager. */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/** Providers per service class, highest priority first (earlier registration first among equals). */
public final class StandInServicesManager implements ServicesManager {
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new ConcurrentHashMap<>();

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Unlike Bukkit's services manager, which fires a ServiceRegisterEvent for each new
        // provider, this stub fires no event.
        List<RegisteredServiceProvider<?>> registered = providers.computeIfAbsent(service, key -> new ArrayList<>());
        synchronized (registered) {
            registered.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
            Collections.sort(registered);
        }
    }

    @Override
    public void unregister(Class<?> service, Object provider) {
        List<RegisteredServiceProvider<?>> registered = providers.get(service);
        if (registered != null) {
            synchronized (registered) {
                // No ServiceUnregisterEvent is fired here, unlike Bukkit, which fires one for each
                // provider it removes.
                registered.removeIf(registration -> registration.getProvider() == provider);
            }
        }
    }

    /** Drops everything a plug-in registered (when it is disabled). */
    public void unregisterAll(Plugin plugin) {
        for (List<RegisteredServiceProvider<?>> registered : providers.values()) {
            synchronized (registered) {
                registered.removeIf(registration -> registration.getPlugin() == plugin);
            }
        }
    }

    @Override
    public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> registration = getRegistration(service);
        return registration == null ? null : registration.getProvider();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> registered = providers.get(service);
        if (registered == null) {
            return null;
        }
        synchronized (registered) {
            return registered.isEmpty() ? null : (RegisteredServiceProvider<T>) registered.get(0);
        }
    }
}
