/*
 * Builds and opens a 27-slot confirmation menu for clearing an inbox. It shows gray filler in
 * every slot, a confirm button in slot 11 and a decline button in slot 15, all worded per player.
 * The plugin instance is fetched through JavaPlugin.getPlugin on each use rather than stored, so
 * the class has no constructor arguments.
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

public class AdminInboxClearConfirmGUI {
    public static final String TITLE = "Confirm Inbox Clear";

    /**
     * Looked up on every call, so each method sees the currently registered plugin instance and
     * its managers.
     */
    private MailboxGUIPlugin plugin() {
        return JavaPlugin.getPlugin(MailboxGUIPlugin.class);
    }

    public String getTitle(Player player) {
        return plugin().getMessageManager().getRawMessage(player, "gui-admin-inbox-clear-title");
    }

    public void open(Player player) {
        // The title comes from the player's localized message, so the inventory title varies with
        // the viewer's language.
        Inventory inventory = Bukkit.createInventory(null, 27, getTitle(player));
        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ", null);
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, plugin().getGuiAppearanceManager().apply(player, "defaults.filler", filler));
        }

        // The confirm button carries four lore lines and the "confirm" role. The decline button
        // below carries one line and the "cancel" role, so each can be restyled separately.
        inventory.setItem(11, plugin().getGuiAppearanceManager().applyRole(player, "confirm", createItem(Material.LIME_WOOL, plugin().getMessageManager().getRawMessage(player, "gui-admin-inbox-clear-confirm-name"),
                List.of(
                        plugin().getMessageManager().getRawMessage(player, "gui-admin-inbox-clear-confirm-lore-1"),
                        plugin().getMessageManager().getRawMessage(player, "gui-admin-inbox-clear-confirm-lore-2"),
                        plugin().getMessageManager().getRawMessage(player, "gui-admin-inbox-clear-confirm-lore-3"),
                        plugin().getMessageManager().getRawMessage(player, "gui-admin-inbox-clear-confirm-lore-4")))));
        inventory.setItem(15, plugin().getGuiAppearanceManager().applyRole(player, "cancel", createItem(Material.RED_WOOL, plugin().getMessageManager().getRawMessage(player, "gui-admin-inbox-clear-decline-name"),
                List.of(plugin().getMessageManager().getRawMessage(player, "gui-admin-inbox-clear-decline-lore-1")))));
        player.openInventory(inventory);
    }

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
