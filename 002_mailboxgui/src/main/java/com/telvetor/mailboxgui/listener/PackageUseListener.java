package com.telvetor.mailboxgui.listener;

import com.telvetor.mailboxgui.MailboxGUIPlugin;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Opens a package item straight into the inventory when it is right-clicked in the main hand.
 */
public class PackageUseListener implements Listener {

    private final MailboxGUIPlugin plugin;

    public PackageUseListener(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs at HIGHEST and is registered after the mailbox listener, so a click that opened a
     * mailbox menu (and denied the item) is left alone. Cancelled events are still seen because a
     * click in the air arrives cancelled; only a denied item use stops the package from opening.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onPackageUse(PlayerInteractEvent event) {
        // The off-hand fires a second event for the same click; handling it too would open a
        // second package.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        // Left clicks and physical triggers such as pressure plates never open a package.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        // The item use is checked rather than isCancelled, because an air click arrives cancelled
        // but is still allowed to use the item.
        if (event.useItemInHand() == Event.Result.DENY) {
            return;
        }

        Player player = event.getPlayer();
        // The live hand stack is passed, because openPackage removes one package from it after the
        // contents were delivered.
        ItemStack handItem = player.getInventory().getItemInMainHand();
        // Any other held item, including an empty hand, leaves the event as it is.
        if (!plugin.getPackageManager().isPackageItem(handItem)) {
            return;
        }

        // Packages are shulker boxes: cancelling keeps the package from being placed as a block
        // or used on the clicked block, also when it cannot be opened.
        event.setCancelled(true);
        // The event is already cancelled at this point, so the package is not placed even if
        // opening it fails.
        plugin.getPackageManager().openPackage(player, handItem);
    }
}
