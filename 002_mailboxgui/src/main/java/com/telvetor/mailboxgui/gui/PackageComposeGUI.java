/*
 * Builds and opens the chest screen where a player drafts a package, using the player's compose
 * session held by the package manager. `open` sizes the inventory from the configured content rows
 * plus two extra rows. It fills every slot with a filler pane, then clears the content slots and
 * copies the session's draft items into them. The top row holds a message button and the bottom
 * row holds the confirm, experience, optional COD and cancel buttons. Each button is built by a
 * private helper and then passed through the appearance manager under a role name. All text comes
 * from message keys looked up per player.
 */
package com.telvetor.mailboxgui.gui;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.model.CodPaymentPrice;
import com.telvetor.mailboxgui.model.PackageComposeSession;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Package compose interface/界面.
 * Shows the player's draft package contents from the compose session.
 */
public class PackageComposeGUI {
    public static final String TITLE = "Create Package";

    private final MailboxGUIPlugin plugin;

    public PackageComposeGUI(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The title comes from a per-player message key, so it can differ from the `TITLE` constant.
     */
    public String getTitle(Player player) {
        return plugin.getMessageManager().getRawMessage(player, "gui-package-compose-title");
    }

    /**
     * Rebuilds the whole inventory on each call, so reopening after the session changes shows the
     * new draft, message, experience and COD values.
     */
    public void open(Player player) {
        int contentRows = plugin.getPackageManager().getPackageSizeRows();
        // Two rows are added around the content rows: one for the message button at slot 4 and one
        // for the controls. For example, 3 content rows give (3 + 2) * 9 = 45 slots, and the
        // controls sit in slots 36–44.
        int size = (contentRows + 2) * 9;
        Inventory inventory = Bukkit.createInventory(null, size, getTitle(player));

        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ", null);
        // Every slot gets filler first, so any slot not set later, including unused control
        // positions, shows the pane rather than being empty.
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, plugin.getGuiAppearanceManager().apply(player, "defaults.filler", filler));
        }

        // Content slots are emptied again after the filler pass, so slots the draft does not reach
        // are shown as blank space rather than as panes.
        for (int slot : plugin.getPackageManager().getPackageContentSlots()) {
            inventory.setItem(slot, null);
        }

        // With no session, the screen still opens, using an empty COD price, 0 experience and no
        // message. The draft contents are then skipped.
        PackageComposeSession session = plugin.getPackageManager().getSession(player.getUniqueId());
        CodPaymentPrice codPrice = session != null ? session.getCodPaymentPrice() : CodPaymentPrice.empty();
        int experience = session != null ? session.getPackageExperienceAmount() : 0;
        String message = session != null ? session.getAttachedMessage() : null;
        inventory.setItem(4, plugin.getGuiAppearanceManager().applyRole(
                player,
                "package-message",
                createMessageButton(player, message)));
        if (session != null) {
            // The list is built from the draft contents plus the experience amount, so a stored
            // experience total can appear among the content slots as an item.
            List<ItemStack> displayItems = plugin.getPackageManager().withVisiblePackageExperienceItem(session.getDraftContents(), experience);
            List<Integer> contentSlots = plugin.getPackageManager().getPackageContentSlots();
            // The loop stops at whichever list is shorter. Extra draft items beyond the number of
            // content slots are not shown, and missing items leave their slots blank.
            for (int i = 0; i < contentSlots.size() && i < displayItems.size(); i++) {
                ItemStack item = displayItems.get(i);
                if (item == null || item.getType().isAir()) {
                    continue;
                }
                // The lore rewrite below changes the item it is given, so the code works on a
                // clone and the element of the display list stays unchanged.
                ItemStack displayItem = item.clone();
                if (plugin.getPackageManager().isPackageExperienceItem(displayItem)) {
                    applyComposeExperienceLore(player, displayItem);
                    displayItem = plugin.getGuiAppearanceManager().applyRole(player, "experience", displayItem);
                }
                inventory.setItem(contentSlots.get(i), displayItem);
            }
        }

        // The bottom-row layout depends on whether any COD currency is available. With COD there
        // are four buttons at offsets 1, 3, 5 and 7. Without it there are three, at offsets 2, 4
        // and 6, which keeps them centred.
        boolean codEnabled = plugin.getPackageManager().isAnyCodCurrencyAvailable();
        int controlStart = size - 9;
        int confirmSlot;
        int experienceSlot;
        int codSlot;
        int cancelSlot;

        if (codEnabled) {
            confirmSlot = controlStart + 1;
            experienceSlot = controlStart + 3;
            codSlot = controlStart + 5;
            cancelSlot = controlStart + 7;
        } else {
            confirmSlot = controlStart + 2;
            experienceSlot = controlStart + 4;
            // -1 is only a placeholder. `codSlot` is used only inside the later `codEnabled`
            // branch, so it is never written to the inventory.
            codSlot = -1;
            cancelSlot = controlStart + 6;
        }

        inventory.setItem(confirmSlot, plugin.getGuiAppearanceManager().applyRole(
                player,
                "confirm-package",
                createItem(Material.LIME_WOOL,
                        plugin.getMessageManager().getRawMessage(player, "package-confirm-name"),
                        List.of(plugin.getMessageManager().getRawMessage(player, "package-confirm-lore-1")))));
        inventory.setItem(experienceSlot, plugin.getGuiAppearanceManager().applyRole(
                player,
                "experience",
                createExperienceButton(player, experience)));
        if (codEnabled) {
            inventory.setItem(codSlot, plugin.getGuiAppearanceManager().applyRole(
                    player,
                    "cod",
                    createCodButton(player, codPrice)));
        }
        inventory.setItem(cancelSlot, plugin.getGuiAppearanceManager().applyRole(
                player,
                "cancel",
                createItem(Material.RED_WOOL,
                        plugin.getMessageManager().getRawMessage(player, "package-cancel-name"),
                        List.of(plugin.getMessageManager().getRawMessage(player, "package-cancel-lore-1")))));

        player.openInventory(inventory);
    }

    /**
     * Takes the meta from the normalized claim-lore item but reads the experience amount from the
     * original item. It then replaces the lore with the compose wording and writes the meta back
     * onto the item passed in. If the normalized item has no meta, the item is left unchanged.
     */
    private void applyComposeExperienceLore(Player player, ItemStack item) {
        ItemStack normalized = plugin.getPackageManager().normalizePackageExperienceClaimLore(player, item);
        ItemMeta meta = normalized.getItemMeta();
        if (meta == null) {
            return;
        }
        int experience = plugin.getPackageManager().getPackageExperienceAmount(item);
        meta.setLore(List.of(
                plugin.getMessageManager().getRawMessage(player, "package-experience-compose-item-lore-1")
                        .replace("%experience%", String.valueOf(experience)),
                plugin.getMessageManager().getRawMessage(player, "package-experience-compose-item-lore-2")));
        item.setItemMeta(meta);
    }

    private ItemStack createExperienceButton(Player player, int experience) {
        // The button is active only when the experience feature is on and the player has
        // `mailboxgui.player.use`. Otherwise a grey dye with disabled text is shown.
        boolean enabled = plugin.getPackageManager().isPackageExperienceEnabled()
                && player.hasPermission("mailboxgui.player.use");
        if (!enabled) {
            return createItem(Material.GRAY_DYE,
                    plugin.getMessageManager().getRawMessage(player, "package-experience-disabled-name"),
                    List.of(plugin.getMessageManager().getRawMessage(player, "package-experience-disabled-lore-1")));
        }
        return createItem(Material.EXPERIENCE_BOTTLE,
                plugin.getMessageManager().getRawMessage(player, "package-experience-name"),
                List.of(
                        plugin.getMessageManager().getRawMessage(player, "package-experience-lore-1")
                                .replace("%experience%", String.valueOf(experience)),
                        plugin.getMessageManager().getRawMessage(player, "package-experience-lore-2")
                                .replace("%player_experience%", String.valueOf(plugin.getPackageManager().getPlayerTotalExperience(player))),
                        plugin.getMessageManager().getRawMessage(player, "package-experience-lore-3")));
    }

    private ItemStack createMessageButton(Player player, String message) {
        // A null or whitespace-only message counts as no message and selects the disabled name and
        // first lore line. The second lore line is the same in both cases.
        boolean enabled = message != null && !message.isBlank();
        return createItem(Material.PAPER,
                plugin.getMessageManager().getRawMessage(player,
                        enabled ? "package-message-enabled-name" : "package-message-disabled-name"),
                List.of(
                        plugin.getMessageManager().getRawMessage(player,
                                enabled ? "package-message-enabled-lore-1" : "package-message-disabled-lore-1"),
                        plugin.getMessageManager().getRawMessage(player, "package-message-lore-2")));
    }

    private ItemStack createCodButton(Player player, CodPaymentPrice codPrice) {
        // A null price is treated as empty. Otherwise a copy is used, so formatting works on the
        // copy rather than on the session's price object.
        CodPaymentPrice safe = codPrice == null ? CodPaymentPrice.empty() : codPrice.copy();
        if (!safe.isEmpty()) {
            return createItem(Material.RED_SHULKER_BOX,
                    plugin.getMessageManager().getRawMessage(player, "package-cod-enabled-name"),
                    List.of(
                            plugin.getMessageManager().getRawMessage(player, "package-cod-enabled-lore-1")
                                    .replace("%price%", plugin.getPackageManager().getCodPaymentParser().formatPrice(player, safe)),
                            plugin.getMessageManager().getRawMessage(player, "package-cod-enabled-lore-2")));
        }

        return createItem(Material.SHULKER_BOX,
                plugin.getMessageManager().getRawMessage(player, "package-cod-off-name"),
                List.of(
                        plugin.getMessageManager().getRawMessage(player, "package-cod-off-lore-1"),
                        plugin.getMessageManager().getRawMessage(player, "package-cod-off-lore-2")
                ));
    }

    /**
     * Shared item factory. The name and lore are applied only when the material provides meta, and
     * a null lore leaves the lore unset. Attribute tooltips are hidden on every item built here.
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
