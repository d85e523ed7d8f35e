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
 * Feeds the recipient name typed in chat after "type a name" in a recipient picker.
 */
public class TypedRecipientChatListener implements Listener {

    private final MailboxGUIPlugin plugin;

    public TypedRecipientChatListener(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * isWaiting is backed by a concurrent map, so it is safe to ask on the async chat thread.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();

        // Chat from a player who is not waiting passes through untouched.
        if (!plugin.getTypedRecipientInputManager().isWaiting(player.getUniqueId())) {
            return;
        }

        // Cancelled on the async chat thread, so the typed name never reaches other players.
        event.setCancelled(true);

        // Read on the chat thread, so only this string is handed to the main-thread task.
        final String message = event.getMessage();
        // Routing opens the next menu or prompt, so it runs on the main thread, after the wait is
        // checked again.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // If the wait ended before the task ran, for example through logout, the line has
            // already been withheld and is dropped.
            if (plugin.getTypedRecipientInputManager().isWaiting(player.getUniqueId())) {
                plugin.getTypedRecipientInputManager().handleChatInput(player, message);
            }
        });
    }

    /**
     * Only a valid name or "cancel" ends the wait, so it is cleared on logout; otherwise the player
     * would stay marked as typing and their mailbox clicks would keep being swallowed.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Called for every quitting player, whether or not they were waiting for a name.
        plugin.getTypedRecipientInputManager().clear(event.getPlayer());
    }
}
