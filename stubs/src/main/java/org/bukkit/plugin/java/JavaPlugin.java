/* Stand-in for the Bukkit API type org.bukkit.plugin.java.JavaPlugin, which no registry here serves: only the members MailboxGUI, the shaded bStats Metrics and the stand-in server call. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Base class of a plug-in loaded from a jar or classes folder. The loader (JavaPluginLoader) hands
 * it its description, data folder, server, logger and class loader right after construction;
 * resources are read from the plug-in's own jar/folder only, and config.yml is read with the
 * bundled config.yml as defaults.
 */
public abstract class JavaPlugin implements Plugin, CommandExecutor, TabCompleter {
    private boolean enabled;
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File file;
    private URLClassLoader classLoader;
    private Logger logger;
    private FileConfiguration newConfig;
    private File configFile;

    /**
     * Bukkit's constructor throws IllegalStateException unless the plug-in class loader made the
     * object; this empty stub constructor accepts any caller, and every field stays null until
     * init.
     */
    protected JavaPlugin() {
    }

    /** Called once by JavaPluginLoader right after the main class was constructed. */
    final void init(Server server, PluginDescriptionFile description, File dataFolder, File file,
            URLClassLoader classLoader, Logger logger) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
        this.classLoader = classLoader;
        this.logger = logger;
        this.configFile = new File(dataFolder, "config.yml");
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    protected final ClassLoader getClassLoader() {
        return classLoader;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** As on a real server: the flag changes first, then onEnable/onDisable runs. */
    protected final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    /** Plug-ins override this when they handle their commands themselves. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        return null;
    }

    /** The plugin.yml command of this name (or alias), or null when it is not this plug-in's. */
    public PluginCommand getCommand(String name) {
        String alias = name.toLowerCase(java.util.Locale.ROOT);
        Command command = server.getCommandMap().getCommand(alias);
        if (command == null || (command instanceof PluginCommand pluginCommand && pluginCommand.getPlugin() != this)) {
            command = server.getCommandMap().getCommand(description.getName().toLowerCase(java.util.Locale.ROOT) + ":" + alias);
        }
        return command instanceof PluginCommand pluginCommand && pluginCommand.getPlugin() == this ? pluginCommand : null;
    }

    /** A bundled resource of this plug-in (not of the server or other libraries), or null. */
    public InputStream getResource(String filename) {
        if (filename == null) {
            throw new IllegalArgumentException("Filename cannot be null");
        }
        try {
            URL url = classLoader.findResource(filename);
            if (url == null) {
                return null;
            }
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException error) {
            return null;
        }
    }

    /** Copies a bundled resource into the data folder; an existing file is kept unless replace is set. */
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + file);
        }
        File outFile = new File(dataFolder, resourcePath);
        File outDir = outFile.getParentFile();
        try (InputStream input = in) {
            if (!outDir.exists()) {
                outDir.mkdirs();
            }
            if (!outFile.exists() || replace) {
                try (OutputStream out = Files.newOutputStream(outFile.toPath())) {
                    input.transferTo(out);
                }
            } else {
                logger.log(Level.WARNING, "Could not save " + outFile.getName() + " to " + outFile
                        + " because " + outFile.getName() + " already exists.");
            }
        } catch (IOException error) {
            logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, error);
        }
    }

    public FileConfiguration getConfig() {
        if (newConfig == null) {
            reloadConfig();
        }
        return newConfig;
    }

    /** Reads config.yml from the data folder, with the bundled config.yml as its defaults. */
    public void reloadConfig() {
        newConfig = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            try (InputStreamReader reader = new InputStreamReader(defaults, StandardCharsets.UTF_8)) {
                newConfig.setDefaults(YamlConfiguration.loadConfiguration(reader));
            } catch (IOException error) {
                logger.log(Level.SEVERE, "Could not read the bundled config.yml", error);
            }
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException error) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, error);
        }
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            saveResource("config.yml", false);
        }
    }

    /** The running server's loaded plug-in of this main class. */
    public static <T extends JavaPlugin> T getPlugin(Class<T> clazz) {
        // Bukkit finds the plug-in through the class loader of clazz; this stub returns the first
        // loaded plug-in that is an instance of clazz, so a shared superclass matches whichever
        // comes first.
        for (org.bukkit.plugin.Plugin plugin : org.bukkit.Bukkit.getPluginManager().getPlugins()) {
            if (clazz.isInstance(plugin)) {
                return clazz.cast(plugin);
            }
        }
        throw new IllegalArgumentException(clazz + " is not a loaded plug-in's main class");
    }

    @Override
    public String toString() {
        return description.getFullName();
    }
}
