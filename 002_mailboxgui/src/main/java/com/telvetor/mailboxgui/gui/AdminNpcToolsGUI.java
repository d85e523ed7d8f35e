/*
 * Builds the 27-slot admin menu for public mailbox NPCs. It offers a register button at slot 11
 * and a remove button at slot 15, each with two lore lines, plus a back button at 22, with filler
 * in every other slot. The title comes from getTitle in the player's locale and the inventory has
 * no holder.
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

public class AdminNpcToolsGUI {

    public static final String TITLE = "Admin NPC Tools";

    private MailboxGUIPlugin plugin() { return JavaPlugin.getPlugin(MailboxGUIPlugin.class); }

    /**
     * Localized per player, so the text differs between players with different locales.
     */
    public String getTitle(Player player) {
        return plugin().getMessageManager().getRawMessage(player, "gui-admin-npc-title");
    }

    public void open(Player player) {
        Inventory inventory = Bukkit.createInventory(null, 27, getTitle(player));
        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ", null);
        // Filler first across all slots. The three buttons then overwrite slots 11, 15 and 22.
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, plugin().getGuiAppearanceManager().apply(player, "defaults.filler", filler));
        }

        // Role names are passed through the appearance manager so the icon and style can be
        // restyled per player.
        inventory.setItem(11, plugin().getGuiAppearanceManager().applyRole(player, "public-npc-register", createItem(Material.EMERALD, plugin().getMessageManager().getRawMessage(player, "gui-admin-npc-set-name"), List.of(
            plugin().getMessageManager().getRawMessage(player, "gui-admin-npc-set-lore-1"),
            plugin().getMessageManager().getRawMessage(player, "gui-admin-npc-set-lore-2")))));
        inventory.setItem(15, plugin().getGuiAppearanceManager().applyRole(player, "public-npc-remove", createItem(Material.REDSTONE, plugin().getMessageManager().getRawMessage(player, "gui-admin-npc-remove-name"), List.of(
            plugin().getMessageManager().getRawMessage(player, "gui-admin-npc-remove-lore-1"),
            plugin().getMessageManager().getRawMessage(player, "gui-admin-npc-remove-lore-2")))));
        inventory.setItem(22, plugin().getGuiAppearanceManager().applyRole(player, "back", createItem(Material.BARRIER, plugin().getMessageManager().getRawMessage(player, "gui-common-back-name"), List.of(
            plugin().getMessageManager().getRawMessage(player, "gui-common-back-lore-1")))));

        player.openInventory(inventory);
    }

    /**
     * Same helper as the other admin menus: it sets the name and optional lore, hides attributes,
     * and skips all of this when the material has no meta.
     */
    private ItemStack createItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore != null) meta.setLore(lore);
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            item.setItemMeta(meta);
        }
        return item;
    }
}
