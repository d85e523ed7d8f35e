package com.telvetor.mailboxgui.listener;

import com.telvetor.mailboxgui.MailboxGUIPlugin;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Feeds chat replies to the player letter prompts: the paper letter message and the "cancel" of a
 * book draft.
 */
public class LetterChatListener implements Listener {

    private final MailboxGUIPlugin plugin;

    public LetterChatListener(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Ignored once another listener has cancelled the chat; otherwise the message is withheld from
     * public chat whenever the player has a letter compose session.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();

        // A book draft always has a session, so the session check covers both prompts.
        if (!plugin.getLetterManager().hasActiveSession(player.getUniqueId())) {
            // Without a compose session the chat passes through untouched.
            return;
        }

        // Cancelled on the async chat thread, so the reply never reaches other players.
        event.setCancelled(true);

        // The message is read on the chat thread, so only this string is handed to the main-thread
        // task.
        final String message = event.getMessage();
        // Letter state is touched only on the main thread, and is checked again there because
        // the session may have ended in between.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The book draft takes precedence, as for the admin letters: its chat only cancels or
            // reminds the player to write in the book.
            if (plugin.getLetterManager().isPlayerBookDraftActive(player)) {
                plugin.getLetterManager().handleBookDraftChatInput(player, message);
                // Returning here keeps a draft's chat from also being read as a paper letter
                // message.
                return;
            }
            // If the session ended before the task ran, the line has already been withheld and is
            // simply dropped.
            if (plugin.getLetterManager().hasActiveSession(player.getUniqueId())) {
                plugin.getLetterManager().handleChatInput(player, message);
            }
        });
    }
}
