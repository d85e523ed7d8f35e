/*
 * Connects Citizens NPC clicks to the post-office feature. While a player is in NPC add or remove
 * mode, right-clicking an NPC adds or removes the post-office trait and refreshes Dynmap markers
 * when that hook exists. It then reopens the admin NPC tools. Any left-click in the world or on an
 * NPC ends the selection instead. Outside those modes, right-clicking an NPC the manager reports
 * as a post-office NPC opens the post-office mailbox for players holding the npc permission.
 */
package com.telvetor.mailboxgui.listener;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.manager.PostOfficeNpcManager;

import net.citizensnpcs.api.event.NPCLeftClickEvent;
import net.citizensnpcs.api.event.NPCRightClickEvent;
import net.citizensnpcs.api.npc.NPC;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

public class PostOfficeNpcListener implements Listener {

    private final MailboxGUIPlugin plugin;
    private final PostOfficeNpcManager postOfficeNpcManager;

    public PostOfficeNpcListener(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
        // The NPC manager is read from the plugin once here, so the plugin must have created it
        // before this listener is built.
        this.postOfficeNpcManager = plugin.getPostOfficeNpcManager();
    }

    /**
     * HIGHEST with ignoreCancelled false lets the left-click cancel gesture work even when an
     * earlier handler already cancelled the interaction.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onNpcSelectionWorldLeftClick(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        if (!isInNpcSelectionMode(player)) {
            return;
        }

        Action action = event.getAction();
        if (action != Action.LEFT_CLICK_AIR && action != Action.LEFT_CLICK_BLOCK) {
            return;
        }

        // Cancelling keeps the left click from also acting on the world while it serves as the
        // cancel gesture.
        event.setCancelled(true);
        cancelNpcSelection(player);
    }

    /**
     * Covers left-clicks aimed at an NPC, with the same cancel behaviour as the world left-click
     * handler.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onNpcLeftClick(NPCLeftClickEvent event) {
        Player player = event.getClicker();

        if (!isInNpcSelectionMode(player)) {
            return;
        }

        event.setCancelled(true);
        cancelNpcSelection(player);
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onNpcRightClick(NPCRightClickEvent event) {
        Player player = event.getClicker();
        NPC npc = event.getNPC();
        // LinkageError is caught with runtime failures, so a Citizens class that is absent or
        // incompatible at runtime ends in a cancelled click, reopened admin tools, a log warning
        // and a failure message rather than an uncaught error.
        try {
            handleNpcRightClick(event, player, npc);
        } catch (LinkageError | RuntimeException e) {
            event.setCancelled(true);
            postOfficeNpcManager.reopenAdminNpcToolsAfterTerminalResult(player);
            plugin.getLogger().warning("Citizens NPC click handling failed: " + e.getMessage());
            player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-npc-action-failed"));
        }
    }

    private boolean isInNpcSelectionMode(Player player) {
        return postOfficeNpcManager.isInAddMode(player) || postOfficeNpcManager.isInRemoveMode(player);
    }

    /**
     * Clears the mode before reopening the tools, so later NPC clicks are no longer treated as
     * selections.
     */
    private void cancelNpcSelection(Player player) {
        postOfficeNpcManager.clearMode(player);
        player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-npc-selector-cancelled"));
        postOfficeNpcManager.reopenAdminNpcToolsAfterTerminalResult(player);
    }

    private void handleNpcRightClick(NPCRightClickEvent event, Player player, NPC npc) {
        // Checked before the mode branches: while the player types mail text, every NPC
        // right-click is cancelled and nothing else happens, add or remove selections included.
        if (plugin.isPlayerInMailTextInput(player)) {
            event.setCancelled(true);
            return;
        }

        // Read before any trait change, so the added or removed message names the NPC as it was
        // when clicked.
        String npcName = postOfficeNpcManager.getNpcName(npc);

        // Add mode rejects an NPC that is already a post office and reports a failed
        // addPostOfficeTrait; every outcome, success included, reopens the admin NPC tools.
        if (postOfficeNpcManager.isInAddMode(player)) {
            event.setCancelled(true);

            if (postOfficeNpcManager.isPostOfficeNpc(npc)) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-npc-already-postoffice"));
                postOfficeNpcManager.reopenAdminNpcToolsAfterTerminalResult(player);
                return;
            }

            if (!postOfficeNpcManager.addPostOfficeTrait(npc)) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-npc-action-failed"));
                postOfficeNpcManager.reopenAdminNpcToolsAfterTerminalResult(player);
                return;
            }

            if (plugin.getDynmapHookManager() != null) {
                plugin.getDynmapHookManager().refreshMarkersAfterRegister();
            }
            player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-npc-added")
                    .replace("%npc%", npcName));
            plugin.getSoundManager().play(player, "selector-open");
            postOfficeNpcManager.reopenAdminNpcToolsAfterTerminalResult(player);
            return;
        }

        // Remove mode mirrors add mode, rejecting NPCs that are not post offices and using the
        // unregister marker refresh.
        if (postOfficeNpcManager.isInRemoveMode(player)) {
            event.setCancelled(true);

            if (!postOfficeNpcManager.isPostOfficeNpc(npc)) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-npc-not-postoffice"));
                postOfficeNpcManager.reopenAdminNpcToolsAfterTerminalResult(player);
                return;
            }

            if (!postOfficeNpcManager.removePostOfficeTrait(npc)) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-npc-action-failed"));
                postOfficeNpcManager.reopenAdminNpcToolsAfterTerminalResult(player);
                return;
            }

            if (plugin.getDynmapHookManager() != null) {
                plugin.getDynmapHookManager().refreshMarkersAfterUnregister();
            }
            player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-npc-removed")
                    .replace("%npc%", npcName));
            plugin.getSoundManager().play(player, "selector-open");
            postOfficeNpcManager.reopenAdminNpcToolsAfterTerminalResult(player);
            return;
        }

        // Clicks on ordinary NPCs outside both modes are left uncancelled; only post-office NPCs
        // are taken over below.
        if (!postOfficeNpcManager.isPostOfficeNpc(npc)) {
            return;
        }

        event.setCancelled(true);

        // NPC access always needs this permission; unlike physical post-office mailboxes, no
        // config switch is consulted.
        if (!player.hasPermission("mailboxgui.player.postoffice.npc")) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "no-permission"));
            return;
        }

        plugin.getMailboxMenuRouter().openPostOfficeMailbox(player);
    }
}
