/*
 * Builds and opens a three-row menu for managing public mailboxes. It shows register, remove and
 * list buttons across the middle row and a back button in the bottom centre, over a filler
 * background. The plugin is injected through the constructor. Every label and lore line is read
 * per player from the message manager, and each button is restyled by the appearance manager under
 * its own role name before placement. This class only lays out the menu and opens it for the
 * player.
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
 * Public mailbox management menu for Post Office.
 */
public class AdminPostOfficeMailboxGUI {
    private final MailboxGUIPlugin plugin;

    public AdminPostOfficeMailboxGUI(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    public String getTitle(Player player) {
        return plugin.getMessageManager().getRawMessage(player, "gui-admin-postoffice-mailbox-title");
    }

    public void open(Player player) {
        // 27 slots give three rows: slots 11, 13 and 15 are spaced evenly in the middle row, and
        // slot 22 is the bottom centre, matching the back button's position in the post office
        // menu.
        Inventory inventory = Bukkit.createInventory(null, 27, getTitle(player));

        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ", null);
        // Filler goes into every slot first, so the four button placements below replace only
        // their own slots.
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, plugin.getGuiAppearanceManager().apply(player, "defaults.filler", filler));
        }

        inventory.setItem(11, plugin.getGuiAppearanceManager().applyRole(player, "public-mailbox-register", createItem(
                Material.EMERALD,
                plugin.getMessageManager().getRawMessage(player, "gui-admin-postoffice-mailbox-set-name"),
                List.of(
                        plugin.getMessageManager().getRawMessage(player, "gui-admin-postoffice-mailbox-set-lore-1"),
                        plugin.getMessageManager().getRawMessage(player, "gui-admin-postoffice-mailbox-set-lore-2")))));

        inventory.setItem(13, plugin.getGuiAppearanceManager().applyRole(player, "public-mailbox-remove", createItem(
                Material.REDSTONE,
                plugin.getMessageManager().getRawMessage(player, "gui-admin-postoffice-mailbox-remove-name"),
                List.of(
                        plugin.getMessageManager().getRawMessage(player, "gui-admin-postoffice-mailbox-remove-lore-1"),
                        plugin.getMessageManager().getRawMessage(player, "gui-admin-postoffice-mailbox-remove-lore-2")))));

        inventory.setItem(15, plugin.getGuiAppearanceManager().applyRole(player, "public-mailbox-list", createItem(
                Material.BOOK,
                plugin.getMessageManager().getRawMessage(player, "gui-admin-postoffice-mailbox-list-name"),
                List.of(
                        plugin.getMessageManager().getRawMessage(player, "gui-admin-postoffice-mailbox-list-lore-1"),
                        plugin.getMessageManager().getRawMessage(player, "gui-admin-postoffice-mailbox-list-lore-2")))));

        inventory.setItem(22, plugin.getGuiAppearanceManager().applyRole(player, "back", createItem(
                Material.BARRIER,
                plugin.getMessageManager().getRawMessage(player, "gui-common-back-name"),
                List.of(plugin.getMessageManager().getRawMessage(player, "gui-common-back-lore-1")))));

        player.openInventory(inventory);
    }

    /**
     * Sets the display name, sets the lore when it is not null and hides attributes; if the type
     * has no meta, the bare item is returned.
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
