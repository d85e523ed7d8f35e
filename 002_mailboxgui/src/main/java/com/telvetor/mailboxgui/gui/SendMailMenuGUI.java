/*
 * Builds the send-mail chooser: it works out which of letter, package and money mail the player
 * may send through the PLAYER_GUI route, and places only those buttons. resolveSlot centres the
 * available buttons in the middle row, and getSlot exposes the same placement so a click can be
 * mapped back to a send type. A header book sits at slot 4 and a back button at BACK_SLOT. The
 * package lore also changes with whether the package manager reports cash-on-delivery as
 * available.
 */
package com.telvetor.mailboxgui.gui;

import com.telvetor.mailboxgui.MailboxGUIPlugin;
import com.telvetor.mailboxgui.model.MailSendCapability;
import com.telvetor.mailboxgui.model.MailSendRoute;
import com.telvetor.mailboxgui.model.MailSendType;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class SendMailMenuGUI {
    public static final String TITLE = "Send Mail";

    private static final int LETTER_SLOT = 11;
    private static final int PACKAGE_SLOT = 13;
    private static final int MONEY_SLOT = 15;
    /**
     * Slots 12 and 14 are used whenever exactly two send types are shown, whichever two they are,
     * not only when money mail is missing.
     */
    private static final int NO_ECONOMY_LETTER_SLOT = 12;
    private static final int NO_ECONOMY_PACKAGE_SLOT = 14;
    private static final int BACK_SLOT = 22;

    private final MailboxGUIPlugin plugin;

    public SendMailMenuGUI(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
    }

    public String getTitle(Player player) {
        return plugin.getMessageManager().getRawMessage(player, "gui-sendmail-title");
    }

    public void open(Player player) {
        // Resolves the capability for the PLAYER_GUI route, then hands it to the other overload.
        this.open(player, plugin.getMailSendCapabilityResolver().resolve(player, MailSendRoute.PLAYER_GUI));
    }

    public void open(Player player, MailSendCapability capability) {
        // A null capability is resolved again for PLAYER_GUI, so the rest of the method always has
        // a non-null value to query.
        MailSendCapability safeCapability = capability != null
                ? capability
                : plugin.getMailSendCapabilityResolver().resolve(player, MailSendRoute.PLAYER_GUI);
        boolean letterAvailable = safeCapability.isAvailable(MailSendType.LETTER);
        boolean packageAvailable = safeCapability.isAvailable(MailSendType.PACKAGE);
        boolean moneyAvailable = safeCapability.isAvailable(MailSendType.MONEY_MAIL);
        // COD availability is checked separately from the send capability. A missing package
        // manager counts as no COD.
        boolean codAvailable = plugin.getPackageManager() != null && plugin.getPackageManager().isCodAvailable();
        // Slots are resolved for all three types, even ones that will not be placed, because
        // resolveSlot depends on the whole capability.
        int letterSlot = this.resolveSlot(MailSendType.LETTER, safeCapability);
        int packageSlot = this.resolveSlot(MailSendType.PACKAGE, safeCapability);
        int moneySlot = this.resolveSlot(MailSendType.MONEY_MAIL, safeCapability);
        Inventory inventory = Bukkit.createInventory(null, 27, this.getTitle(player));
        ItemStack filler = this.createItem(Material.GRAY_STAINED_GLASS_PANE, " ", null);
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, plugin.getGuiAppearanceManager().apply(player, "defaults.filler", filler));
        }

        // Slot 4 is the centre of the top row and holds the header, independent of which send
        // types are available.
        inventory.setItem(4, plugin.getGuiAppearanceManager().applyRole(player, "info", this.createItem(
                Material.BOOK,
                plugin.getMessageManager().getRawMessage(player, "gui-sendmail-header-name"),
                List.of(
                        plugin.getMessageManager().getRawMessage(player, "gui-sendmail-header-lore-1"),
                        plugin.getMessageManager().getRawMessage(player, "gui-sendmail-header-lore-2")
                )
        )));

        if (letterAvailable) {
            inventory.setItem(letterSlot, plugin.getGuiAppearanceManager().applyRole(player, "letter", this.createItem(
                    Material.PAPER,
                    plugin.getMessageManager().getRawMessage(player, "gui-sendmail-letter-name"),
                    List.of(
                            plugin.getMessageManager().getRawMessage(player, "gui-sendmail-letter-lore-1"),
                            plugin.getMessageManager().getRawMessage(player, "gui-sendmail-letter-lore-2")
                    )
            )));
        }
        List<String> packageLore = codAvailable
                ? List.of(
                plugin.getMessageManager().getRawMessage(player, "gui-sendmail-package-lore-1"),
                plugin.getMessageManager().getRawMessage(player, "gui-sendmail-package-lore-2"),
                plugin.getMessageManager().getRawMessage(player, "gui-sendmail-package-lore-3"))
                : List.of(
                plugin.getMessageManager().getRawMessage(player, "gui-sendmail-package-lore-2"),
                plugin.getMessageManager().getRawMessage(player, "gui-sendmail-package-lore-3"));
        if (packageAvailable) {
            inventory.setItem(packageSlot, plugin.getGuiAppearanceManager().applyRole(player, "package", this.createItem(
                    Material.SHULKER_BOX,
                    plugin.getMessageManager().getRawMessage(player, "gui-sendmail-package-name"),
                    packageLore
            )));
        }
        if (moneyAvailable) {
            inventory.setItem(moneySlot, plugin.getGuiAppearanceManager().applyRole(player, "money", this.createItem(
                    Material.GOLD_NUGGET,
                    plugin.getMessageManager().getRawMessage(player, "gui-sendmail-money-name"),
                    List.of(
                            plugin.getMessageManager().getRawMessage(player, "gui-sendmail-money-lore-1"),
                            plugin.getMessageManager().getRawMessage(player, "gui-sendmail-money-lore-2")
                    )
            )));
        }
        inventory.setItem(BACK_SLOT, plugin.getGuiAppearanceManager().applyRole(player, "back", this.createItem(
                Material.BARRIER,
                plugin.getMessageManager().getRawMessage(player, "gui-common-back-name"),
                List.of(plugin.getMessageManager().getRawMessage(player, "gui-common-back-lore-1"))
        )));

        player.openInventory(inventory);
    }

    /**
     * Gives the same result as the placement in open only when it is passed the same capability. A
     * capability resolved at a different moment may shift the buttons.
     */
    public int getSlot(MailSendType type, MailSendCapability capability) {
        return this.resolveSlot(type, capability);
    }

    // Keeps the available send buttons centred in the middle row.
    private int resolveSlot(MailSendType type, MailSendCapability capability) {
        // A null capability counts as none available. With all three available, the buttons go to
        // 11, 13 and 15. With two, they go to 12 and 14: letter takes 12 when present, otherwise
        // package takes 12 and money takes 14. With one or none, the result is the centre slot 13.
        boolean letter = capability != null && capability.isAvailable(MailSendType.LETTER);
        boolean pack = capability != null && capability.isAvailable(MailSendType.PACKAGE);
        boolean money = capability != null && capability.isAvailable(MailSendType.MONEY_MAIL);
        int count = (letter ? 1 : 0) + (pack ? 1 : 0) + (money ? 1 : 0);

        if (count >= 3) {
            return switch (type) {
                case LETTER -> LETTER_SLOT;
                case PACKAGE -> PACKAGE_SLOT;
                case MONEY_MAIL -> MONEY_SLOT;
            };
        }
        if (count == 2) {
            // Example with letter and package only: letter gets 12 and any other type gets 14.
            if (letter && pack) return type == MailSendType.LETTER ? NO_ECONOMY_LETTER_SLOT : NO_ECONOMY_PACKAGE_SLOT;
            if (letter && money) return type == MailSendType.LETTER ? NO_ECONOMY_LETTER_SLOT : NO_ECONOMY_PACKAGE_SLOT;
            // Reached only when letter is unavailable, so package goes to 12 and any other type to
            // 14.
            return type == MailSendType.PACKAGE ? NO_ECONOMY_LETTER_SLOT : NO_ECONOMY_PACKAGE_SLOT;
        }
        // A single available type sits in the centre slot 13. This value is also returned when
        // none are available.
        return PACKAGE_SLOT;
    }

    /**
     * A null lore is skipped and HIDE_ATTRIBUTES hides attribute tooltip lines. If the meta is
     * null, a bare item is returned.
     */
    private ItemStack createItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore != null) meta.setLore(lore);
            meta.addItemFlags(new ItemFlag[]{ItemFlag.HIDE_ATTRIBUTES});
            item.setItemMeta(meta);
        }
        return item;
    }
}
