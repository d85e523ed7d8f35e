/*
 * Opens a three-row, 27-slot confirmation inventory for removing a registered mailbox. It first
 * fills every slot with filler, then places a confirm button at slot 11 and a cancel button at
 * slot 15, with text from the message manager and styling from the appearance manager. It holds no
 * state about which mailbox is involved. getTitle returns the same localized string that open uses
 * as the inventory title.
 */
package com.telvetor.mailboxgui.gui;

import com.telvetor.mailboxgui.MailboxGUIPlugin;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class AdminRegisteredMailboxRemoveConfirmGUI {
    public static final String TITLE = "Confirm Mailbox Removal";

    private MailboxGUIPlugin plugin() {
        return JavaPlugin.getPlugin(MailboxGUIPlugin.class);
    }

    public String getTitle(Player player) {
        return plugin().getMessageManager().getRawMessage(player, "gui-admin-registered-remove-title");
    }

    public void open(Player player) {
        // The title comes from getTitle rather than the TITLE constant, so it follows the viewer's
        // locale.
        Inventory inventory = Bukkit.createInventory(null, 27, getTitle(player));
        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ", null);
        // The filler goes in first so that the two buttons set afterwards replace it; slots 11 and
        // 15 sit in the middle row at columns 3 and 7.
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, plugin().getGuiAppearanceManager().apply(player, "defaults.filler", filler));
        }

        inventory.setItem(11, plugin().getGuiAppearanceManager().applyRole(player, "confirm", createItem(Material.REDSTONE_BLOCK,
                plugin().getMessageManager().getRawMessage(player, "gui-admin-registered-remove-confirm-name"),
                List.of(
                        plugin().getMessageManager().getRawMessage(player, "gui-admin-registered-remove-confirm-lore-1"),
                        plugin().getMessageManager().getRawMessage(player, "gui-admin-registered-remove-confirm-lore-2")
                ))));
        inventory.setItem(15, plugin().getGuiAppearanceManager().applyRole(player, "cancel", createItem(Material.BARRIER,
                plugin().getMessageManager().getRawMessage(player, "gui-admin-registered-remove-cancel-name"),
                List.of(plugin().getMessageManager().getRawMessage(player, "gui-admin-registered-remove-cancel-lore-1")))));

        player.openInventory(inventory);
    }

    private ItemStack createItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            // A null lore, as for the filler, leaves the item without lore.
            if (lore != null) {
                meta.setLore(lore);
            }
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            item.setItemMeta(meta);
        }
        return item;
    }
}
