package com.telvetor.mailboxgui.listener;

import com.telvetor.mailboxgui.MailboxGUIPlugin;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Feeds chat replies to the package compose prompts (cash-on-delivery price, experience amount and
 * attached message).
 */
public class PackageChatListener implements Listener {

    private final MailboxGUIPlugin plugin;

    public PackageChatListener(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Gated by isWaitingForPackageChatInput, which covers every stage that reads the next chat
     * line, so chat while the compose menu is open is left alone.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();

        // With no waiting stage, chat passes through untouched.
        if (!plugin.getPackageManager().isWaitingForPackageChatInput(player.getUniqueId())) {
            return;
        }

        // Cancelled on the async chat thread, so the reply never reaches other players.
        event.setCancelled(true);

        // Read on the chat thread, so only this string is handed to the main-thread task.
        final String message = event.getMessage();
        // The handler reopens the compose menu, so it runs on the main thread, after the prompt
        // is checked again.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // If the prompt ended before the task ran, the line has already been withheld and is
            // dropped.
            if (plugin.getPackageManager().isWaitingForPackageChatInput(player.getUniqueId())) {
                plugin.getPackageManager().handleChatInput(player, message);
            }
        });
    }
}
