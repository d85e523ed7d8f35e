/*
 * Builds the admin tools hub menu. It has three rows, or four when the admin inbox feature is
 * enabled or the network bridge allows network tools. When the inbox shortcut row is shown, the
 * four main buttons move down one row: send mail, inbox check, public access and registered
 * mailboxes. The send-mail button turns into a greyed variant when no mail type is available for
 * the ADMIN_TOOLS route. The network bridge may then add its own items, and a close button is
 * added only in the layout without the inbox row.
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
import org.bukkit.plugin.java.JavaPlugin;

/**
 * 管理员工具 GUI
 */
public class AdminToolsGUI {

    public static final String TITLE = "Admin Tools";

    private MailboxGUIPlugin plugin() {
        return JavaPlugin.getPlugin(MailboxGUIPlugin.class);
    }

    public String getTitle(Player player) {
        return plugin().getMessageManager().getRawMessage(player, "gui-admin-tools-title");
    }

    public void open(Player player) {
        // Only the plugin-level setting is checked here. Permission is checked separately before
        // the inbox item is drawn.
        boolean showAdminInboxShortcut = plugin().isAdminInboxEnabled();
        boolean showNetworkShortcut = plugin().getNetworkBridge() != null
                && plugin().getNetworkBridge().canOpenAdminNetworkTools(player);
        // 36 slots is four rows. Either shortcut needs the extra room.
        int inventorySize = (showAdminInboxShortcut || showNetworkShortcut) ? 36 : 27;
        Inventory inventory = Bukkit.createInventory(null, inventorySize, getTitle(player));

        // Filler covers every slot, so hidden shortcuts leave filler behind.
        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ", null);
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, plugin().getGuiAppearanceManager().apply(player, "defaults.filler", filler));
        }

        // The feature must be enabled and the viewer must hold one of the inbox permissions. If
        // enabled without permission, slot 13 stays filler, but the main buttons still shift down
        // a row.
        if (showAdminInboxShortcut && canUseSharedAdminInbox(player)) {
            inventory.setItem(13, plugin().getGuiAppearanceManager().applyRole(
                    player,
                    "inbox",
                    createItem(
                    Material.ENDER_CHEST,
                    plugin().getMessageManager().getRawMessage(player, "gui-admin-tools-admin-inbox-name"),
                    List.of(
                            plugin().getMessageManager().getRawMessage(player, "gui-admin-tools-admin-inbox-lore-1"),
                            plugin().getMessageManager().getRawMessage(player, "gui-admin-tools-admin-inbox-lore-2"),
                            plugin().getMessageManager().getRawMessage(player, "gui-admin-tools-admin-inbox-lore-3")
                    )
                    )
            ));
        }

        // With the inbox row, the buttons use row three (19, 21, 23, 25). Otherwise they use row
        // two (10, 12, 14, 16).
        int topSlot1 = showAdminInboxShortcut ? 19 : 10;
        int topSlot2 = showAdminInboxShortcut ? 21 : 12;
        int topSlot3 = showAdminInboxShortcut ? 23 : 14;
        int topSlot4 = showAdminInboxShortcut ? 25 : 16;

        // The slot keeps its "send-mail" role either way. When no mail type is available, it shows
        // a grey dye with a disabled lore line instead.
        if (plugin().getMailSendCapabilityResolver().hasAnyAvailableMailType(player, MailSendRoute.ADMIN_TOOLS)) {
            inventory.setItem(topSlot1, plugin().getGuiAppearanceManager().applyRole(
                    player,
                    "send-mail",
                    createItem(
                    Material.PAPER,
                    plugin().getMessageManager().getRawMessage(player, "gui-admin-tools-sendmail-name"),
                    List.of(
                            plugin().getMessageManager().getRawMessage(player, "gui-admin-tools-sendmail-lore-1"),
                            plugin().getMessageManager().getRawMessage(player, "gui-admin-tools-sendmail-lore-2")
                    )
                    )
            ));
        } else {
            inventory.setItem(topSlot1, plugin().getGuiAppearanceManager().applyRole(
                    player,
                    "send-mail",
                    createItem(
                    Material.GRAY_DYE,
                    plugin().getMessageManager().getRawMessage(player, "gui-admin-tools-sendmail-name"),
                    List.of(plugin().getMessageManager().getRawMessage(player, "gui-admin-tools-sendmail-disabled-lore-1"))
                    )
            ));
        }

        inventory.setItem(topSlot2, plugin().getGuiAppearanceManager().applyRole(
                player,
                "check-inbox",
                createItem(
                Material.CHEST,
                plugin().getMessageManager().getRawMessage(player, "gui-admin-tools-inboxcheck-name"),
                List.of(
                        plugin().getMessageManager().getRawMessage(player, "gui-admin-tools-inboxcheck-lore-1"),
                        plugin().getMessageManager().getRawMessage(player, "gui-admin-tools-inboxcheck-lore-2")
                )
                )
        ));

        inventory.setItem(topSlot3, plugin().getGuiAppearanceManager().applyRole(
                player,
                "public-access",
                createItem(
                Material.MAP,
                plugin().getMessageManager().getRawMessage(player, "gui-admin-tools-postoffice-name"),
                List.of(
                        plugin().getMessageManager().getRawMessage(player, "gui-admin-tools-postoffice-lore-1"),
                        plugin().getMessageManager().getRawMessage(player, "gui-admin-tools-postoffice-lore-2")
                )
                )
        ));

        inventory.setItem(topSlot4, plugin().getGuiAppearanceManager().applyRole(
                player,
                "manage-registered-mailboxes",
                createItem(
                Material.BARREL,
                plugin().getMessageManager().getRawMessage(player, "gui-admin-tools-mailboxes-name"),
                List.of(
                        plugin().getMessageManager().getRawMessage(player, "gui-admin-tools-mailboxes-lore-1"),
                        plugin().getMessageManager().getRawMessage(player, "gui-admin-tools-mailboxes-lore-2")
                )
                )
        ));

        // Runs after the main buttons are placed, so the bridge's items replace any standard item
        // in a slot they share.
        if (showNetworkShortcut) {
            plugin().getNetworkBridge().decorateAdminTools(inventory, player);
        }

        // The close button at 22 is added only without the inbox row. In that layout, 22 is the
        // centre of row three, below the buttons in row two.
        if (!showAdminInboxShortcut) {
            inventory.setItem(22, plugin().getGuiAppearanceManager().applyRole(
                    player,
                    "exit",
                    createItem(
                    Material.BARRIER,
                    plugin().getMessageManager().getRawMessage(player, "gui-common-close-name"),
                    List.of(plugin().getMessageManager().getRawMessage(player, "gui-common-close-lore-1"))
                    )
            ));
        }

        player.openInventory(inventory);
    }

    /**
     * Any one of these four permission nodes is enough.
     */
    private boolean canUseSharedAdminInbox(Player player) {
        return player.hasPermission("mailboxgui.admin")
                || player.hasPermission("mailboxgui.admin.tools.*")
                || player.hasPermission("mailboxgui.admin.admininbox")
                || player.hasPermission("mailboxgui.admin.admininbox.open");
    }

    /**
     * Same builder as the other menus. Null meta returns the bare item, null lore leaves lore
     * unset, and attributes are always hidden.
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
