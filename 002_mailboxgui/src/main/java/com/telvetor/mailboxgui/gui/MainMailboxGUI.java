/*
 * Builds the three-row main mailbox menu with a header, an inbox button and a send-mail button.
 * Every slot is first filled with the filler item, and then the header goes to slot 4, inbox to
 * slot 12 and send mail to slot 14. The send-mail slot is never empty: it shows a writable book
 * when the capability resolver reports any mail type available on the GUI route, and otherwise
 * gray dye with a disabled lore line. Both variants use the same appearance role. getTitle gives
 * the localized title that open uses.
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

public class MainMailboxGUI {

    public static final String TITLE = "MailboxGUI";

    /**
     * Inbox and send-mail sit on either side of the middle row's center.
     */
    private static final int INBOX_SLOT = 12;
    private static final int SENDMAIL_SLOT = 14;

    private final MailboxGUIPlugin plugin;

    public MainMailboxGUI(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    public String getTitle(Player player) {
        return plugin.getMessageManager().getRawMessage(player, "gui-main-title");
    }

    public void open(Player player) {
        // 27 slots is three rows of nine.
        Inventory inventory = Bukkit.createInventory(null, 27, getTitle(player));

        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ", null);
        // Filler in every slot first, so only the header, inbox and send-mail slots differ from
        // it.
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, plugin.getGuiAppearanceManager().apply(player, "defaults.filler", filler));
        }

        inventory.setItem(4, plugin.getGuiAppearanceManager().applyRole(player, "info", createItem(Material.BOOK,
                plugin.getMessageManager().getRawMessage(player, "gui-main-header-name"),
                List.of(
                        plugin.getMessageManager().getRawMessage(player, "gui-main-header-lore-1"),
                        plugin.getMessageManager().getRawMessage(player, "gui-main-header-lore-2")
                ))));

        inventory.setItem(INBOX_SLOT, plugin.getGuiAppearanceManager().applyRole(player, "inbox", createItem(Material.CHEST,
                plugin.getMessageManager().getRawMessage(player, "gui-main-inbox-name"),
                List.of(
                        plugin.getMessageManager().getRawMessage(player, "gui-main-inbox-lore-1"),
                        plugin.getMessageManager().getRawMessage(player, "gui-main-inbox-lore-2")
                ))));

        // Availability is checked for the GUI route only, regardless of how the menu was reached.
        if (plugin.getMailSendCapabilityResolver().hasAnyAvailableMailType(player, MailSendRoute.PLAYER_GUI)) {
            inventory.setItem(SENDMAIL_SLOT, plugin.getGuiAppearanceManager().applyRole(player, "send-mail", createItem(Material.WRITABLE_BOOK,
                    plugin.getMessageManager().getRawMessage(player, "gui-main-sendmail-name"),
                    List.of(
                            plugin.getMessageManager().getRawMessage(player, "gui-main-sendmail-lore-1"),
                            plugin.getMessageManager().getRawMessage(player, "gui-main-sendmail-lore-2")
                    ))));
        } else {
            // The disabled variant keeps the same name and role but swaps the icon and the lore,
            // so it looks inactive while still occupying the slot.
            inventory.setItem(SENDMAIL_SLOT, plugin.getGuiAppearanceManager().applyRole(player, "send-mail", createItem(Material.GRAY_DYE,
                    plugin.getMessageManager().getRawMessage(player, "gui-main-sendmail-name"),
                    List.of(plugin.getMessageManager().getRawMessage(player, "gui-main-sendmail-disabled-lore-1")))));
        }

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
