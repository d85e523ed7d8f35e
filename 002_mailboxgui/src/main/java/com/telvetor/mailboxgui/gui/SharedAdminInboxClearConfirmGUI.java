/*
 * Builds and shows a 27-slot confirmation menu for clearing the shared admin inbox, with a
 * continue button at slot 11 and a cancel button at slot 15 over a full filler background. Every
 * label comes from the viewing player's message set. Each button passes through the appearance
 * manager under its own role, so its look can be restyled without code changes. The slot constants
 * are public so code handling clicks can match against them.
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

public final class SharedAdminInboxClearConfirmGUI {

    public static final int CONTINUE_SLOT = 11;
    public static final int CANCEL_SLOT = 15;

    private final MailboxGUIPlugin plugin;

    public SharedAdminInboxClearConfirmGUI(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    public String getTitle(Player player) {
        return plugin.getMessageManager().getRawMessage(player, "gui-shared-admin-inbox-clear-confirm-title");
    }

    public void open(Player player) {
        // The inventory is created with no holder, so unlike the inbox and filter menus it carries
        // no session id or page number.
        Inventory inventory = Bukkit.createInventory(null, 27, getTitle(player));

        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ", null);
        // Every slot from 0 to 26 first gets the filler, and the two buttons then overwrite slots
        // 11 and 15.
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, plugin.getGuiAppearanceManager().apply(player, "defaults.filler", filler));
        }

        inventory.setItem(CONTINUE_SLOT, plugin.getGuiAppearanceManager().applyRole(player, "confirm", createItem(
                Material.TNT,
                plugin.getMessageManager().getRawMessage(player, "gui-shared-admin-inbox-clear-confirm-name"),
                List.of(
                        plugin.getMessageManager().getRawMessage(player, "gui-shared-admin-inbox-clear-confirm-lore-1"),
                        plugin.getMessageManager().getRawMessage(player, "gui-shared-admin-inbox-clear-confirm-lore-2"),
                        plugin.getMessageManager().getRawMessage(player, "gui-shared-admin-inbox-clear-confirm-lore-3")
                )
        )));

        inventory.setItem(CANCEL_SLOT, plugin.getGuiAppearanceManager().applyRole(player, "cancel", createItem(
                Material.RED_WOOL,
                plugin.getMessageManager().getRawMessage(player, "gui-shared-admin-inbox-clear-cancel-name"),
                List.of(plugin.getMessageManager().getRawMessage(player, "gui-shared-admin-inbox-clear-cancel-lore-1"))
        )));

        player.openInventory(inventory);
    }

    /**
     * Display name and lore are set only when the material yields item meta. A null lore leaves
     * the lore untouched, and attribute lines are hidden so the tooltip shows only the given text.
     */
    private ItemStack createItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore != null) {
                meta.setLore(lore);
            }
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            item.setItemMeta(meta);
        }
        return item;
    }
}
