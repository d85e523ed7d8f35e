/*
 * Turns main-hand right-clicks on registered mailbox chests, mailbox signs and post-office mailbox
 * blocks into plugin menus, and cancels the vanilla chest or sign interaction. onMailboxInteract
 * runs a fixed series of gates. For a player typing mail text, clicks on mailbox blocks are
 * cancelled and everything else passes. A true result from consumeSuppressNextMailboxOpen cancels
 * the click. Any register, unregister or post-office set/remove mode hands the click to the
 * handlers for those modes. Post-office blocks are checked before personal mailboxes, then
 * ownership decides between a refusal message and the menu, which is pointed at the chest behind
 * the clicked block when one can be resolved.
 */
package com.telvetor.mailboxgui.listener;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.manager.MailboxManager;
import com.telvetor.mailboxgui.util.SignUtils;

import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Main listener for mailbox interactions
 */
public class MailboxInteractListener implements Listener {

    private final MailboxGUIPlugin plugin;
    private final MailboxManager mailboxManager;

    public MailboxInteractListener(MailboxGUIPlugin plugin, MailboxManager mailboxManager) {
        this.plugin = plugin;
        this.mailboxManager = mailboxManager;
    }

    /**
     * HIGHEST priority with ignoreCancelled false means this handler runs after lower-priority
     * handlers and still receives events they cancelled, so it can cancel mailbox clicks
     * regardless of earlier decisions.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onMailboxInteract(PlayerInteractEvent event) {
        // Only handle main hand
        if (event.getHand() != EquipmentSlot.HAND) {
            // PlayerInteractEvent fires once per hand, so ignoring the off hand keeps one click
            // from opening a menu twice.
            return;
        }

        // Only handle right-clicks on blocks
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        Block clickedBlock = event.getClickedBlock();
        if (clickedBlock == null) {
            return;
        }

        Player player = event.getPlayer();

        // Allow text input, but swallow mailbox interactions.
        if (plugin.isPlayerInMailTextInput(player)) {
            // Uses the same chest, registered-sign and post-office tests as the normal path, so
            // only mailbox clicks are cancelled and other clicks go through untouched while the
            // player is typing.
            Block mailboxBlock = event.getClickedBlock();
            if (mailboxBlock != null && (mailboxManager.isMailboxChest(mailboxBlock.getLocation())
                    || (SignUtils.isAnySign(mailboxBlock) && mailboxManager.isMailboxSign(mailboxBlock.getLocation()))
                    || isPostOfficeMailboxBlock(mailboxBlock))) {
                event.setCancelled(true);
            }
            return;
        }

        // Evaluated before the mode gates, so a true result cancels this click even when the
        // player is also in a registration mode.
        if (mailboxManager.consumeSuppressNextMailboxOpen(player.getUniqueId())) {
            event.setCancelled(true);
            return;
        }

        // Let register / unregister listener handle their block interactions.
        if (mailboxManager.isInRegistrationMode(player.getUniqueId())
                || mailboxManager.isInAdminRegisterMode(player.getUniqueId())
                || mailboxManager.isInUnregisterMode(player.getUniqueId())
                || mailboxManager.isInAdminUnregisterMode(player.getUniqueId())
                || (plugin.getPostOfficeMailboxManager() != null && (plugin.getPostOfficeMailboxManager().isInSetMode(player.getUniqueId()) || plugin.getPostOfficeMailboxManager().isInRemoveMode(player.getUniqueId())))) {
            // Returns without cancelling so the mode handlers get the block; continuing would open
            // a menu on the very block being registered or removed.
            return;
        }

        // Post-office blocks take precedence over personal mailboxes, and the event is cancelled
        // before the config and permission checks so a refused player still never sees the vanilla
        // chest or sign screen.
        if (isPostOfficeMailboxBlock(clickedBlock)) {
            event.setCancelled(true);
            if (!canOpenPostOfficeMailbox(player)) {
                return;
            }
            openPostOfficeMailboxMenu(player, clickedBlock);
            return;
        }

        // Stays null for blocks that are neither a registered chest nor a registered sign, and
        // also when an owner lookup returns null; both cases return below with the event left as
        // it was.
        UUID ownerUuid = null;

        // Check if clicked block is a mailbox chest
        if (mailboxManager.isMailboxChest(clickedBlock.getLocation())) {
            ownerUuid = mailboxManager.getOwnerByChest(clickedBlock.getLocation());
        } 
        // Check if clicked block is a mailbox sign
        else if (SignUtils.isAnySign(clickedBlock) && mailboxManager.isMailboxSign(clickedBlock.getLocation())) {
            ownerUuid = mailboxManager.getOwnerBySign(clickedBlock.getLocation());
        } 
        // If it's a wall sign but not registered, don't interfere
        else if (clickedBlock.getBlockData() instanceof WallSign) {
            // Not a registered mailbox sign, let vanilla handle it.
            return;
        }

        // If not a mailbox, return
        if (ownerUuid == null) {
            return;
        }

        // Prevent vanilla chest or sign GUI.
        event.setCancelled(true);

        // If player is not the owner
        if (!ownerUuid.equals(player.getUniqueId())) {
            // The event is already cancelled, so a non-owner gets only this message and not the
            // chest contents.
            player.sendMessage(plugin.getMessageManager().getMessage(player, "not-your-mailbox"));
            return;
        }

        // Open mailbox menu
        openMailboxMenu(player, clickedBlock);
    }

    /**
     * With no post-office manager nothing counts as a post-office block; otherwise a registered
     * post-office chest, or any sign registered as a post-office sign, qualifies.
     */
    private boolean isPostOfficeMailboxBlock(Block block) {
        if (block == null || plugin.getPostOfficeMailboxManager() == null) {
            return false;
        }
        if (plugin.getPostOfficeMailboxManager().isPostOfficeMailboxChest(block.getLocation())) {
            return true;
        }
        return SignUtils.isAnySign(block)
                && plugin.getPostOfficeMailboxManager().isPostOfficeMailboxSign(block.getLocation());
    }

    /**
     * Checks three config switches in order, each defaulting to true when absent: the
     * public-mailbox feature, its mailboxes, and allow-any-player-open; when that last one is
     * false the pobox permission is required. The first failing check sends its own message and
     * returns false.
     */
    private boolean canOpenPostOfficeMailbox(Player player) {
        if (!plugin.getConfig().getBoolean("public-mailbox.enabled", true)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "postoffice-disabled"));
            return false;
        }
        if (!plugin.getConfig().getBoolean("public-mailbox.mailboxes.enabled", true)) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "postoffice-mailboxes-disabled"));
            return false;
        }
        boolean allowAnyPlayerOpen = plugin.getConfig().getBoolean("public-mailbox.mailboxes.allow-any-player-open", true);
        if (!allowAnyPlayerOpen && !player.hasPermission("mailboxgui.player.postoffice.pobox")) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "no-permission"));
            return false;
        }
        return true;
    }

    private void openMailboxMenu(Player player) {
        plugin.getMailboxMenuRouter().openPlayerMailbox(player);
    }

    /**
     * Falls back to the location-free player mailbox menu when no body block can be resolved, such
     * as a registered sign whose body SignUtils cannot find.
     */
    private void openMailboxMenu(Player player, Block clickedBlock) {
        Block bodyBlock = resolvePhysicalMailboxBody(clickedBlock);
        if (bodyBlock == null) {
            plugin.getMailboxMenuRouter().openPlayerMailbox(player);
            return;
        }
        plugin.getMailboxMenuRouter().openPhysicalPlayerMailbox(player, bodyBlock.getLocation());
    }

    private void openPostOfficeMailboxMenu(Player player) {
        plugin.getMailboxMenuRouter().openPostOfficeMailbox(player);
    }

    /**
     * Same fallback pattern as the personal mailbox menu, routed to the post-office variants.
     */
    private void openPostOfficeMailboxMenu(Player player, Block clickedBlock) {
        Block bodyBlock = resolvePhysicalMailboxBody(clickedBlock);
        if (bodyBlock == null) {
            plugin.getMailboxMenuRouter().openPostOfficeMailbox(player);
            return;
        }
        plugin.getMailboxMenuRouter().openPhysicalPostOfficeMailbox(player, bodyBlock.getLocation());
    }

    /**
     * Returns the clicked block itself for a registered personal or post-office chest; for any
     * sign it returns whatever findMailboxBodyFromAssociatedSign gives, possibly null; any other
     * block yields null.
     */
    private Block resolvePhysicalMailboxBody(Block clickedBlock) {
        if (clickedBlock == null) {
            return null;
        }
        if (mailboxManager.isMailboxChest(clickedBlock.getLocation())
                || (plugin.getPostOfficeMailboxManager() != null && plugin.getPostOfficeMailboxManager().isPostOfficeMailboxChest(clickedBlock.getLocation()))) {
            return clickedBlock;
        }
        if (SignUtils.isAnySign(clickedBlock)) {
            return SignUtils.findMailboxBodyFromAssociatedSign(clickedBlock);
        }
        return null;
    }

}
