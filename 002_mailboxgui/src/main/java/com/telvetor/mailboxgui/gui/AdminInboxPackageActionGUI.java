/*
 * Shows an admin the contents of one package item in a chest inventory, with a bottom control row
 * holding an info book, a take-contents chest and a back barrier. The inventory height is the
 * configured package rows plus two, and the control slots are derived from the actual inventory
 * size. Content entries come from the package manager. Null or unsupported entries get
 * placeholders, and experience items are summed into the info book. isTitle matches a title
 * against every locale so the view is recognised whatever language it was opened in.
 */
package com.telvetor.mailboxgui.gui;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.manager.PackageManager;
import com.telvetor.mailboxgui.model.AdminInboxPackageActionContext;
import com.telvetor.mailboxgui.model.CodPaymentPrice;
import com.telvetor.mailboxgui.model.InternalMailType;
import com.telvetor.mailboxgui.model.MailboxGUILocale;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class AdminInboxPackageActionGUI {
    private MailboxGUIPlugin plugin() {
        return JavaPlugin.getPlugin(MailboxGUIPlugin.class);
    }

    /**
     * The control slots are offsets 2, 4 and 6 into the last row. For a 45-slot inventory, the
     * bottom row starts at 36, giving info 38, take 40 and back 42.
     */
    public int getInfoSlot(Inventory inventory) {
        return getBottomStart(inventory) + 2;
    }

    public int getTakeSlot(Inventory inventory) {
        return getBottomStart(inventory) + 4;
    }

    public int getCancelSlot(Inventory inventory) {
        return getBottomStart(inventory) + 6;
    }

    private int getBottomStart(Inventory inventory) {
        // A null inventory falls back to 45, the start of the last row of a six-row chest.
        // Math.max keeps the start at zero or above for inventories under nine slots.
        return inventory == null ? 45 : Math.max(0, inventory.getSize() - 9);
    }

    public String getTitle(Player player) {
        return plugin().getMessageManager().getRawMessage(player, "gui-admin-package-view-title");
    }

    /**
     * Null never matches. Otherwise each locale's colorized title is compared exactly, so a title
     * differing only in colour codes does not match.
     */
    public boolean isTitle(String title) {
        if (title == null) {
            return false;
        }
        for (MailboxGUILocale locale : MailboxGUILocale.values()) {
            String localized = getLocaleMessage(locale, "gui-admin-package-view-title");
            if (title.equals(localized)) {
                return true;
            }
        }
        return false;
    }

    public void open(Player player, ItemStack packageItem, String targetName, AdminInboxPackageActionContext context) {
        int packageRows = plugin().getPackageManager().getPackageSizeRows();
        // With 3 package rows this gives (3 + 2) * 9 = 45 slots, and the controls land in the last
        // row.
        int inventorySize = (packageRows + 2) * 9;
        Inventory inventory = Bukkit.createInventory(null, inventorySize, getTitle(player));
        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ", null);
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, plugin().getGuiAppearanceManager().apply(player, "defaults.filler", filler));
        }

        List<ItemStack> contents = plugin().getPackageManager().getPackageInspectionContents(packageItem);
        List<Integer> contentSlots = plugin().getPackageManager().getPackageContentSlots();
        // Content slots are emptied after the filler pass, so package positions with nothing in
        // them show as blank rather than glass.
        for (int slot : contentSlots) {
            inventory.setItem(slot, null);
        }
        int experience = 0;
        if (contents != null) {
            // The loop runs over the content slots, not the contents. An index past the end of the
            // contents list leaves its slot empty, while a null entry inside the list gets a
            // placeholder.
            for (int i = 0; i < contentSlots.size(); i++) {
                ItemStack content = i < contents.size() ? contents.get(i) : null;
                // Unsupported entries are shown as placeholders rather than as the real item, and
                // the check receives the package, index and item.
                if (i < contents.size() && (content == null || plugin().getPackageManager().isUnsupportedPackageContent(packageItem, i, content))) {
                    inventory.setItem(contentSlots.get(i), plugin().getPackageManager().createUnsupportedPackageContentPlaceholder(player, packageItem, i, content));
                } else if (content != null && !content.getType().isAir() && !isPackageViewFiller(content)) {
                    // The clone keeps lore normalization and role styling from altering the stack
                    // returned by the package manager.
                    ItemStack displayItem = content.clone();
                    if (plugin().getPackageManager().isPackageExperienceItem(content)) {
                        // Experience from every experience item in the package is added up; two
                        // items of 10 and 25 give 35 in the info book.
                        experience += plugin().getPackageManager().getPackageExperienceAmount(content);
                        displayItem = plugin().getPackageManager().normalizePackageExperienceClaimLore(player, displayItem);
                        displayItem = plugin().getGuiAppearanceManager().applyRole(player, "experience", displayItem);
                    }
                    inventory.setItem(contentSlots.get(i), displayItem);
                }
            }
        }

        // The info item is built after the loop because it needs the summed experience.
        inventory.setItem(getInfoSlot(inventory), plugin().getGuiAppearanceManager().applyRole(player, "info", createInfoItem(player, packageItem, targetName, context, experience)));
        inventory.setItem(getTakeSlot(inventory), plugin().getGuiAppearanceManager().applyRole(player, "take-contents", createItem(Material.CHEST, plugin().getMessageManager().getRawMessage(player, "gui-admin-package-view-take-name"),
                List.of(plugin().getMessageManager().getRawMessage(player, "gui-admin-package-view-take-lore-2"),
                        plugin().getMessageManager().getRawMessage(player, "gui-admin-package-view-take-lore-1")))));
        inventory.setItem(getCancelSlot(inventory), plugin().getGuiAppearanceManager().applyRole(player, "back", createItem(Material.BARRIER,
                plugin().getMessageManager().getRawMessage(player, "gui-common-back-name"),
                List.of(plugin().getMessageManager().getRawMessage(player, "gui-admin-package-view-cancel-lore-1")))));
        player.openInventory(inventory);
    }

    /**
     * Lore order is fixed: target, sender, sent date, type and experience always appear. The COD,
     * expiration, expired and return-reason lines follow only when their data is present.
     */
    private ItemStack createInfoItem(Player player, ItemStack packageItem, String targetName, AdminInboxPackageActionContext context, int experience) {
        PackageManager packageManager = plugin().getPackageManager();
        List<String> lore = new ArrayList<>();
        lore.add(plugin().getMessageManager().getRawMessage(player, "gui-admin-package-view-info-target")
                .replace("%target%", valueOrUnknown(player, targetName)));
        lore.add(plugin().getMessageManager().getRawMessage(player, "gui-admin-package-view-info-sender")
                .replace("%sender%", valueOrUnknown(player, packageManager.getSenderName(packageItem))));
        lore.add(plugin().getMessageManager().getRawMessage(player, "gui-admin-package-view-info-sent")
                .replace("%date%", formatDate(player, plugin().getMailMetadataManager().getSentAtMillis(packageItem))));
        lore.add(plugin().getMessageManager().getRawMessage(player, "gui-admin-package-view-info-type")
                .replace("%type%", formatType(player, plugin().getMailMetadataManager().getMailType(packageItem))));
        lore.add(plugin().getMessageManager().getRawMessage(player, "gui-admin-package-view-info-experience")
                .replace("%experience%", String.valueOf(experience)));
        CodPaymentPrice price = packageManager.getCodPaymentPrice(packageItem);
        // The Vault and item-currency lines are independent. The extra combined line appears only
        // when the price has both parts.
        if (price.hasVaultAmount()) {
            lore.add(plugin().getMessageManager().getRawMessage(player, "gui-admin-package-view-info-cod-vault")
                    .replace("%amount%", formatVault(price.getVaultAmount())));
        }
        if (price.hasItemCurrency()) {
            lore.add(plugin().getMessageManager().getRawMessage(player, "gui-admin-package-view-info-cod-items")
                    .replace("%count%", String.valueOf(price.getItemCurrencySlotCount())));
        }
        if (price.hasVaultAmount() && price.hasItemCurrency()) {
            lore.add(plugin().getMessageManager().getRawMessage(player, "gui-admin-package-view-info-cod-combined"));
        }
        long expiresAt = plugin().getMailMetadataManager().getExpirationTimestampMillis(packageItem);
        // A timestamp of zero or below means no expiration line. Remaining time is clamped at
        // zero, so an already passed date shows zero rather than a negative duration.
        if (expiresAt > 0L) {
            lore.add(plugin().getMessageManager().getRawMessage(player, "gui-admin-package-view-info-expiration")
                    .replace("%date%", formatDate(player, expiresAt))
                    .replace("%remaining%", plugin().getMailNotificationManager().formatRemainingDuration(player, Math.max(0L, expiresAt - System.currentTimeMillis()))));
        }
        // The expired line is decided by the metadata manager separately from the timestamp check
        // above, so both lines can appear together.
        if (plugin().getMailMetadataManager().isExpired(packageItem)) {
            lore.add(plugin().getMessageManager().getRawMessage(player, "gui-admin-package-view-info-expired"));
        }
        String returnReason = plugin().getMailMetadataManager().getCodReturnReason(packageItem);
        // Null or blank reasons add nothing; otherwise the renderer formats the raw reason for the
        // viewer.
        if (returnReason != null && !returnReason.isBlank()) {
            lore.add(plugin().getMessageManager().getRawMessage(player, "gui-admin-package-view-info-return")
                    .replace("%reason%", plugin().getMailDisplayRenderer().formatReturnReason(player, returnReason)));
        }

        return createItem(Material.BOOK, plugin().getMessageManager().getRawMessage(player, "gui-admin-package-view-info-name"), lore);
    }

    private String formatType(Player viewer, InternalMailType type) {
        // A null type is shown as a plain package. The switch expression must cover every enum
        // constant, so a new mail type will not compile until it gets a key here.
        String key = switch (type == null ? InternalMailType.PACKAGE : type) {
            case PAPER_LETTER -> "mail-type-letter";
            case BOOK_LETTER -> "mail-type-book-letter";
            case PACKAGE -> "mail-type-package";
            case COD_PACKAGE -> "mail-type-cod-package";
            case RETURNED_COD_PACKAGE -> "mail-type-returned-cod-package";
            case COD_ITEM_CURRENCY_PAYMENT -> "mail-type-cod-item-currency-payment";
            case MONEY_MAIL -> "mail-type-money-mail";
            case LEGACY_UNKNOWN -> "gui-common-unknown";
        };
        return plugin().getMessageManager().getRawMessage(viewer, key);
    }

    private String formatVault(double amount) {
        // Uses the economy hook's formatting when it exists and is available. Otherwise it prints
        // two decimals with Locale.US so the separator is always a dot, for example 12.5 becomes
        // "12.50".
        if (plugin().getEconomyHookManager() != null && plugin().getEconomyHookManager().isAvailable()) {
            return plugin().getEconomyHookManager().format(amount);
        }
        return String.format(Locale.US, "%.2f", amount);
    }

    private String formatDate(Player viewer, long millis) {
        // Zero or negative times print the localized unknown text instead of a date.
        if (millis <= 0L) {
            return plugin().getMessageManager().getRawMessage(viewer, "gui-common-unknown");
        }
        return plugin().getMailLoreManager().formatServerTime(viewer, millis);
    }

    private String valueOrUnknown(Player viewer, String value) {
        // Null or blank values become the unknown text; other values have colour codes stripped so
        // names show plain.
        return value == null || value.isBlank() ? plugin().getMessageManager().getRawMessage(viewer, "gui-common-unknown") : ChatColor.stripColor(value);
    }

    /**
     * An item counts as filler only if its control material is black or gray glass and it has a
     * display name that is blank once colours are removed. An unnamed glass pane in a package is
     * therefore still shown.
     */
    private boolean isPackageViewFiller(ItemStack item) {
        if (item == null) {
            return false;
        }
        Material originalMaterial = plugin().getGuiAppearanceManager().getControlMaterial(item);
        if (originalMaterial != Material.BLACK_STAINED_GLASS_PANE && originalMaterial != Material.GRAY_STAINED_GLASS_PANE) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return meta != null
                && meta.hasDisplayName()
                && ChatColor.stripColor(meta.getDisplayName()).isBlank();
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

    /**
     * Reads "messages." plus the path from the locale's config. When the config or key is missing,
     * it falls back to the default raw message. The result is colorized so it compares equal to
     * titles built from colorized messages.
     */
    private String getLocaleMessage(MailboxGUILocale locale, String path) {
        YamlConfiguration config = plugin().getMessageManager().getLocaleConfig(locale);
        String value = config == null ? null : config.getString("messages." + path);
        if (value == null) {
            value = plugin().getMessageManager().getRawMessage(path);
        }
        return plugin().getMessageManager().colorize(value);
    }
}
