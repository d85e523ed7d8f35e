/* Stand-in for the Bukkit API type org.bukkit.plugin.Plugin, which no registry here serves: only the members MailboxGUI, the shaded bStats Metrics and the stand-in server call. */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

/**
 * What the server knows of any loaded plug-in: JavaPlugin for MailboxGUI, and the small objects in
 * standin.plugins that make an optional plug-in present. The server drives the lifecycle through
 * onLoad/onEnable/onDisable and asks isEnabled afterwards.
 */
public interface Plugin {
    String getName();

    PluginDescriptionFile getDescription();

    Logger getLogger();

    Server getServer();

    File getDataFolder();

    boolean isEnabled();

    void onLoad();

    void onEnable();

    void onDisable();
}
