/* Stand-in for the Bukkit API type org.bukkit.Server, which no registry here serves: only the members MailboxGUI and the shaded bStats Metrics call. */
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The running server, as plug-ins see it (implemented by standin.StandInServer). */
public interface Server {
    String getName();

    String getVersion();

    String getBukkitVersion();

    boolean getOnlineMode();

    Logger getLogger();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID uuid);

    Player getPlayerExact(String name);

    OfflinePlayer getOfflinePlayer(String name);

    OfflinePlayer getOfflinePlayer(UUID uuid);

    World getWorld(String name);

    List<World> getWorlds();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ServicesManager getServicesManager();

    ConsoleCommandSender getConsoleSender();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    boolean isPrimaryThread();

    /** Folder name (inside plugins/) where updated plug-in jars wait for the next start. */
    String getUpdateFolder();

    Inventory createInventory(InventoryHolder owner, int size, String title);

    UnsafeValues getUnsafe();

    /** MailboxGUI reaches this by reflection to add its localized command roots. */
    CommandMap getCommandMap();

    /** The server folder, which holds the worlds and plugins/. */
    File getWorldContainer();
}
