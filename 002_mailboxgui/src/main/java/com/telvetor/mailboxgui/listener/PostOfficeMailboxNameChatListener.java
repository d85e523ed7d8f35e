/*
 * Captures the next chat line from a player in post-office name prompt mode and cancels it so the
 * line is not broadcast as chat. The async handler only normalises the text and hands it to the
 * main server thread through the scheduler. There handleInput either cancels back to the
 * registration menu, re-prompts on an invalid name, or ends the prompt and starts set mode
 * carrying the name.
 */
package com.telvetor.mailboxgui.listener;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.manager.PostOfficeMailboxManager;
import com.telvetor.mailboxgui.util.ChatInputSanitizer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class PostOfficeMailboxNameChatListener implements Listener {

    private final MailboxGUIPlugin plugin;
    private final PostOfficeMailboxManager postOfficeMailboxManager;

    public PostOfficeMailboxNameChatListener(MailboxGUIPlugin plugin, PostOfficeMailboxManager postOfficeMailboxManager) {
        this.plugin = plugin;
        this.postOfficeMailboxManager = postOfficeMailboxManager;
    }

    /**
     * ignoreCancelled true means chat that another handler already cancelled is never taken as a
     * name.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPostOfficeMailboxNameChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();

        if (!postOfficeMailboxManager.isInNamePromptMode(player.getUniqueId())) {
            return;
        }

        event.setCancelled(true);

        String input = ChatInputSanitizer.normalizeControlInput(event.getMessage());

        // AsyncPlayerChatEvent can run off the main thread, so mode changes, messages and menu
        // opening are deferred to a main-thread task with runTask.
        Bukkit.getScheduler().runTask(plugin, () -> handleInput(player, input));
    }

    private void handleInput(Player player, String input) {
        // The word cancel in any letter case aborts instead of becoming a name, so no post office
        // can be named cancel even though it passes the pattern.
        if (input.equalsIgnoreCase("cancel")) {
            postOfficeMailboxManager.stopNamePromptMode(player.getUniqueId());
            player.sendMessage(plugin.getMessageManager().getMessage(player, "postoffice-name-cancelled"));
            plugin.getAdminManager().openPostOfficeMailboxRegistration(player);
            return;
        }

        // An invalid name leaves name prompt mode active, so the player's next chat line is
        // captured again.
        if (!isValidPostOfficeName(input)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "postoffice-name-invalid"));
            player.sendMessage(plugin.getMessageManager().getMessage(player, "postoffice-name-prompt"));
            return;
        }

        postOfficeMailboxManager.stopNamePromptMode(player.getUniqueId());
        postOfficeMailboxManager.startSetMode(player, input);
        player.sendMessage(plugin.getMessageManager().getMessage(player, "postoffice-selector-set-prompt"));
    }

    /**
     * Accepts 1 to 32 characters drawn from letters, digits, space, underscore, apostrophe and
     * hyphen; Main Street_2 passes, while a name containing a dot or 33 characters long fails.
     * Null or blank input fails before the pattern is tried.
     */
    private boolean isValidPostOfficeName(String input) {
        if (input == null || input.isBlank()) {
            return false;
        }

        if (input.length() > 32) {
            return false;
        }

        return input.matches("[A-Za-z0-9 _'\\-]+");
    }
}
