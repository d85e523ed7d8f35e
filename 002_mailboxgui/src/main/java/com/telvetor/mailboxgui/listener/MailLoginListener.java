package com.telvetor.mailboxgui.listener;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.manager.PlayerIdentityManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Join and quit bookkeeping: player data and the player index on join, the login summary of mail
 * that arrived while offline, the kit reminder and the admin notices; the index and the
 * post-office modes on quit.
 */
public class MailLoginListener implements Listener {

    private final MailboxGUIPlugin plugin;

    public MailLoginListener(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR, so the join is handled once other plugins are done with it. Citizens NPCs are
     * skipped: they must never get mailbox data, and getOrCreateData refuses them.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (PlayerIdentityManager.isNpc(plugin, player)) {
            return;
        }

        // Caches the player's data and refreshes the last known name, so the player appears in
        // recipient lists under their current name. It is saved too: deliveries reload the
        // mailbox from storage, which would otherwise bring back no name for a new player.
        plugin.getMailDataManager().saveMailboxData(
                plugin.getMailboxManager().getOrCreateData(player.getUniqueId(), player.getName()));
        if (plugin.getNetworkBridge() != null) {
            plugin.getNetworkBridge().indexOnlinePlayer(player);
        }
        // Reads and resets the counters that offline deliveries increased.
        plugin.getMailNotificationManager().sendLoginSummary(player);
        if (plugin.getMailboxKitManager() != null) {
            plugin.getMailboxKitManager().scheduleReminder(player);
        }
        // Both notices check the player's permission themselves.
        if (plugin.getUpdateCheckerManager() != null) {
            plugin.getUpdateCheckerManager().notifyPlayerIfNeeded(player);
        }
        if (plugin.getNetworkToFreeMigrationManager() != null) {
            plugin.getNetworkToFreeMigrationManager().notifyPlayerIfNeeded(player);
        }
    }

    /**
     * The post-office modes hold no items, so they end on logout; otherwise the first chat line or
     * click after the next login would still be taken as a post-office name or selection.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        if (PlayerIdentityManager.isNpc(plugin, player)) {
            return;
        }

        if (plugin.getNetworkBridge() != null) {
            plugin.getNetworkBridge().indexOfflinePlayer(player);
        }
        if (plugin.getPostOfficeMailboxManager() != null) {
            plugin.getPostOfficeMailboxManager().cancelModes(player.getUniqueId());
        }
    }
}
