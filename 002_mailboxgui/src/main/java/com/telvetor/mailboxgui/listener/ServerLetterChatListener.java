/*
 * Intercepts chat from players who are in the middle of a server-letter input flow and passes the
 * text to the letter manager instead of letting it reach public chat. The async chat handler
 * checks five prompt states and cancels the message when any of them is active. It then schedules
 * a main-thread task that checks the states again and routes the message to exactly one handler.
 */
package com.telvetor.mailboxgui.listener;

import com.telvetor.mailboxgui.MailboxGUIPlugin;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class ServerLetterChatListener implements Listener {

    private final MailboxGUIPlugin plugin;

    public ServerLetterChatListener(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();

        // These states are read on the chat thread only to decide whether to cancel; they are read
        // again in the scheduled task because they can change before it runs.
        boolean hasAdminBookDraft = plugin.getServerLetterManager().isAdminBookDraftActive(player);
        boolean hasLetterPrompt = plugin.getServerLetterManager().hasActivePrompt(player.getUniqueId());
        boolean hasMoneyPrompt = plugin.getServerLetterManager().hasActiveMoneyPrompt(player.getUniqueId());
        boolean hasAdminPackagePrompt = plugin.getServerLetterManager().isWaitingForAdminPackageChatInput(player.getUniqueId());
        boolean hasExpirationPrompt = plugin.getServerLetterManager().isWaitingForAdminExpirationDuration(player.getUniqueId());

        if (!hasAdminBookDraft && !hasLetterPrompt && !hasMoneyPrompt && !hasAdminPackagePrompt && !hasExpirationPrompt) {
            return;
        }

        // Cancelling keeps prompt answers, such as a money amount, out of public chat; because of
        // ignoreCancelled, a message another listener already cancelled is never consumed as
        // input.
        event.setCancelled(true);

        final String message = event.getMessage();
        // The handlers run on the main server thread through runTask. The order of the checks sets
        // precedence when several prompts are active: book draft, then expiration, package, money,
        // and finally the generic letter prompt. If none is still active when the task runs, the
        // already cancelled message is simply dropped.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (plugin.getServerLetterManager().isAdminBookDraftActive(player)) {
                plugin.getServerLetterManager().handleAdminBookDraftChatInput(player, message);
                return;
            }
            if (plugin.getServerLetterManager().isWaitingForAdminExpirationDuration(player.getUniqueId())) {
                plugin.getServerLetterManager().handleAdminExpirationDurationInput(player, message);
                return;
            }
            if (plugin.getServerLetterManager().isWaitingForAdminPackageChatInput(player.getUniqueId())) {
                plugin.getServerLetterManager().handleAdminPackageChatInput(player, message);
                return;
            }
            if (plugin.getServerLetterManager().hasActiveMoneyPrompt(player.getUniqueId())) {
                plugin.getServerLetterManager().handleMoneyChatInput(player, message);
                return;
            }
            if (plugin.getServerLetterManager().hasActivePrompt(player.getUniqueId())) {
                plugin.getServerLetterManager().handleChatInput(player, message);
            }
        });
    }
}
