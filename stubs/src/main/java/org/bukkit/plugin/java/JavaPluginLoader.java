/* Stand-in for the Bukkit API type org.bukkit.plugin.java.JavaPluginLoader, which no registry here serves: the part of the server that loads, enables and disables a plug-in jar or classes folder. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.PluginDescriptionFile;

import standin.PluginLogger;

/**
 * Loads a plug-in the way a server does: plugin.yml is read from the jar (or classes folder), a
 * class loader over that location is made with the server's own class loader as parent, the main
 * class is constructed and given its description, data folder ({@code <plugins>/<name>}), server,
 * logger and class loader.
 */
public final class JavaPluginLoader {
    private JavaPluginLoader() {
    }

    public static JavaPlugin load(Server server, File location, File pluginsFolder)
            throws InvalidDescriptionException, IOException, ReflectiveOperationException {
        URL url;
        try {
            url = location.toURI().toURL();
        } catch (MalformedURLException error) {
            throw new IOException("Bad plug-in location " + location, error);
        }
        URLClassLoader loader = new URLClassLoader(new URL[] {url}, JavaPluginLoader.class.getClassLoader());
        PluginDescriptionFile description;
        URL descriptionUrl = loader.findResource("plugin.yml");
        if (descriptionUrl == null) {
            loader.close();
            throw new InvalidDescriptionException("No plugin.yml in " + location);
        }
        try (InputStream in = descriptionUrl.openStream()) {
            description = new PluginDescriptionFile(in);
        }
        Class<?> mainClass = Class.forName(description.getMain(), true, loader);
        if (!JavaPlugin.class.isAssignableFrom(mainClass)) {
            throw new ClassCastException("main class " + description.getMain() + " does not extend JavaPlugin");
        }
        JavaPlugin plugin = (JavaPlugin) mainClass.getDeclaredConstructor().newInstance();
        Logger logger = new PluginLogger(description.getName(), server.getLogger());
        plugin.init(server, description, new File(pluginsFolder, description.getName()), location, loader, logger);
        return plugin;
    }

    /** Turns the plug-in on: its flag, then its onEnable. */
    public static void enable(JavaPlugin plugin) {
        // Bukkit's loader catches and logs whatever onEnable throws and calls a PluginEnableEvent;
        // here the exception reaches the caller and no event is called.
        plugin.setEnabled(true);
    }

    /** Turns the plug-in off: its flag, then its onDisable. */
    public static void disable(JavaPlugin plugin) {
        plugin.setEnabled(false);
    }
}
