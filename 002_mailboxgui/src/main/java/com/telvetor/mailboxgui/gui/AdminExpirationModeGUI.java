/*
 * Builds a 27-slot admin menu with a choice between mail without expiration and mail with
 * expiration, plus a back button, and opens it for one player. Every slot first gets a styled gray
 * glass filler, and the three buttons then overwrite their own slots. All names and lore are
 * looked up per player through the message manager. The public slot constants and getTitle expose
 * the layout and the title the inventory is created with.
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

public final class AdminExpirationModeGUI {
    /**
     * Slots 11 and 15 sit in the middle row of the three-row grid, columns 2 and 6; slot 22 is the
     * centre of the bottom row.
     */
    public static final int WITHOUT_EXPIRATION_SLOT = 11;
    public static final int WITH_EXPIRATION_SLOT = 15;
    public static final int BACK_SLOT = 22;

    private final MailboxGUIPlugin plugin;

    public AdminExpirationModeGUI(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    public String getTitle(Player player) {
        return plugin.getMessageManager().getRawMessage(player, "gui-admin-expiration-title");
    }

    public void open(Player player) {
        Inventory inventory = Bukkit.createInventory(null, 27, getTitle(player));
        // The filler is built once and passed to the appearance manager for each slot under the
        // "defaults.filler" key, so configuration can restyle the background.
        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ", null);
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, plugin.getGuiAppearanceManager().apply(player, "defaults.filler", filler));
        }

        // Each button goes through applyRole with its own role name so appearance settings can
        // change it independently of the filler.
        inventory.setItem(WITHOUT_EXPIRATION_SLOT, plugin.getGuiAppearanceManager().applyRole(player, "expiration-without", createItem(Material.CLOCK, plugin.getMessageManager().getRawMessage(player, "gui-admin-expiration-without-name"),
                List.of(plugin.getMessageManager().getRawMessage(player, "gui-admin-expiration-without-lore-1")))));
        inventory.setItem(WITH_EXPIRATION_SLOT, plugin.getGuiAppearanceManager().applyRole(player, "expiration-with", createItem(Material.REDSTONE, plugin.getMessageManager().getRawMessage(player, "gui-admin-expiration-with-name"),
                List.of(plugin.getMessageManager().getRawMessage(player, "gui-admin-expiration-with-lore-1")))));
        inventory.setItem(BACK_SLOT, plugin.getGuiAppearanceManager().applyRole(player, "back", createItem(Material.BARRIER, plugin.getMessageManager().getRawMessage(player, "gui-common-back-name"),
                List.of(plugin.getMessageManager().getRawMessage(player, "gui-common-back-lore-1")))));
        player.openInventory(inventory);
    }

    /**
     * If the material yields no metadata, the bare item is returned unnamed. A null lore leaves
     * lore unset, and HIDE_ATTRIBUTES keeps attribute lines out of the tooltip.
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
