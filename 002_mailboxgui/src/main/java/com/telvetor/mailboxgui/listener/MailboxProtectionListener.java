/*
 * Keeps registered mailbox chests and signs, including post office mailboxes, from being broken by
 * players or destroyed by block and entity explosions. Both paths share isProtectedMailboxBlock,
 * which asks the mailbox manager and, when it exists, the post office mailbox manager. A player's
 * break is cancelled with a message unless that player is in an unregister or remove mode.
 * Explosions still happen, but protected blocks are taken out of their block lists.
 */
package com.telvetor.mailboxgui.listener;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.manager.MailboxManager;
import com.telvetor.mailboxgui.util.SignUtils;

import java.util.Iterator;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;

/**
 * Protects registered mailbox chests and signs from normal break and explosion removal.
 */
public class MailboxProtectionListener implements Listener {

    private final MailboxGUIPlugin plugin;
    private final MailboxManager mailboxManager;

    public MailboxProtectionListener(MailboxGUIPlugin plugin, MailboxManager mailboxManager) {
        this.plugin = plugin;
        this.mailboxManager = mailboxManager;
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Block brokenBlock = event.getBlock();
        if (!isProtectedMailboxBlock(brokenBlock)) {
            return;
        }

        Player player = event.getPlayer();
        // Players in regular unregister mode, admin unregister mode or post office remove mode are
        // let through and the break goes ahead; the post office manager may be null, so it is
        // checked before use.
        if (mailboxManager.isInUnregisterMode(player.getUniqueId())
                || mailboxManager.isInAdminUnregisterMode(player.getUniqueId())
                || (plugin.getPostOfficeMailboxManager() != null
                && plugin.getPostOfficeMailboxManager().isInRemoveMode(player.getUniqueId()))) {
            return;
        }

        // The break is cancelled before the message is chosen, so the block survives whichever
        // message is sent.
        event.setCancelled(true);

        // Uses the post office message when the block is a post office chest, or a sign registered
        // as a post office sign; every other protected block gets the generic mailbox message.
        if (plugin.getPostOfficeMailboxManager() != null
                && (plugin.getPostOfficeMailboxManager().isPostOfficeMailboxChest(brokenBlock.getLocation())
                || (SignUtils.isAnySign(brokenBlock)
                && plugin.getPostOfficeMailboxManager().isPostOfficeMailboxSign(brokenBlock.getLocation())))) {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "postoffice-mailbox-protected"));
        } else {
            player.sendMessage(plugin.getMessageManager().getMessage(player, "mailbox-protected"));
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        // Removing entries from the explosion's own block list spares those blocks while the rest
        // of the explosion still happens.
        filterProtectedBlocks(event.blockList().iterator());
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        filterProtectedBlocks(event.blockList().iterator());
    }

    /**
     * Removes through the iterator so the list can shrink during the loop without a
     * ConcurrentModificationException.
     */
    private void filterProtectedBlocks(Iterator<Block> iterator) {
        while (iterator.hasNext()) {
            Block block = iterator.next();
            if (isProtectedMailboxBlock(block)) {
                iterator.remove();
            }
        }
    }

    /**
     * Tests four cases in order: regular chest, regular sign, post office chest, post office sign.
     * A null block is never protected. The sign cases also require the block to currently be a
     * sign, while the chest cases go by location alone.
     */
    private boolean isProtectedMailboxBlock(Block block) {
        if (block == null) {
            return false;
        }

        if (mailboxManager.isMailboxChest(block.getLocation())) {
            return true;
        }

        if (SignUtils.isAnySign(block) && mailboxManager.isMailboxSign(block.getLocation())) {
            return true;
        }

        if (plugin.getPostOfficeMailboxManager() != null
                && plugin.getPostOfficeMailboxManager().isPostOfficeMailboxChest(block.getLocation())) {
            return true;
        }

        return plugin.getPostOfficeMailboxManager() != null
                && SignUtils.isAnySign(block)
                && plugin.getPostOfficeMailboxManager().isPostOfficeMailboxSign(block.getLocation());
    }
}
