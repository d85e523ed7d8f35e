/*
 * Builds and opens a screen that shows a package's contents and any COD price, with accept, back
 * and decline-or-back buttons in the bottom row. The three `open` overloads all end in the
 * five-argument version. It sizes the inventory from the configured content rows plus two rows,
 * fills every slot with a filler pane, and places a price icon at slot 4 when a price is set. It
 * then writes one display item per content slot and adds the controls. Contents that the package
 * manager reports as unsupported for the source package are replaced by a placeholder item.
 */
package com.telvetor.mailboxgui.gui;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.model.CodPaymentPrice;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Package preview interface/界面.
 * Shows package contents and the COD price before the package is accepted or declined.
 */
public class PackagePreviewGUI {
    public static final String TITLE = "Package Preview";

    private final MailboxGUIPlugin plugin;

    public PackagePreviewGUI(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    public String getTitle(Player player) {
        return GuiText.text(plugin, player, "package-preview-title", TITLE);
    }

    /**
     * Matches either the fixed `TITLE` or the player's localized title, so the screen is
     * recognised whichever one it was opened with. A null title never matches.
     */
    public boolean isTitle(String title, Player player) {
        return title != null && (title.equals(TITLE) || title.equals(getTitle(player)));
    }

    /**
     * A plain number is wrapped as a Vault-only COD price.
     */
    public void open(Player player, List<ItemStack> contents, double codAmount, boolean returned) {
        open(player, contents, CodPaymentPrice.vaultOnly(codAmount), returned);
    }

    public void open(Player player, List<ItemStack> contents, CodPaymentPrice codPaymentPrice, boolean returned) {
        open(player, contents, codPaymentPrice, returned, null);
    }

    /**
     * `sourcePackage` may be null. In that case the unsupported-content check is skipped, and
     * every entry is shown through the COD preview display item.
     */
    public void open(Player player, List<ItemStack> contents, CodPaymentPrice codPaymentPrice,
                     boolean returned, ItemStack sourcePackage) {
        int contentRows = plugin.getPackageManager().getPackageSizeRows();
        int size = (contentRows + 2) * 9;
        Inventory inventory = Bukkit.createInventory(null, size, getTitle(player));

        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ", null);
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, plugin.getGuiAppearanceManager().apply(player, "defaults.filler", filler));
        }

        // A null price becomes empty and a non-null one is copied. When the price is empty, slot 4
        // keeps the filler pane and no price icon is shown.
        CodPaymentPrice safePrice = codPaymentPrice == null ? CodPaymentPrice.empty() : codPaymentPrice.copy();
        if (!safePrice.isEmpty()) {
            inventory.setItem(4, plugin.getGuiAppearanceManager().applyRole(
                    player,
                    "cod-price",
                    createPriceIcon(player, safePrice)));
        }

        List<Integer> contentSlots = plugin.getPackageManager().getPackageContentSlots();
        // Loops over every content slot, not over the contents. Slots past the end of `contents`
        // get null, which clears the filler placed there earlier.
        for (int i = 0; i < contentSlots.size(); i++) {
            int slot = contentSlots.get(i);
            ItemStack displayItem = i < contents.size()
                    ? plugin.getPackageManager().createCodPreviewDisplayItem(player, contents.get(i))
                    : null;
            // The placeholder is given the content's material name, or an empty string when the
            // entry is null.
            if (i < contents.size() && sourcePackage != null
                    && plugin.getPackageManager().isUnsupportedPackageContent(sourcePackage, i, contents.get(i))) {
                ItemStack content = contents.get(i);
                displayItem = plugin.getPackageManager().createUnsupportedPackageContentPlaceholder(
                        player,
                        content,
                        content == null ? "" : content.getType().name());
            } else if (plugin.getPackageManager().isPackageExperienceItem(displayItem)) {
                displayItem = plugin.getGuiAppearanceManager().applyRole(player, "experience", displayItem);
            }
            inventory.setItem(slot, displayItem);
        }

        // The controls go at offsets 2, 4 and 6 of the last row. With 3 content rows (45 slots)
        // this means slots 38, 40 and 42.
        int controlStart = size - 9;
        inventory.setItem(controlStart + 2, plugin.getGuiAppearanceManager().applyRole(
                player,
                "accept-package",
                createItem(Material.LIME_WOOL,
                        plugin.getMessageManager().getRawMessage(player, "package-preview-accept-name"),
                        List.of(plugin.getMessageManager().getRawMessage(player, "package-preview-accept-lore-1")))));
        inventory.setItem(controlStart + 4, plugin.getGuiAppearanceManager().applyRole(
                player,
                "back",
                createItem(Material.BARRIER,
                        plugin.getMessageManager().getRawMessage(player, "gui-common-back-name"),
                        List.of(plugin.getMessageManager().getRawMessage(player, "package-preview-cancel-lore-1")))));
        // For a returned package, the right-hand button reuses the "back" role and the back name
        // instead of offering to decline.
        inventory.setItem(controlStart + 6, plugin.getGuiAppearanceManager().applyRole(
                player,
                returned ? "back" : "decline",
                createItem(Material.YELLOW_WOOL,
                        returned
                                ? plugin.getMessageManager().getRawMessage(player, "gui-common-back-name")
                                : plugin.getMessageManager().getRawMessage(player, "package-preview-decline-name"),
                        List.of(returned
                                ? plugin.getMessageManager().getRawMessage(player, "package-preview-close-lore-1")
                                : plugin.getMessageManager().getRawMessage(player, "package-preview-decline-lore-1")))));

        player.openInventory(inventory);
    }

    private ItemStack createPriceIcon(Player player, CodPaymentPrice codPaymentPrice) {
        Material material = getPriceIconMaterial(codPaymentPrice);
        String priceText = plugin.getPackageManager().getCodPaymentParser().formatPrice(player, codPaymentPrice);
        return createItem(material,
                plugin.getMessageManager().getRawMessage(player, "package-preview-price-name"),
                List.of(
                        plugin.getMessageManager().getRawMessage(player, "package-preview-price-lore-1").replace("%price%", priceText),
                        plugin.getMessageManager().getRawMessage(player, "package-preview-price-lore-2")
                ));
    }

    /**
     * Chooses the icon from the parts of the price: Vault plus item currency gives gold, Vault
     * alone gives emerald, and anything else gives a purple shulker box. `open` only calls this
     * for a non-empty price, so the last case means item currency only.
     */
    private Material getPriceIconMaterial(CodPaymentPrice codPaymentPrice) {
        if (codPaymentPrice.hasVaultAmount() && codPaymentPrice.hasItemCurrency()) {
            return Material.GOLD_INGOT;
        }
        if (codPaymentPrice.hasVaultAmount()) {
            return Material.EMERALD;
        }
        return Material.PURPLE_SHULKER_BOX;
    }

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
