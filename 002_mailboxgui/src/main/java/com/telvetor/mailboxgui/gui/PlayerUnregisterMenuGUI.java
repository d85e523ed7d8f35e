/*
 * Builds a three-row menu offering two choices, a selection mode and personal mailbox management,
 * plus a close button, all on a filler background. The slot constants are public, and getTitle
 * returns the same per-player title that open uses, so click-handling code can identify both the
 * menu and the button clicked.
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

public class PlayerUnregisterMenuGUI {
    /**
     * 27 slots is three rows. Slots 11 and 15 sit left and right in the middle row, and 22 is the
     * centre of the bottom row.
     */
    private static final int INVENTORY_SIZE = 27;

    public static final int SELECTION_MODE_SLOT = 11;
    public static final int MANAGE_MAILBOXES_SLOT = 15;
    public static final int CLOSE_SLOT = 22;

    private final MailboxGUIPlugin plugin;

    public PlayerUnregisterMenuGUI(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    public String getTitle(Player player) {
        return this.plugin.getMessageManager().getRawMessage(player, "gui-player-unregister-title");
    }

    public void open(Player player) {
        Inventory inventory = Bukkit.createInventory(null, INVENTORY_SIZE, this.getTitle(player));
        ItemStack filler = this.createItem(Material.GRAY_STAINED_GLASS_PANE, " ", null);
        // Every slot is filled first, and the three buttons then overwrite their slots. Each
        // filler pane is passed through the appearance manager separately.
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            inventory.setItem(i, this.plugin.getGuiAppearanceManager().apply(player, "defaults.filler", filler));
        }

        inventory.setItem(SELECTION_MODE_SLOT, this.plugin.getGuiAppearanceManager().applyRole(player, "selection-mode",
                this.createItem(
                        Material.COMPASS,
                        this.plugin.getMessageManager().getRawMessage(player, "gui-player-unregister-selection-name"),
                        List.of(
                                this.plugin.getMessageManager().getRawMessage(player, "gui-player-unregister-selection-lore-1"),
                                this.plugin.getMessageManager().getRawMessage(player, "gui-player-unregister-selection-lore-2")
                        )
                )
        ));

        inventory.setItem(MANAGE_MAILBOXES_SLOT, this.plugin.getGuiAppearanceManager().applyRole(player, "manage-personal-mailboxes",
                this.createItem(
                        Material.CHEST,
                        this.plugin.getMessageManager().getRawMessage(player, "gui-player-unregister-manage-name"),
                        List.of(
                                this.plugin.getMessageManager().getRawMessage(player, "gui-player-unregister-manage-lore-1"),
                                this.plugin.getMessageManager().getRawMessage(player, "gui-player-unregister-manage-lore-2")
                        )
                )
        ));

        // The close button takes its name from "gui-inbox-back-name" but its lore from
        // "gui-common-close-lore-1", under the "exit" role.
        inventory.setItem(CLOSE_SLOT, this.plugin.getGuiAppearanceManager().applyRole(player, "exit",
                this.createItem(
                        Material.BARRIER,
                        this.plugin.getMessageManager().getRawMessage(player, "gui-inbox-back-name"),
                        List.of(this.plugin.getMessageManager().getRawMessage(player, "gui-common-close-lore-1"))
                )
        ));

        player.openInventory(inventory);
    }

    /**
     * A null lore leaves the lore unset. If the meta is null, a bare item with no name is
     * returned.
     */
    private ItemStack createItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore != null) {
                meta.setLore(lore);
            }
            meta.addItemFlags(new ItemFlag[]{ItemFlag.HIDE_ATTRIBUTES});
            item.setItemMeta(meta);
        }
        return item;
    }
}
