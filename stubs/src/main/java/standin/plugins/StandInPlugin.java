/* Stand-in for an optional plug-in MailboxGUI hooks into, which no registry here serves: the part every such stand-in shares. */
package standin.plugins;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Makes an optional plug-in "present": the server registers it under its real name, so
 * getPlugin/isPluginEnabled find it, and drives onEnable/onDisable, which flip isEnabled.
 */
public abstract class StandInPlugin implements Plugin {
    private final String name;
    private final PluginDescriptionFile description;
    private final Logger logger;
    private volatile boolean enabled;

    protected StandInPlugin(String name, String version) {
        this.name = name;
        this.description = new PluginDescriptionFile(name, version, getClass().getName());
        this.logger = Logger.getLogger(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Server getServer() {
        return Bukkit.getServer();
    }

    @Override
    public File getDataFolder() {
        return new File(new File(getServer().getWorldContainer(), "plugins"), name);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
        enabled = true;
    }

    @Override
    public void onDisable() {
        enabled = false;
    }
}
