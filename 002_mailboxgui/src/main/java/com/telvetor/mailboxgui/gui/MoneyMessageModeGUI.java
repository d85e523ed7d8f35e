/*
 * Builds and opens a three-row chest inventory for a money transfer. It offers two choices,
 * sending without a message or with one, plus a back button. Every slot is first filled with a
 * themed filler pane. The three fixed slots are then overwritten with items whose names and lore
 * come from the message manager for the viewing player. Each of those items is passed through the
 * appearance manager under its own role.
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
 * GUI that lets the player choose whether a money transfer is sent with or
 * without a message.
 */
public final class MoneyMessageModeGUI {

    /**
     * These public constants tell which clicked slot means which choice. All of them must stay
     * below 27, the inventory size used in open, where 11 and 15 fall in the middle row and 22 in
     * the centre of the bottom row.
     */
    public static final int WITHOUT_MESSAGE_SLOT = 11;
    public static final int WITH_MESSAGE_SLOT = 15;
    public static final int CANCEL_SLOT = 22;

    private final MailboxGUIPlugin plugin;

    public MoneyMessageModeGUI(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    public String getTitle(Player player) {
        return plugin.getMessageManager().getRawMessage(player, "gui-money-message-mode-title");
    }

    public void open(Player player) {
        // The inventory is created with no holder and 27 slots, which is three rows of nine.
        Inventory inventory = Bukkit.createInventory(null, 27, getTitle(player));

        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ", null);
        // Filling every slot first means any slot not set below shows the filler. The three
        // buttons are set afterwards, so they replace the filler in their slots.
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, plugin.getGuiAppearanceManager().apply(player, "defaults.filler", filler));
        }

        inventory.setItem(WITHOUT_MESSAGE_SLOT,
                plugin.getGuiAppearanceManager().applyRole(player, "money-message-without",
                        createItem(
                                Material.GOLD_NUGGET,
                                plugin.getMessageManager().getRawMessage(player, "gui-money-without-message-name"),
                                List.of(plugin.getMessageManager().getRawMessage(player, "gui-money-without-message-lore-1"))
                        )
                )
        );
        inventory.setItem(WITH_MESSAGE_SLOT,
                plugin.getGuiAppearanceManager().applyRole(player, "money-message-with",
                        createItem(
                                Material.PAPER,
                                plugin.getMessageManager().getRawMessage(player, "gui-money-with-message-name"),
                                List.of(plugin.getMessageManager().getRawMessage(player, "gui-money-with-message-lore-1"))
                        )
                )
        );
        inventory.setItem(CANCEL_SLOT,
                plugin.getGuiAppearanceManager().applyRole(player, "back",
                        createItem(
                                Material.BARRIER,
                                plugin.getMessageManager().getRawMessage(player, "gui-common-back-name"),
                                List.of(plugin.getMessageManager().getRawMessage(player, "gui-common-back-lore-1"))
                        )
                )
        );

        player.openInventory(inventory);
    }

    /**
     * When the item has no meta, the plain item is returned unchanged. Otherwise the name is set,
     * the lore is set only when it is non-null, and attribute tooltips are hidden.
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
