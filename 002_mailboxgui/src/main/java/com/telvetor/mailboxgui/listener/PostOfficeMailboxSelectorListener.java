/*
 * Handles clicks from players who are choosing post office mailboxes to add or remove. While a
 * player is in set or remove mode, a left click cancels both modes and reopens the registration
 * menu. A right click on a block registers or unregisters that block through the post office
 * mailbox manager, and the menu is reopened only on success. The handler runs at HIGHEST priority
 * and also receives already cancelled events, so selection still works where other listeners
 * denied the interaction.
 */
package com.telvetor.mailboxgui.listener;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.manager.PostOfficeMailboxManager;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

public class PostOfficeMailboxSelectorListener implements Listener {

    private final MailboxGUIPlugin plugin;
    private final PostOfficeMailboxManager postOfficeMailboxManager;

    public PostOfficeMailboxSelectorListener(MailboxGUIPlugin plugin,
                                             PostOfficeMailboxManager postOfficeMailboxManager) {
        this.plugin = plugin;
        this.postOfficeMailboxManager = postOfficeMailboxManager;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onPostOfficeMailboxSelectorInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        // Interact events fire once per hand, so off-hand events are dropped to keep one click
        // from being handled twice.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        if (!postOfficeMailboxManager.isInSetMode(player.getUniqueId())
                && !postOfficeMailboxManager.isInRemoveMode(player.getUniqueId())) {
            return;
        }

        Action action = event.getAction();
        // Cancelling the event stops the left click from hitting or breaking the block while the
        // selection is abandoned.
        if (action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK) {
            event.setCancelled(true);
            postOfficeMailboxManager.cancelModes(player.getUniqueId());
            player.sendMessage(plugin.getMessageManager().getMessage(player, "postoffice-selector-cancelled"));
            plugin.getAdminManager().openPostOfficeMailboxRegistration(player);
            return;
        }

        // Right clicks in the air and physical actions are ignored, and the player's mode stays
        // active.
        if (action != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        Block clickedBlock = event.getClickedBlock();
        if (clickedBlock == null) {
            return;
        }

        // Cancelled before registering or unregistering, so the block's normal use, such as
        // opening a chest, does not happen.
        event.setCancelled(true);

        // Set mode is checked first, so if both modes were active a right click registers. On
        // failure the player stays in the mode and the menu is not reopened.
        if (postOfficeMailboxManager.isInSetMode(player.getUniqueId())) {
            boolean success = postOfficeMailboxManager.registerPostOfficeMailbox(player, clickedBlock);
            if (success) {
                plugin.getAdminManager().openPostOfficeMailboxRegistration(player);
            }
            return;
        }

        if (postOfficeMailboxManager.isInRemoveMode(player.getUniqueId())) {
            boolean success = postOfficeMailboxManager.unregisterPostOfficeMailbox(player, clickedBlock);
            if (success) {
                plugin.getAdminManager().openPostOfficeMailboxRegistration(player);
            }
        }
    }
}
