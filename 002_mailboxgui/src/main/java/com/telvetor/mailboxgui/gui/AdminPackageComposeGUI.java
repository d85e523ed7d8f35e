/*
 * Builds and opens the chest inventory in which a player composes an admin package from a draft
 * that the server letter manager keeps for each player UUID. open() sizes the inventory as the
 * package rows plus two rows and paints every slot with filler. It then clears the package content
 * slots and refills them in order from the draft, restyling the package experience item. The top
 * row holds the message button and, when allowed, two return-to-admin-inbox toggles. The bottom
 * row holds confirm, experience, an optional COD button and cancel, whose positions shift with COD
 * availability. Every button is built by createItem from per-player message text and then restyled
 * by the appearance manager under a role name.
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
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Creates the admin package compose GUI.
 */
public class AdminPackageComposeGUI {
    public static final String TITLE = "Create Admin Package";

    /**
     * Looks up the running plugin instance through Bukkit's plugin registry on every call, so the
     * class needs no constructor argument or stored field.
     */
    private MailboxGUIPlugin plugin() {
        return JavaPlugin.getPlugin(MailboxGUIPlugin.class);
    }

    public String getTitle(Player player) {
        // The title is read per player from a message key, so it can differ from TITLE and between
        // players.
        return plugin().getMessageManager().getRawMessage(player, "gui-admin-package-compose-title");
    }

    public void open(Player player) {
        int packageRows = plugin().getPackageManager().getPackageSizeRows();
        // One extra row holds the top controls and one holds the bottom buttons; for example, 3
        // package rows give (3 + 2) * 9 = 45 slots, with the bottom row starting at slot 36.
        // Bukkit chest inventories take only multiples of 9 up to 54, so this size is valid only
        // while package rows stay at 4 or fewer.
        int inventorySize = (packageRows + 2) * 9;
        Inventory inventory = Bukkit.createInventory(null, inventorySize, getTitle(player));
        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ", null);
        // Every slot gets filler first, so the later setItem calls replace only the slots that are
        // chosen on purpose; the appearance manager may restyle the filler for each player.
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, plugin().getGuiAppearanceManager().apply(player, "defaults.filler", filler));
        }

        // Nulling the content slots opens them up for the player's items; any slot left without a
        // draft item stays empty rather than showing filler.
        List<Integer> contentSlots = plugin().getPackageManager().getPackageContentSlots();
        for (int slot : contentSlots) {
            inventory.setItem(slot, null);
        }

        // The draft's experience amount is stored apart from its items and is merged in as a
        // visible item by withVisiblePackageExperienceItem, so it takes up a content slot like any
        // other entry.
        int experienceAmount = plugin().getServerLetterManager()
                .getAdminPackageExperienceAmount(player.getUniqueId());
        List<ItemStack> draftContents = plugin().getPackageManager()
                .withVisiblePackageExperienceItem(
                        plugin().getServerLetterManager().getAdminPackageDraftContents(player.getUniqueId()),
                        experienceAmount);
        // Draft entries map to content slots by index, and entries beyond the slot count are not
        // shown. A null or air entry leaves its slot empty but still uses up its index, so later
        // items keep their positions.
        for (int i = 0; i < contentSlots.size() && i < draftContents.size(); i++) {
            ItemStack item = draftContents.get(i);
            if (item == null || item.getType().isAir()) {
                continue;
            }
            // Works on a clone, so the lore and appearance changes below touch only the displayed
            // copy and not the item held in the draft list.
            ItemStack displayItem = item.clone();
            if (plugin().getPackageManager().isPackageExperienceItem(displayItem)) {
                applyComposeExperienceLore(player, displayItem);
                displayItem = plugin().getGuiAppearanceManager().applyRole(player, "experience", displayItem);
            }
            inventory.setItem(contentSlots.get(i), displayItem);
        }

        CodPaymentPrice codPaymentPrice = plugin().getServerLetterManager()
                .getAdminPackageCodPaymentPrice(player.getUniqueId());
        String attachedMessage = plugin().getServerLetterManager().getAdminPackageMessage(player.getUniqueId());
        // Slot 4 is the centre of the top row; its name and first lore line depend on whether the
        // draft has a non-blank message.
        inventory.setItem(4, plugin().getGuiAppearanceManager().applyRole(player, "package-message",
                createMessageButton(player, attachedMessage)));
        boolean codAvailable = plugin().getPackageManager().isAnyCodCurrencyAvailable();
        // The toggles go in slots 3 and 5, on each side of the message button. The second toggle
        // uses its declined-only wording when the stored admin expiration duration is zero or
        // less.
        if (plugin().getServerLetterManager().shouldShowAdminPackageAdminInboxToggles(player)) {
            inventory.setItem(3, plugin().getGuiAppearanceManager().applyRole(player, "return-to-admin",
                    createAdminInboxReturnToggle(player,
                            plugin().getServerLetterManager().isAdminPackageCodPaymentReturnToAdminInbox(player.getUniqueId()),
                            "gui-admin-package-cod-payment-return")));
            inventory.setItem(5, plugin().getGuiAppearanceManager().applyRole(player, "return-to-admin",
                    createAdminInboxReturnToggle(player,
                            plugin().getServerLetterManager().isAdminPackageCodDeclinedExpiredReturnToAdminInbox(player.getUniqueId()),
                            "gui-admin-package-cod-declined-return",
                            plugin().getServerLetterManager().getAdminExpirationDurationSeconds(player.getUniqueId()) <= 0L)));
        }

        int bottomStart = inventorySize - 9;
        int confirmSlot;
        int experienceSlot;
        int codSlot;
        int cancelSlot;
        // With COD available, the four buttons sit at offsets 1, 3, 5 and 7; without it, three
        // buttons sit at offsets 2, 4 and 6, centred in the nine columns. For 45 slots the confirm
        // button goes to slot 37 or 38.
        if (codAvailable) {
            confirmSlot = bottomStart + 1;
            experienceSlot = bottomStart + 3;
            codSlot = bottomStart + 5;
            cancelSlot = bottomStart + 7;
        } else {
            confirmSlot = bottomStart + 2;
            experienceSlot = bottomStart + 4;
            codSlot = -1;
            cancelSlot = bottomStart + 6;
        }

        inventory.setItem(confirmSlot, plugin().getGuiAppearanceManager().applyRole(player, "confirm-package",
                createItem(Material.LIME_WOOL,
                plugin().getMessageManager().getRawMessage(player, "gui-admin-package-send-name"),
                List.of(plugin().getMessageManager().getRawMessage(player, "gui-admin-package-send-lore-1")))));
        inventory.setItem(experienceSlot, plugin().getGuiAppearanceManager().applyRole(player, "experience",
                createExperienceButton(player, experienceAmount)));
        // codSlot is -1 when COD is unavailable, so this placement must stay behind the same
        // check.
        if (codAvailable) {
            inventory.setItem(codSlot, plugin().getGuiAppearanceManager().applyRole(player, "cod",
                    createCodButton(player, codPaymentPrice)));
        }
        inventory.setItem(cancelSlot, plugin().getGuiAppearanceManager().applyRole(player, "cancel",
                createItem(Material.RED_WOOL,
                plugin().getMessageManager().getRawMessage(player, "gui-admin-package-cancel-name"),
                List.of(plugin().getMessageManager().getRawMessage(player, "gui-admin-package-cancel-lore-1")))));

        // Opened only after every slot is set, so the player never sees a half-built menu.
        player.openInventory(inventory);
    }

    /**
     * Takes the meta from the item returned by normalizePackageExperienceClaimLore and replaces
     * its lore with the two compose lines, filling %experience% from the amount stored on the
     * passed item. It then writes that meta back onto the passed item, changing it in place. If
     * there is no meta, the item is left as it is.
     */
    private void applyComposeExperienceLore(Player player, ItemStack item) {
        org.bukkit.inventory.meta.ItemMeta meta = plugin().getPackageManager()
                .normalizePackageExperienceClaimLore(player, item)
                .getItemMeta();
        if (meta == null) {
            return;
        }
        int experienceAmount = plugin().getPackageManager().getPackageExperienceAmount(item);
        meta.setLore(List.of(
                plugin().getMessageManager().getRawMessage(player, "package-experience-compose-item-lore-1")
                        .replace("%experience%", String.valueOf(experienceAmount)),
                plugin().getMessageManager().getRawMessage(player, "package-experience-compose-item-lore-2")));
        item.setItemMeta(meta);
    }

    private ItemStack createExperienceButton(Player player, int packageExperienceAmount) {
        // The button is active only when package experience is enabled and the player holds at
        // least one of the listed admin or package-sending permissions. Otherwise a gray dye
        // placeholder is shown and the amount is left out.
        boolean enabled = plugin().getPackageManager().isPackageExperienceEnabled()
                && (player.hasPermission("mailboxgui.admin")
                || player.hasPermission("mailboxgui.admin.tools.*")
                || player.hasPermission("mailboxgui.admin.tools.sendmail.*")
                || player.hasPermission("mailboxgui.admin.tools.sendmail.package.*")
                || player.hasPermission("mailboxgui.admin.tools.sendmail.package.allmailboxes")
                || player.hasPermission("mailboxgui.admin.tools.sendmail.package.onlinemailboxes")
                || player.hasPermission("mailboxgui.admin.tools.sendmail.package.selectrecipient"));
        if (!enabled) {
            return createItem(Material.GRAY_DYE,
                    plugin().getMessageManager().getRawMessage(player, "package-experience-disabled-name"),
                    List.of(plugin().getMessageManager().getRawMessage(player, "package-experience-disabled-lore-1")));
        }
        return createItem(Material.EXPERIENCE_BOTTLE,
                plugin().getMessageManager().getRawMessage(player, "gui-admin-package-experience-name"),
                List.of(
                        plugin().getMessageManager().getRawMessage(player, "gui-admin-package-experience-lore-1")
                                .replace("%experience%", String.valueOf(packageExperienceAmount)),
                        plugin().getMessageManager().getRawMessage(player, "gui-admin-package-experience-lore-2"),
                        plugin().getMessageManager().getRawMessage(player, "gui-admin-package-experience-lore-3")));
    }

    private ItemStack createMessageButton(Player player, String message) {
        // A null or blank message counts as having no message; the second lore line is the same in
        // both states.
        boolean enabled = message != null && !message.isBlank();
        return createItem(Material.PAPER,
                plugin().getMessageManager().getRawMessage(player,
                        enabled ? "package-message-enabled-name" : "package-message-disabled-name"),
                List.of(
                        plugin().getMessageManager().getRawMessage(player,
                                enabled ? "package-message-enabled-lore-1" : "package-message-disabled-lore-1"),
                        plugin().getMessageManager().getRawMessage(player, "package-message-lore-2")));
    }

    private ItemStack createCodButton(Player player, CodPaymentPrice codPaymentPrice) {
        // A null price is replaced by CodPaymentPrice.empty(). A non-empty price gives a red
        // shulker box whose %price% is filled by the package manager's COD payment parser, and an
        // empty one gives the plain shulker box labelled as off.
        CodPaymentPrice safeCodPaymentPrice = codPaymentPrice == null
                ? CodPaymentPrice.empty()
                : codPaymentPrice.copy();
        if (!safeCodPaymentPrice.isEmpty()) {
            return createItem(Material.RED_SHULKER_BOX,
                    plugin().getMessageManager().getRawMessage(player, "package-cod-enabled-name"),
                    List.of(
                            plugin().getMessageManager().getRawMessage(player, "package-cod-enabled-lore-1")
                                    .replace("%price%", plugin().getPackageManager()
                                            .getCodPaymentParser().formatPrice(player, safeCodPaymentPrice)),
                            plugin().getMessageManager().getRawMessage(player, "package-cod-enabled-lore-2")));
        }
        return createItem(Material.SHULKER_BOX,
                plugin().getMessageManager().getRawMessage(player, "package-cod-off-name"),
                List.of(
                        plugin().getMessageManager().getRawMessage(player, "package-cod-off-lore-1"),
                        plugin().getMessageManager().getRawMessage(player, "package-cod-off-lore-2")));
    }

    private ItemStack createAdminInboxReturnToggle(Player player, boolean enabled, String keyPrefix) {
        // Plain toggle: name and lore come from keyPrefix with the enabled or disabled suffix and
        // the lore-1 to lore-3 suffixes.
        return createAdminInboxReturnToggle(player, enabled, keyPrefix, false);
    }

    /**
     * With declinedOnly, the name and first lore line use "-declined-only" keys, and the plain
     * keys serve as the fallback text passed to GuiText.text. Lore lines 2 and 3 always use
     * the plain keys.
     */
    private ItemStack createAdminInboxReturnToggle(Player player, boolean enabled, String keyPrefix,
            boolean declinedOnly) {
        // The plain name key is built first and is replaced in the declined-only case. For
        // example, keyPrefix "gui-admin-package-cod-declined-return" with enabled true becomes
        // "gui-admin-package-cod-declined-return-declined-only-enabled-name". An ender chest marks
        // the enabled state and a chest the disabled one.
        String nameKey = keyPrefix + (enabled ? "-enabled-name" : "-disabled-name");
        if (declinedOnly) {
            nameKey = keyPrefix + "-declined-only" + (enabled ? "-enabled-name" : "-disabled-name");
        }
        String loreOneKey = declinedOnly ? keyPrefix + "-declined-only-lore-1" : keyPrefix + "-lore-1";
        return createItem(
                enabled ? Material.ENDER_CHEST : Material.CHEST,
                GuiText.text(plugin(), player, nameKey,
                        plugin().getMessageManager().getRawMessage(player, keyPrefix + (enabled ? "-enabled-name" : "-disabled-name"))),
                List.of(
                        GuiText.text(plugin(), player, loreOneKey,
                                plugin().getMessageManager().getRawMessage(player, keyPrefix + "-lore-1")),
                        plugin().getMessageManager().getRawMessage(player, keyPrefix + "-lore-2"),
                        plugin().getMessageManager().getRawMessage(player, keyPrefix + "-lore-3")));
    }

    /**
     * Item types with no meta, such as air, come back without a name or lore. A null lore leaves
     * the default lore in place, and HIDE_ATTRIBUTES keeps attribute lines out of the tooltip.
     */
    private ItemStack createItem(Material material, String name, java.util.List<String> lore) {
        ItemStack item = new ItemStack(material);
        org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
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
