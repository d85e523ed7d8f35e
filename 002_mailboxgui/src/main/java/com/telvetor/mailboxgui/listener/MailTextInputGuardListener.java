package com.telvetor.mailboxgui.listener;

import com.telvetor.mailboxgui.MailboxGUIPlugin;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Last line of defence for mail text input: chat from a player who is answering any mail prompt
 * never reaches public chat, even when no prompt handler took the line.
 */
public class MailTextInputGuardListener implements Listener {

    private final MailboxGUIPlugin plugin;

    public MailTextInputGuardListener(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Registered after every prompt listener at the same priority, and skipping cancelled chat, so
     * it never takes a line ahead of them: each prompt handler still owns the replies it consumes,
     * and this only withholds what is left while the player counts as typing mail text.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        // This check runs on the async chat thread.
        if (plugin.isPlayerInMailTextInput(player)) {
            // The line is only cancelled and is not handed to any prompt, so it is dropped.
            event.setCancelled(true);
        }
    }
}
