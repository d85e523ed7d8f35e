/*
 * Builds the 27-slot menu where an admin picks between a classic paper letter and a book letter
 * for the ADMIN_TOOLS send route. All slots get filler, slot 4 gets a header, and slot 22 gets a
 * back button. The two letter buttons appear only when the capability resolver reports that letter
 * kind as available for this player. The inventory has a null holder, so callers can only
 * recognise it by comparing against getTitle in the player's locale.
 */
package com.telvetor.mailboxgui.gui;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.model.MailSendRoute;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class AdminLetterTypeSelectionGUI {

    /**
     * Public so click handling can match the same slot positions that open() fills.
     */
    public static final int CLASSIC_LETTER_SLOT = 11;
    public static final int BOOK_LETTER_SLOT = 15;
    public static final int BACK_SLOT = 22;

    private final MailboxGUIPlugin plugin;

    /**
     * The plugin is passed in and kept, instead of being looked up on each call as the other admin
     * menus here do.
     */
    public AdminLetterTypeSelectionGUI(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    public String getTitle(Player player) {
        return plugin.getMessageManager().getRawMessage(player, "gui-admin-letter-type-title");
    }

    public void open(Player player) {
        Inventory inventory = Bukkit.createInventory(null, 27, getTitle(player));
        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ", null);

        // Filler goes into every slot first and later setItem calls overwrite it. A letter kind
        // that is unavailable therefore leaves its slot showing filler.
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, plugin.getGuiAppearanceManager().apply(player, "defaults.filler", filler));
        }

        inventory.setItem(4, plugin.getGuiAppearanceManager().applyRole(player, "info", createItem(
                Material.BOOK,
                plugin.getMessageManager().getRawMessage(player, "gui-admin-letter-type-header-name"),
                List.of(
                        plugin.getMessageManager().getRawMessage(player, "gui-admin-letter-type-header-lore-1"),
                        plugin.getMessageManager().getRawMessage(player, "gui-admin-letter-type-header-lore-2")))));

        // The boolean argument picks the kind: false asks about the classic paper letter, and true
        // (below) asks about the book letter.
        if (plugin.getMailSendCapabilityResolver().isLetterAvailable(player, MailSendRoute.ADMIN_TOOLS, false)) {
            inventory.setItem(CLASSIC_LETTER_SLOT, plugin.getGuiAppearanceManager().applyRole(player, "paper-letter", createItem(
                    Material.PAPER,
                    plugin.getMessageManager().getRawMessage(player, "gui-admin-letter-type-classic-name"),
                    List.of(
                            plugin.getMessageManager().getRawMessage(player, "gui-admin-letter-type-classic-lore-1"),
                            plugin.getMessageManager().getRawMessage(player, "gui-admin-letter-type-classic-lore-2")))));
        }

        if (plugin.getMailSendCapabilityResolver().isLetterAvailable(player, MailSendRoute.ADMIN_TOOLS, true)) {
            inventory.setItem(BOOK_LETTER_SLOT, plugin.getGuiAppearanceManager().applyRole(player, "book-letter", createItem(
                    Material.WRITABLE_BOOK,
                    plugin.getMessageManager().getRawMessage(player, "gui-admin-letter-type-book-name"),
                    List.of(
                            plugin.getMessageManager().getRawMessage(player, "gui-admin-letter-type-book-lore-1"),
                            plugin.getMessageManager().getRawMessage(player, "gui-admin-letter-type-book-lore-2")))));
        }

        // The back button is always placed, whether or not any letter kind is available.
        inventory.setItem(BACK_SLOT, plugin.getGuiAppearanceManager().applyRole(player, "back", createItem(
                Material.BARRIER,
                plugin.getMessageManager().getRawMessage(player, "gui-common-back-name"),
                List.of(plugin.getMessageManager().getRawMessage(player, "gui-common-back-lore-1")))));

        player.openInventory(inventory);
    }

    /**
     * Like the inbox view's helper, but it also hides attribute lines in the tooltip.
     */
    private ItemStack createItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore != null) {
                meta.setLore(lore);
            }
            // Hides the attribute lines that some materials would otherwise show in the tooltip.
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            item.setItemMeta(meta);
        }
        return item;
    }
}
