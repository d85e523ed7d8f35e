/*
 * Builds the three-row filter menu for one inbox session. open creates a holder tagged
 * PLAYER_INBOX_FILTER that carries the session id, viewer, owner and page, and covers every slot
 * with filler. It then places one button for each of the four filters plus a back button, each
 * styled by the appearance manager under a role name. The public slot constants let click handling
 * turn a clicked slot back into a filter through getFilterForSlot, and isTitle checks against the
 * same localized title that open used. The active filter is marked only by a hidden enchantment
 * glow.
 */
package com.telvetor.mailboxgui.gui;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.model.InboxFilterType;
import com.telvetor.mailboxgui.model.MailboxGuiHolder;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class InboxFilterGUI {

    /**
     * 27 slots is three rows of nine, so slots 10, 12, 14 and 16 sit spaced out along the middle
     * row (9-17) and slot 22 is the centre of the bottom row (18-26).
     */
    public static final int SIZE = 27;

    public static final int BY_DATE_SLOT = 10;
    public static final int BY_TYPE_SLOT = 12;
    public static final int BY_EXPIRATION_SLOT = 14;
    public static final int ADMIN_MAIL_SLOT = 16;

    public static final int BACK_SLOT = 22;

    private final MailboxGUIPlugin plugin;

    public InboxFilterGUI(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * currentPage is only stored in the holder and does not change the layout, so whatever handles
     * clicks here can read it back from the holder.
     */
    public void open(Player player, InboxFilterType activeFilter, String sessionId, UUID ownerUuid, int currentPage) {
        MailboxGuiHolder holder = new MailboxGuiHolder(
                sessionId,
                player == null ? null : player.getUniqueId(),
                ownerUuid,
                MailboxGuiHolder.GuiType.PLAYER_INBOX_FILTER,
                currentPage
        );

        Inventory inventory = Bukkit.createInventory(holder, SIZE, getTitle(player));
        // The holder must exist before createInventory can take it, so it is handed its inventory
        // afterwards.
        holder.setInventory(inventory);

        // Every slot gets a filler first, and the five buttons below then overwrite their own
        // slots, so the buttons must be placed after this loop.
        for (int slot = 0; slot < SIZE; slot++) {
            inventory.setItem(slot, plugin.getGuiAppearanceManager().apply(player, "defaults.filler", createFiller()));
        }

        inventory.setItem(BY_DATE_SLOT, plugin.getGuiAppearanceManager().applyRole(player, "filter-by-date", createFilterItem(player, InboxFilterType.BY_DATE, activeFilter)));
        inventory.setItem(BY_TYPE_SLOT, plugin.getGuiAppearanceManager().applyRole(player, "filter-by-type", createFilterItem(player, InboxFilterType.BY_TYPE, activeFilter)));
        inventory.setItem(BY_EXPIRATION_SLOT, plugin.getGuiAppearanceManager().applyRole(player, "filter-by-expiration", createFilterItem(player, InboxFilterType.BY_EXPIRATION, activeFilter)));
        inventory.setItem(ADMIN_MAIL_SLOT, plugin.getGuiAppearanceManager().applyRole(player, "filter-admin-mail", createFilterItem(player, InboxFilterType.ADMIN_MAIL, activeFilter)));
        inventory.setItem(BACK_SLOT, plugin.getGuiAppearanceManager().applyRole(player, "back", createBackButton(player)));

        player.openInventory(inventory);
    }

    public String getTitle(Player player) {
        return GuiText.text(plugin, player, "gui-inbox-filter-title", "&8Inbox Filters");
    }

    public boolean isTitle(String title, Player player) {
        return title != null && title.equals(getTitle(player));
    }

    /**
     * Only the four filter slots map to a filter. Any other slot, including BACK_SLOT, gives null,
     * so callers handle the back button on its own and treat null as "no filter chosen".
     */
    public InboxFilterType getFilterForSlot(int slot) {
        return switch (slot) {
            case BY_DATE_SLOT -> InboxFilterType.BY_DATE;
            case BY_TYPE_SLOT -> InboxFilterType.BY_TYPE;
            case BY_EXPIRATION_SLOT -> InboxFilterType.BY_EXPIRATION;
            case ADMIN_MAIL_SLOT -> InboxFilterType.ADMIN_MAIL;
            default -> null;
        };
    }

    private ItemStack createFilterItem(Player player, InboxFilterType filter, InboxFilterType activeFilter) {
        // Enum identity comparison, so a null activeFilter leaves every button unmarked.
        boolean active = filter == activeFilter;
        String name = GuiText.text(plugin, player, filter.getLanguageKey(), "&f" + filter.getFallbackLabel());

        ItemStack item = createItem(filter.getIconMaterial(), name, List.of(
                active ? GuiText.text(plugin, player, "gui-inbox-filter-active-lore", "&aActive filter")
                        : GuiText.text(plugin, player, "gui-inbox-filter-select-lore", "&eClick to select this filter."),
                GuiText.text(plugin, player, "gui-inbox-filter-session-lore", "&7Applies only to this mailbox session.")
        ));

        if (active) {
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                Enchantment enchantment = Enchantment.getByKey(NamespacedKey.minecraft("unbreaking"));
                if (enchantment != null) {
                    meta.addEnchant(enchantment, 1, true);
                }
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                item.setItemMeta(meta);
            }
        }

        return item;
    }

    private ItemStack createBackButton(Player player) {
        return createItem(
                Material.BARRIER,
                GuiText.text(plugin, player, "gui-inbox-filter-back-name", "&cBack"),
                List.of(GuiText.text(plugin, player, "gui-inbox-filter-back-lore", "&7Return to your inbox."))
        );
    }

    private ItemStack createFiller() {
        // A single-space name keeps the pane's tooltip blank instead of showing the material name.
        return createItem(Material.GRAY_STAINED_GLASS_PANE, " ", null);
    }

    /**
     * When getItemMeta returns null, the plain item is returned with no name or lore. A null lore
     * leaves any existing lore untouched.
     */
    private ItemStack createItem(Material material, String displayName, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(displayName);
            if (lore != null) {
                meta.setLore(lore);
            }
            item.setItemMeta(meta);
        }
        return item;
    }
}
