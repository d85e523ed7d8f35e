/*
 * Builds and opens a three-row post office menu, with a public mailbox tools button and a public
 * NPC tools button over a filler background, plus a back button. The plugin comes in through the
 * constructor. All text is read per player from the message manager, and each item passes through
 * the appearance manager under a role name before it is placed. The NPC button's second lore line
 * changes when the NPC manager is absent or reports Citizens unavailable.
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

/**
 * Post Office menu for public mailbox and NPC tools.
 */
public class AdminPostOfficeGUI {
    private final MailboxGUIPlugin plugin;

    public AdminPostOfficeGUI(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    public String getTitle(Player player) {
        return plugin.getMessageManager().getRawMessage(player, "gui-admin-postoffice-title");
    }

    public void open(Player player) {
        // 27 slots make three rows: slots 11 and 15 sit symmetrically in the middle row, and slot
        // 22 is the centre of the bottom row.
        Inventory inventory = Bukkit.createInventory(null, 27, getTitle(player));

        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ", null);
        // Fills every slot first, so only the three button slots below are overwritten.
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, plugin.getGuiAppearanceManager().apply(player, "defaults.filler", filler));
        }

        inventory.setItem(11, plugin.getGuiAppearanceManager().applyRole(player, "public-mailbox-tools", createItem(
                Material.CHEST,
                plugin.getMessageManager().getRawMessage(player, "gui-admin-postoffice-mailboxes-name"),
                List.of(
                        plugin.getMessageManager().getRawMessage(player, "gui-admin-postoffice-mailboxes-lore-1"),
                        plugin.getMessageManager().getRawMessage(player, "gui-admin-postoffice-mailboxes-lore-2")))));

        inventory.setItem(15, plugin.getGuiAppearanceManager().applyRole(player, "public-npc-tools", createItem(
                Material.PLAYER_HEAD,
                plugin.getMessageManager().getRawMessage(player, "gui-admin-postoffice-npc-name"),
                createNpcToolsLore(player))));

        inventory.setItem(22, plugin.getGuiAppearanceManager().applyRole(player, "back", createItem(
                Material.BARRIER,
                plugin.getMessageManager().getRawMessage(player, "gui-common-back-name"),
                List.of(plugin.getMessageManager().getRawMessage(player, "gui-common-back-lore-1")))));

        player.openInventory(inventory);
    }

    private List<String> createNpcToolsLore(Player player) {
        // A null NPC manager is handled the same way as a missing Citizens plugin, so the menu
        // still opens and shows the missing-Citizens line in place of the second usage line.
        if (plugin.getPostOfficeNpcManager() == null || !plugin.getPostOfficeNpcManager().isCitizensAvailable()) {
            return List.of(
                    plugin.getMessageManager().getRawMessage(player, "gui-admin-postoffice-npc-lore-1"),
                    plugin.getMessageManager().getRawMessage(player, "gui-admin-postoffice-npc-citizens-missing-lore"));
        }
        return List.of(
                plugin.getMessageManager().getRawMessage(player, "gui-admin-postoffice-npc-lore-1"),
                plugin.getMessageManager().getRawMessage(player, "gui-admin-postoffice-npc-lore-2"));
    }

    /**
     * Applies the display name and optional lore and hides attributes; a type without meta is
     * returned unnamed.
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
