package com.telvetor.mailboxgui.listener;

import com.telvetor.mailboxgui.MailboxGUIPlugin;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Feeds chat replies to the player money mail prompts (attached message, then amount).
 */
public class MoneyChatListener implements Listener {

    private final MailboxGUIPlugin plugin;

    public MoneyChatListener(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Only the message and amount stages read chat; while the message-mode menu is open the chat
     * is left alone.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();

        // At any other money stage, or with no session at all, chat passes through untouched.
        if (!plugin.getMoneyMailManager().isWaitingForChatInput(player.getUniqueId())) {
            return;
        }

        // Cancelled on the async chat thread, so the amount never reaches other players.
        event.setCancelled(true);

        // Read on the chat thread, so only this string is handed to the main-thread task.
        final String message = event.getMessage();
        // The handler opens menus and calls the economy, so it runs on the main thread, after the
        // prompt is checked again.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // If the prompt ended before the task ran, the line has already been withheld and is
            // dropped.
            if (plugin.getMoneyMailManager().isWaitingForChatInput(player.getUniqueId())) {
                plugin.getMoneyMailManager().handleChatInput(player, message);
            }
        });
    }

    /**
     * A money session holds no items, so it is simply dropped on logout; otherwise the first chat
     * line after the next login would be taken as an amount.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Called for every quitting player, whether or not they had a money session.
        plugin.getMoneyMailManager().endSession(event.getPlayer().getUniqueId());
    }
}
