/*
 * Builds the 27-slot recipient picker for an admin letter, package or money mail. Each instance is
 * fixed to one MailType at construction, and that type selects the menu title and the single icon
 * shared by all four audience buttons. The buttons sit at 10 (all), 12 (online), 14 (offline) and
 * 16 (selected players), with back at 22 and filler everywhere else. The inventory has a null
 * holder, so callers recognise it by title and ask getMailType which flow it belongs to.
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

public class AdminMailAudienceGUI {

    /**
     * The three kinds of admin mail this menu can pick recipients for.
     */
    public enum MailType {
        LETTER,
        PACKAGE,
        MONEY
    }

    /**
     * Fixed for the life of the instance, so a different mail kind needs a new instance.
     */
    private final MailType mailType;

    public AdminMailAudienceGUI(MailType mailType) {
        this.mailType = mailType;
    }

    private MailboxGUIPlugin plugin() { return JavaPlugin.getPlugin(MailboxGUIPlugin.class); }

    public String getTitle(Player player) {
        // A switch expression over an enum must be exhaustive, so adding a MailType constant
        // without a case here or in the icon switch fails to compile.
        return switch (mailType) {
            case LETTER -> plugin().getMessageManager().getRawMessage(player, "gui-admin-letter-menu-title");
            case PACKAGE -> plugin().getMessageManager().getRawMessage(player, "gui-admin-package-menu-title");
            case MONEY -> plugin().getMessageManager().getRawMessage(player, "gui-admin-money-menu-title");
        };
    }

    public MailType getMailType() {
        return mailType;
    }

    public void open(Player player) {
        Inventory inventory = Bukkit.createInventory(null, 27, getTitle(player));
        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ", null);
        // Fills all 27 slots first. The buttons placed below overwrite their own slots.
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, plugin().getGuiAppearanceManager().apply(player, "defaults.filler", filler));
        }

        // One icon per mail kind, reused on every audience button so the menu signals which kind
        // is being sent.
        Material icon = switch (mailType) {
            case LETTER -> Material.PAPER;
            case PACKAGE -> Material.SHULKER_BOX;
            case MONEY -> Material.GOLD_NUGGET;
        };

        inventory.setItem(10, plugin().getGuiAppearanceManager().applyRole(player, "audience-all", createItem(icon, plugin().getMessageManager().getRawMessage(player, "gui-admin-audience-all-name"), List.of(
            plugin().getMessageManager().getRawMessage(player, "gui-admin-audience-all-lore-1")))));
        inventory.setItem(12, plugin().getGuiAppearanceManager().applyRole(player, "audience-online", createItem(icon, plugin().getMessageManager().getRawMessage(player, "gui-admin-audience-online-name"), List.of(
            plugin().getMessageManager().getRawMessage(player, "gui-admin-audience-online-lore-1")))));
        inventory.setItem(14, plugin().getGuiAppearanceManager().applyRole(player, "audience-offline", createItem(icon, plugin().getMessageManager().getRawMessage(player, "gui-admin-audience-offline-name"), List.of(
            plugin().getMessageManager().getRawMessage(player, "gui-admin-audience-offline-lore-1")))));
        inventory.setItem(16, plugin().getGuiAppearanceManager().applyRole(player, "audience-select", createItem(icon, plugin().getMessageManager().getRawMessage(player, "gui-admin-audience-selected-name"), List.of(
            plugin().getMessageManager().getRawMessage(player, "gui-admin-audience-selected-lore-1")))));
        // Back sits in the bottom row's middle slot, matching the other 27-slot admin menus.
        inventory.setItem(22, plugin().getGuiAppearanceManager().applyRole(player, "back", createItem(Material.BARRIER, plugin().getMessageManager().getRawMessage(player, "gui-common-back-name"), List.of(
            plugin().getMessageManager().getRawMessage(player, "gui-common-back-lore-1")))));

        player.openInventory(inventory);
    }

    /**
     * Sets the name and optional lore and hides attribute lines. A material without meta comes
     * back bare.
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
