/*
 * Builds and opens a screen that lists a package's contents, in either a normal receive mode or a
 * read-only "package check" mode. The public `open` overloads pass no holder. `openReadOnly`
 * creates a holder typed as a package check, and that holder's presence and type are what switch
 * the message keys and the role name. The shared private `open` sizes the inventory from the
 * content rows plus two rows, fills it with filler, draws the contents through `refreshContents`,
 * and adds an info button and a back button to the bottom row.
 */
package com.telvetor.mailboxgui.gui;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.model.MailboxGuiHolder;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Package receive interface/界面.
 * Displays package contents, optionally as a read-only package check.
 */
public class PackageReceiveGUI {
    public static final String TITLE = "Package Contents";

    private final MailboxGUIPlugin plugin;

    public PackageReceiveGUI(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    public String getTitle(Player player) {
        return plugin.getMessageManager().getRawMessage(player, "package-receive-title");
    }

    public void open(Player player, List<ItemStack> contents, boolean returnedPackage) {
        open(player, contents, returnedPackage, null, null);
    }

    public void open(Player player, List<ItemStack> contents, boolean returnedPackage, ItemStack sourcePackage) {
        open(player, contents, returnedPackage, null, sourcePackage);
    }

    /**
     * The holder records the session id, the viewer's id (null when `player` is null), the owner's
     * id and the page to return to. The screen can then be identified by its type and carry that
     * state.
     */
    public void openReadOnly(Player player, List<ItemStack> contents, boolean returnedPackage,
                             String sessionId, UUID ownerUuid, int returnPage) {
        MailboxGuiHolder holder =
                new MailboxGuiHolder(sessionId,
                        player == null ? null : player.getUniqueId(),
                        ownerUuid,
                        MailboxGuiHolder.GuiType.PLAYER_PACKAGE_CHECK,
                        returnPage);
        open(player, contents, returnedPackage, holder, null);
    }

    private void open(Player player, List<ItemStack> contents, boolean returnedPackage,
                      MailboxGuiHolder holder, ItemStack sourcePackage) {
        int contentRows = plugin.getPackageManager().getPackageSizeRows();
        int size = (contentRows + 2) * 9;
        // The holder is passed at creation and then given the inventory back, so the holder and
        // the inventory refer to each other. Without a holder the inventory has a null owner.
        Inventory inventory = Bukkit.createInventory(holder, size, getTitle(player));
        if (holder != null) {
            holder.setInventory(inventory);
        }
        // Read-only mode is only set by a package-check holder. Both public `open` overloads
        // therefore always produce the receive wording and the "package-receive" role.
        boolean readOnly = holder != null
                && holder.getGuiType() == MailboxGuiHolder.GuiType.PLAYER_PACKAGE_CHECK;
        String role = readOnly ? "package-check" : "package-receive";

        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ", null);
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, plugin.getGuiAppearanceManager().apply(player, "defaults.filler", filler));
        }

        refreshContents(player, inventory, contents, sourcePackage);

        int controlStart = size - 9;
        // The info button shows a yellow shulker box for returned packages and a plain one
        // otherwise. Its name and two lore lines come from check or receive keys depending on the
        // mode.
        inventory.setItem(controlStart + 2, plugin.getGuiAppearanceManager().applyRole(
                player,
                "info",
                createItem(returnedPackage ? Material.YELLOW_SHULKER_BOX : Material.SHULKER_BOX,
                        plugin.getMessageManager().getRawMessage(player,
                                readOnly ? "package-check-info-name" : "package-receive-info-name"),
                        List.of(
                                plugin.getMessageManager().getRawMessage(player,
                                        readOnly ? "package-check-info-lore-1" : "package-receive-info-lore-1"),
                                plugin.getMessageManager().getRawMessage(player,
                                        readOnly ? "package-check-info-lore-2" : "package-receive-info-lore-2")
                        ))));
        inventory.setItem(controlStart + 6, plugin.getGuiAppearanceManager().applyRole(
                player,
                "back",
                createItem(Material.BARRIER,
                        plugin.getMessageManager().getRawMessage(player, "gui-common-back-name"),
                        List.of(plugin.getMessageManager().getRawMessage(player,
                                readOnly ? "package-check-close-lore-1" : "package-receive-close-lore-1")))));

        player.openInventory(inventory);
    }

    /**
     * Can redraw into an inventory that is already open. Slots beyond `contents` are cleared. Null
     * entries, and entries reported as unsupported for `sourcePackage`, get a placeholder built
     * from the source package and index. Other entries are cloned, so the caller's list items are
     * not changed.
     */
    public void refreshContents(Player player, Inventory inventory, List<ItemStack> contents, ItemStack sourcePackage) {
        List<Integer> contentSlots = plugin.getPackageManager().getPackageContentSlots();
        for (int i = 0; i < contentSlots.size(); i++) {
            int slot = contentSlots.get(i);
            if (i >= contents.size()) {
                inventory.setItem(slot, null);
                continue;
            }
            ItemStack content = contents.get(i);
            if (content == null || plugin.getPackageManager().isUnsupportedPackageContent(sourcePackage, i, content)) {
                inventory.setItem(slot, plugin.getPackageManager().createUnsupportedPackageContentPlaceholder(
                        player, sourcePackage, i, content));
                continue;
            }
            ItemStack displayItem = content == null ? null : content.clone();
            if (plugin.getPackageManager().isPackageExperienceItem(displayItem)) {
                // Experience items get their claim lore normalized before the appearance role is
                // applied, so the role styling is added on top of the normalized lore.
                displayItem = plugin.getPackageManager().normalizePackageExperienceClaimLore(player, displayItem);
                displayItem = plugin.getGuiAppearanceManager().applyRole(player, "experience", displayItem);
            }
            inventory.setItem(slot, displayItem);
        }
    }

    /**
     * Same factory as in the other package screens: the name and optional lore are set and
     * attribute tooltips are hidden, but only when the material has meta.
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
