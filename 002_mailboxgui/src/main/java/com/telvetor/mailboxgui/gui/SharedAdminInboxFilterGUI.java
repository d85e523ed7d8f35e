/*
 * Shows a 27-slot menu where a player picks how the shared admin inbox is ordered, by date or by
 * type, with the current choice glowing. The menu's holder records the admin inbox session id, the
 * viewer and the inbox page to return to. Click handling can map a slot back to a filter through
 * getFilterForSlot. Text comes from GuiText with built-in fallbacks, and each button passes
 * through the appearance manager under its role.
 */
package com.telvetor.mailboxgui.gui;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.model.AdminInboxFilterType;
import com.telvetor.mailboxgui.model.MailboxGuiHolder;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class SharedAdminInboxFilterGUI {

    public static final int SIZE = 27;
    public static final int BY_DATE_SLOT = 11;
    public static final int BY_TYPE_SLOT = 15;
    public static final int BACK_SLOT = 22;

    private final MailboxGUIPlugin plugin;

    public SharedAdminInboxFilterGUI(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player player, AdminInboxFilterType activeFilter, String adminInboxSessionId, int returnInboxPage) {
        // The holder ties this menu to the inbox session and keeps returnInboxPage in the same
        // argument position where the inbox menu stores its current page.
        MailboxGuiHolder holder = new MailboxGuiHolder(
                adminInboxSessionId,
                player == null ? null : player.getUniqueId(),
                null,
                MailboxGuiHolder.GuiType.SHARED_ADMIN_INBOX_FILTER,
                returnInboxPage
        );

        Inventory inventory = Bukkit.createInventory(holder, SIZE, getTitle(player));
        // The holder receives the inventory only after creation, because creating the inventory
        // requires the holder to exist first.
        holder.setInventory(inventory);

        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ", null);
        for (int slot = 0; slot < SIZE; slot++) {
            inventory.setItem(slot, plugin.getGuiAppearanceManager().apply(player, "defaults.filler", filler));
        }

        inventory.setItem(BY_DATE_SLOT, plugin.getGuiAppearanceManager().applyRole(player, "filter-by-date",
                createFilterItem(player, AdminInboxFilterType.BY_DATE, activeFilter)));
        inventory.setItem(BY_TYPE_SLOT, plugin.getGuiAppearanceManager().applyRole(player, "filter-by-type",
                createFilterItem(player, AdminInboxFilterType.BY_TYPE, activeFilter)));

        inventory.setItem(BACK_SLOT, plugin.getGuiAppearanceManager().applyRole(player, "back", createItem(
                Material.BARRIER,
                GuiText.text(plugin, player, "gui-inbox-filter-back-name", "&cBack"),
                List.of(GuiText.text(plugin, player, "gui-inbox-filter-back-lore", "&7Return to your inbox."))
        )));

        player.openInventory(inventory);
    }

    public String getTitle(Player player) {
        return GuiText.text(plugin, player, "gui-inbox-filter-title", "&8Inbox Filters");
    }

    /**
     * Only the two filter slots map to a filter. Any other slot, including the back button at 22,
     * returns null, so callers must treat null as a click that selects no filter.
     */
    public AdminInboxFilterType getFilterForSlot(int slot) {
        return switch (slot) {
            case BY_DATE_SLOT -> AdminInboxFilterType.BY_DATE;
            case BY_TYPE_SLOT -> AdminInboxFilterType.BY_TYPE;
            default -> null;
        };
    }

    private ItemStack createFilterItem(Player player, AdminInboxFilterType filter, AdminInboxFilterType activeFilter) {
        // Filters are compared by identity, so a null activeFilter leaves both buttons inactive.
        boolean active = filter == activeFilter;

        ItemStack item = createItem(
                filter.getIconMaterial(),
                GuiText.text(plugin, player, filter.getLanguageKey(), "&f" + filter.getFallbackLabel()),
                List.of(
                        active
                                ? GuiText.text(plugin, player, "gui-inbox-filter-active-lore", "&aActive filter")
                                : GuiText.text(plugin, player, "gui-inbox-filter-select-lore", "&eClick to select this filter."),
                        GuiText.text(plugin, player, "gui-inbox-filter-session-lore", "&7Applies only to this mailbox session.")
                )
        );

        if (active) {
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                // Unbreaking is looked up by key only to add an enchantment glint, at level 1 with
                // level limits ignored. If the lookup gives null, the item gets no glow, though
                // the hide flag below is still set.
                Enchantment glow = Enchantment.getByKey(NamespacedKey.minecraft("unbreaking"));
                if (glow != null) {
                    meta.addEnchant(glow, 1, true);
                }
                // Hiding enchants keeps the enchantment line out of the tooltip, so only the glow
                // marks the active filter.
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                item.setItemMeta(meta);
            }
        }

        return item;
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
