/*
 * Builds the three-row menu where a player picks between a classic paper letter and a book letter.
 * Each option appears only when the capability resolver reports that letter kind available for the
 * player's route. That is the letter-command route while the letter manager reports a command
 * compose for this player, and the GUI route otherwise. An unavailable option leaves filler in its
 * slot. The public slot constants and getTitle let click handling recognize this view and map
 * clicks to choices.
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

public class LetterTypeSelectionGUI {

    /**
     * Slots in the 27-slot grid: 11 and 15 sit left and right in the middle row, and 22 is
     * centered in the bottom row.
     */
    public static final int CLASSIC_LETTER_SLOT = 11;
    public static final int BOOK_LETTER_SLOT = 15;
    public static final int BACK_SLOT = 22;

    private final MailboxGUIPlugin plugin;

    public LetterTypeSelectionGUI(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    public String getTitle(Player player) {
        return plugin.getMessageManager().getRawMessage(player, "gui-letter-type-title");
    }

    public void open(Player player) {
        // 27 slots is three rows of nine.
        Inventory inventory = Bukkit.createInventory(null, 27, getTitle(player));

        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ", null);
        // Filler goes into every slot first; the header, the available options and back then
        // overwrite their slots.
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, plugin.getGuiAppearanceManager().apply(player, "defaults.filler", filler));
        }

        inventory.setItem(4, plugin.getGuiAppearanceManager().applyRole(player, "info", createItem(Material.BOOK,
                plugin.getMessageManager().getRawMessage(player, "gui-letter-type-header-name"),
                List.of(
                        plugin.getMessageManager().getRawMessage(player, "gui-letter-type-header-lore-1"),
                        plugin.getMessageManager().getRawMessage(player, "gui-letter-type-header-lore-2")
                ))));

        // The last argument false asks about the classic paper letter; the route follows whether
        // this player is composing through the letter command.
        if (plugin.getMailSendCapabilityResolver().isLetterAvailable(player, plugin.getLetterManager().isCommandLetterCompose(player.getUniqueId()) ? MailSendRoute.PLAYER_LETTER_COMMAND : MailSendRoute.PLAYER_GUI, false)) {
            inventory.setItem(CLASSIC_LETTER_SLOT, plugin.getGuiAppearanceManager().applyRole(player, "paper-letter", createItem(Material.PAPER,
            plugin.getMessageManager().getRawMessage(player, "gui-letter-type-classic-name"),
            List.of(
                    plugin.getMessageManager().getRawMessage(player, "gui-letter-type-classic-lore-1"),
                    plugin.getMessageManager().getRawMessage(player, "gui-letter-type-classic-lore-2")
            ))));
        }

        // Same check with true for the book letter, so each option is shown or hidden on its own.
        if (plugin.getMailSendCapabilityResolver().isLetterAvailable(player, plugin.getLetterManager().isCommandLetterCompose(player.getUniqueId()) ? MailSendRoute.PLAYER_LETTER_COMMAND : MailSendRoute.PLAYER_GUI, true)) {
            inventory.setItem(BOOK_LETTER_SLOT, plugin.getGuiAppearanceManager().applyRole(player, "book-letter", createItem(Material.WRITABLE_BOOK,
            plugin.getMessageManager().getRawMessage(player, "gui-letter-type-book-name"),
            List.of(
                    plugin.getMessageManager().getRawMessage(player, "gui-letter-type-book-lore-1"),
                    plugin.getMessageManager().getRawMessage(player, "gui-letter-type-book-lore-2")
            ))));
        }

        // The back button is always placed, even when neither letter option is available.
        inventory.setItem(BACK_SLOT, plugin.getGuiAppearanceManager().applyRole(player, "back", createItem(Material.BARRIER,
                plugin.getMessageManager().getRawMessage(player, "gui-common-back-name"),
                List.of(plugin.getMessageManager().getRawMessage(player, "gui-common-back-lore-1")))));

        player.openInventory(inventory);
    }

    /**
     * A null lore leaves lore unset; the item's attribute text is hidden.
     */
    private ItemStack createItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        meta.setDisplayName(name);
        if (lore != null) {
            meta.setLore(lore);
        }
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }
}
