/*
 * Handles the block-click side of four per-player mailbox modes held by MailboxManager: register,
 * admin register, unregister and admin unregister. onPlayerInteract tests them in the order admin
 * unregister, admin register, unregister, register and passes the event to one handler, so a
 * player in several modes is served by the first match only. In every handler a left click ends
 * that mode. A right click on a block is cancelled and, after validation, passed to the matching
 * MailboxManager register or unregister call. Running at NORMAL priority, it acts before
 * MailboxInteractListener, which steps aside for players in these modes.
 */
package com.telvetor.mailboxgui.listener;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.manager.MailboxManager;
import com.telvetor.mailboxgui.util.SignUtils;

import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Listener for mailbox registration
 */
public class RegistrationListener implements Listener {

    private final MailboxGUIPlugin plugin;
    private final MailboxManager mailboxManager;

    public RegistrationListener(MailboxGUIPlugin plugin, MailboxManager mailboxManager) {
        this.plugin = plugin;
        this.mailboxManager = mailboxManager;
    }

    /**
     * ignoreCancelled true skips clicks another handler already cancelled, so such a click never
     * registers or unregisters a mailbox.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();

        // Only handle main hand
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        // Only handle if in unregister mode.
        if (mailboxManager.isInAdminUnregisterMode(player.getUniqueId())) {
            handleAdminUnregisterMode(event, player);
            return;
        }

        if (mailboxManager.isInAdminRegisterMode(player.getUniqueId())) {
            handleAdminRegisterMode(event, player);
            return;
        }

        if (mailboxManager.isInUnregisterMode(player.getUniqueId())) {
            handleUnregisterMode(event, player);
            return;
        }

        // Only handle if in registration mode
        if (!mailboxManager.isInRegistrationMode(player.getUniqueId())) {
            // Players in no mode return here with the event untouched, leaving it to
            // MailboxInteractListener.
            return;
        }

        handleRegistrationMode(event, player);
    }

    /**
     * Valid right-click targets are a sign tied to a mailbox body or a mailbox body with an
     * associated sign; parts of an already registered mailbox are ignored silently, and any other
     * block gets a message from resolvePlayerMailboxChest.
     */
    private void handleRegistrationMode(PlayerInteractEvent event, Player player) {
        // Left click cancels registration
        if (event.getAction() == Action.LEFT_CLICK_AIR || event.getAction() == Action.LEFT_CLICK_BLOCK) {
            event.setCancelled(true);
            mailboxManager.stopRegistrationMode(player.getUniqueId());
            player.sendMessage(plugin.getMessageManager().getMessage(player, "registration-cancelled"));
            return;
        }

        // Must be right-click on block
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            // Right clicks in the air fall through uncancelled and leave the mode active.
            return;
        }

        Block clickedBlock = event.getClickedBlock();
        if (clickedBlock == null) {
            return;
        }

        // Cancel the event
        event.setCancelled(true);

        // Ignore blocks that already belong to a registered mailbox.
        if (SignUtils.isAnySign(clickedBlock) && mailboxManager.isMailboxSign(clickedBlock.getLocation())) {
            // A click on an already registered sign or chest returns without a message while the
            // event stays cancelled.
            return;
        }
        if (SignUtils.isMailboxBodyMaterial(clickedBlock.getType()) && mailboxManager.isMailboxChest(clickedBlock.getLocation())) {
            return;
        }

        // Yields the body block whether the sign or the body was clicked, so registerMailbox
        // always receives the chest.
        Block chestBlock = resolvePlayerMailboxChest(player, clickedBlock);
        if (chestBlock == null) {
            return;
        }

        // Try to register.
        mailboxManager.registerMailbox(player, chestBlock);
    }

    /**
     * Uses the same validation as player registration; the target owner comes from admin register
     * mode state, and a missing target is reported only after the block checks pass.
     */
    private void handleAdminRegisterMode(PlayerInteractEvent event, Player player) {
        // Left click cancels registration
        if (event.getAction() == Action.LEFT_CLICK_AIR || event.getAction() == Action.LEFT_CLICK_BLOCK) {
            event.setCancelled(true);
            mailboxManager.stopAdminRegisterMode(player.getUniqueId());
            player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-register-cancelled"));
            return;
        }

        // Must be right-click on block
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        Block clickedBlock = event.getClickedBlock();
        if (clickedBlock == null) {
            return;
        }

        // Cancel the event
        event.setCancelled(true);

        // Ignore blocks that already belong to a registered mailbox.
        if (SignUtils.isAnySign(clickedBlock) && mailboxManager.isMailboxSign(clickedBlock.getLocation())) {
            return;
        }
        if (SignUtils.isMailboxBodyMaterial(clickedBlock.getType()) && mailboxManager.isMailboxChest(clickedBlock.getLocation())) {
            return;
        }

        Block chestBlock = resolvePlayerMailboxChest(player, clickedBlock);
        if (chestBlock == null) {
            return;
        }

        // Get target player UUID
        UUID targetUuid = mailboxManager.getAdminRegisterTarget(player.getUniqueId());
        if (targetUuid == null) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "admin-player-not-found"));
            return;
        }

        // Admin register for target player
        mailboxManager.adminRegisterMailbox(player, targetUuid, chestBlock);
    }

    /**
     * Resolves in both directions: a sign must lead to a body through
     * findMailboxBodyFromAssociatedSign, and a body-material block must have a sign found by
     * findAssociatedMailboxSign, which serves only as a presence check because the clicked block
     * is returned. Either lookup failing sends attached-sign-required, other materials send
     * invalid-mailbox-block, and each failure returns null.
     */
    private Block resolvePlayerMailboxChest(Player player, Block clickedBlock) {
        if (clickedBlock == null) {
            return null;
        }

        if (SignUtils.isAnySign(clickedBlock)) {
            Block chestBlock = SignUtils.findMailboxBodyFromAssociatedSign(clickedBlock);
            if (chestBlock == null) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "attached-sign-required"));
                return null;
            }
            return chestBlock;
        }

        if (SignUtils.isMailboxBodyMaterial(clickedBlock.getType())) {
            Block signBlock = SignUtils.findAssociatedMailboxSign(clickedBlock);
            if (signBlock == null) {
                player.sendMessage(plugin.getMessageManager().getMessage(player, "attached-sign-required"));
                return null;
            }
            return clickedBlock;
        }

        player.sendMessage(plugin.getMessageManager().getMessage(player, "invalid-mailbox-block"));
        return null;
    }

    /**
     * Accepts only a registered chest or sign owned by the clicking player; unregistered blocks
     * are ignored silently and another owner's mailbox gets not-your-mailbox, with the click
     * cancelled in both cases.
     */
    private void handleUnregisterMode(PlayerInteractEvent event, Player player) {
        // Left-click always cancels.
        if (event.getAction() == Action.LEFT_CLICK_AIR || event.getAction() == Action.LEFT_CLICK_BLOCK) {
            event.setCancelled(true);
            mailboxManager.stopUnregisterMode(player.getUniqueId());
            player.sendMessage(plugin.getMessageManager().getMessage(player, "unregister-cancelled"));
            return;
        }

        // Only handle right-click on blocks.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        Block clickedBlock = event.getClickedBlock();
        if (clickedBlock == null) {
            return;
        }

        // Cancel opening the mailbox while in removal mode.
        event.setCancelled(true);

        // The chest lookup is tried first; a sign counts only when SignUtils recognises it and the
        // manager has it registered.
        UUID ownerUuid = null;

        if (mailboxManager.isMailboxChest(clickedBlock.getLocation())) {
            ownerUuid = mailboxManager.getOwnerByChest(clickedBlock.getLocation());
        } else if (SignUtils.isAnySign(clickedBlock) && mailboxManager.isMailboxSign(clickedBlock.getLocation())) {
            ownerUuid = mailboxManager.getOwnerBySign(clickedBlock.getLocation());
        }

        if (ownerUuid == null) {
            // Clicked something else - ignore.
            return;
        }

        if (!ownerUuid.equals(player.getUniqueId())) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "not-your-mailbox"));
            return;
        }

        // Receives the part that was clicked, chest or sign, not a resolved body block.
        mailboxManager.unregisterMailbox(player, clickedBlock);
    }

    /**
     * Unlike the player variant, no ownership or registration check happens here: any
     * right-clicked block is cancelled and passed straight to adminUnregisterMailbox, even one
     * that belongs to no mailbox.
     */
    private void handleAdminUnregisterMode(PlayerInteractEvent event, Player admin) {
        // Left-click cancels unregister mode.
        if (event.getAction() == Action.LEFT_CLICK_AIR || event.getAction() == Action.LEFT_CLICK_BLOCK) {
            event.setCancelled(true);
            mailboxManager.stopAdminUnregisterMode(admin.getUniqueId());
            admin.sendMessage(plugin.getMessageManager().getMessage(admin, "admin-unregister-cancelled"));
            return;
        }

        // Only handle right-click on blocks.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        Block clickedBlock = event.getClickedBlock();
        if (clickedBlock == null) {
            return;
        }

        // Cancel opening the mailbox while in removal mode.
        event.setCancelled(true);

        mailboxManager.adminUnregisterMailbox(admin, clickedBlock);
    }

}
