/*
 * Shows a three-row confirmation menu with a continue button in CONTINUE_SLOT and a cancel button
 * in CANCEL_SLOT, laid over filler panes. getTitle gives the per-player title that open uses, and
 * together with the public slot constants it lets click-handling code recognise this menu and the
 * choice made.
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

public final class ReturnedCodCleanupConfirmGUI {
    public static final int CONTINUE_SLOT = 11;
    public static final int CANCEL_SLOT = 15;

    private final MailboxGUIPlugin plugin;

    public ReturnedCodCleanupConfirmGUI(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    public String getTitle(Player player) {
        return this.plugin.getMessageManager().getRawMessage(player, "gui-admin-inbox-cleanup-confirm-title");
    }

    public void open(Player player) {
        // 27 slots gives three rows, which puts slots 11 and 15 to the left and right of the
        // middle row.
        Inventory inventory = Bukkit.createInventory(null, 27, this.getTitle(player));
        ItemStack filler = this.createItem(Material.GRAY_STAINED_GLASS_PANE, " ", null);
        // The loop bound comes from inventory.getSize(), so it follows the size passed to
        // createInventory. The buttons are placed after the loop so they are not covered.
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, this.plugin.getGuiAppearanceManager().apply(player, "defaults.filler", filler));
        }

        // The continue button carries three warning lines from the admin cleanup message keys,
        // under the "confirm" role.
        inventory.setItem(CONTINUE_SLOT, this.plugin.getGuiAppearanceManager().applyRole(player, "confirm", this.createItem(
                Material.LIME_WOOL,
                this.plugin.getMessageManager().getRawMessage(player, "gui-admin-inbox-cleanup-continue-name"),
                List.of(
                        this.plugin.getMessageManager().getRawMessage(player, "gui-admin-inbox-cleanup-warning-1"),
                        this.plugin.getMessageManager().getRawMessage(player, "gui-admin-inbox-cleanup-warning-2"),
                        this.plugin.getMessageManager().getRawMessage(player, "gui-admin-inbox-cleanup-warning-3")
                )
        )));
        // The cancel button reuses the common back lore rather than a cleanup-specific line.
        inventory.setItem(CANCEL_SLOT, this.plugin.getGuiAppearanceManager().applyRole(player, "cancel", this.createItem(
                Material.RED_WOOL,
                this.plugin.getMessageManager().getRawMessage(player, "gui-admin-inbox-cleanup-cancel-name"),
                List.of(this.plugin.getMessageManager().getRawMessage(player, "gui-common-back-lore-1"))
        )));
        player.openInventory(inventory);
    }

    /**
     * A null lore is skipped. If the meta is null, the item is returned without a name or flags.
     */
    private ItemStack createItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore != null) meta.setLore(lore);
            meta.addItemFlags(new ItemFlag[]{ItemFlag.HIDE_ATTRIBUTES});
            item.setItemMeta(meta);
        }
        return item;
    }
}
