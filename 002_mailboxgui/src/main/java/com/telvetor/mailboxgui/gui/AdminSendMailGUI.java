/*
 * Builds a three-row menu where an admin picks letter, package or money mail, offering only the
 * types the capability resolved for the ADMIN_TOOLS route allows. The menu is filled with filler,
 * each available type is drawn at the slot chosen by getSlot, and a back button goes at the bottom
 * centre. getSlot is public and depends only on the type and the capability, so the same
 * capability always gives the same mapping from type to slot. The plugin instance is looked up on
 * every use rather than stored.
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
import org.bukkit.plugin.java.JavaPlugin;

public class AdminSendMailGUI {

    public static final String TITLE = "Admin Send Mail";

    /**
     * Three available types sit at 11/13/15. Two sit at 12/14 (TWO_LEFT/TWO_RIGHT). A lone type
     * uses 13.
     */
    private static final int LETTER_SLOT = 11;
    private static final int PACKAGE_SLOT = 13;
    private static final int MONEY_SLOT = 15;
    private static final int TWO_LEFT_SLOT = 12;
    private static final int TWO_RIGHT_SLOT = 14;
    /**
     * Slot 22 is the centre of the bottom row in the 27-slot menu.
     */
    private static final int BACK_SLOT = 22;

    /**
     * Resolved through JavaPlugin.getPlugin on each call, so the class needs no constructor
     * argument.
     */
    private MailboxGUIPlugin plugin() {
        return JavaPlugin.getPlugin(MailboxGUIPlugin.class);
    }

    public String getTitle(Player player) {
        return plugin().getMessageManager().getRawMessage(player, "gui-admin-sendmail-title");
    }

    public void open(Player player) {
        open(player, plugin().getMailSendCapabilityResolver().resolve(player, MailSendRoute.ADMIN_TOOLS));
    }

    /**
     * A null capability is resolved again for the ADMIN_TOOLS route, so the later isAvailable
     * calls always have an object.
     */
    public void open(Player player, MailSendCapability capability) {
        MailSendCapability safeCapability = capability == null
                ? plugin().getMailSendCapabilityResolver().resolve(player, MailSendRoute.ADMIN_TOOLS)
                : capability;
        boolean letterEnabled = safeCapability.isAvailable(MailSendType.LETTER);
        boolean packageEnabled = safeCapability.isAvailable(MailSendType.PACKAGE);
        boolean moneyEnabled = safeCapability.isAvailable(MailSendType.MONEY_MAIL);

        // Every slot gets filler first, so unavailable types leave filler rather than an empty
        // slot.
        Inventory inventory = Bukkit.createInventory(null, 27, getTitle(player));
        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ", null);
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, plugin().getGuiAppearanceManager().apply(player, "defaults.filler", filler));
        }

        // Each type's slot depends on how many types are available, which is why the whole
        // capability is passed to getSlot.
        if (letterEnabled) {
            inventory.setItem(getSlot(MailSendType.LETTER, safeCapability), plugin().getGuiAppearanceManager().apply(
                    player,
                    "mail.paper-letter",
                    createItem(
                    Material.PAPER,
                    plugin().getMessageManager().getRawMessage(player, "gui-admin-sendmail-letter-name"),
                    List.of(
                            plugin().getMessageManager().getRawMessage(player, "gui-admin-sendmail-letter-lore-1"),
                            plugin().getMessageManager().getRawMessage(player, "gui-admin-sendmail-letter-lore-2")
                    )
                    )
            ));
        }

        if (packageEnabled) {
            inventory.setItem(getSlot(MailSendType.PACKAGE, safeCapability), plugin().getGuiAppearanceManager().apply(
                    player,
                    "mail.standard-package",
                    createItem(
                    Material.SHULKER_BOX,
                    plugin().getMessageManager().getRawMessage(player, "gui-admin-sendmail-package-name"),
                    List.of(
                            plugin().getMessageManager().getRawMessage(player, "gui-admin-sendmail-package-lore-1"),
                            plugin().getMessageManager().getRawMessage(player, "gui-admin-sendmail-package-lore-2")
                    )
                    )
            ));
        }

        if (moneyEnabled) {
            inventory.setItem(getSlot(MailSendType.MONEY_MAIL, safeCapability), plugin().getGuiAppearanceManager().apply(
                    player,
                    "mail.money-mail",
                    createItem(
                    Material.GOLD_NUGGET,
                    plugin().getMessageManager().getRawMessage(player, "gui-admin-sendmail-money-name"),
                    List.of(
                            plugin().getMessageManager().getRawMessage(player, "gui-admin-sendmail-money-lore-1"),
                            plugin().getMessageManager().getRawMessage(player, "gui-admin-sendmail-money-lore-2")
                    )
                    )
            ));
        }

        // The back button is placed whatever the capability, so the menu always has an exit.
        inventory.setItem(BACK_SLOT, plugin().getGuiAppearanceManager().applyRole(
                player,
                "back",
                createItem(
                Material.BARRIER,
                plugin().getMessageManager().getRawMessage(player, "gui-common-back-name"),
                List.of(plugin().getMessageManager().getRawMessage(player, "gui-common-back-lore-1"))
                )
        ));

        player.openInventory(inventory);
    }

    /**
     * Counts the available types and centres them. With all three, the slots are 11/13/15. With
     * letter+package or letter+money, the letter goes to 12 and the other to 14. With
     * package+money, the package goes to 12 and money to 14. With one or none, or a null
     * capability, every type maps to 13.
     */
    public int getSlot(MailSendType type, MailSendCapability capability) {
        boolean letterEnabled = capability != null && capability.isAvailable(MailSendType.LETTER);
        boolean packageEnabled = capability != null && capability.isAvailable(MailSendType.PACKAGE);
        boolean moneyEnabled = capability != null && capability.isAvailable(MailSendType.MONEY_MAIL);
        int availableCount = (letterEnabled ? 1 : 0) + (packageEnabled ? 1 : 0) + (moneyEnabled ? 1 : 0);

        if (availableCount >= 3) {
            return switch (type) {
                case LETTER -> LETTER_SLOT;
                case PACKAGE -> PACKAGE_SLOT;
                case MONEY_MAIL -> MONEY_SLOT;
            };
        }
        // In the two-type cases, any type other than the left-hand one gets 14, including a type
        // that is not available.
        if (availableCount == 2) {
            if (letterEnabled && packageEnabled) {
                return type == MailSendType.LETTER ? TWO_LEFT_SLOT : TWO_RIGHT_SLOT;
            }
            if (letterEnabled && moneyEnabled) {
                return type == MailSendType.LETTER ? TWO_LEFT_SLOT : TWO_RIGHT_SLOT;
            }
            return type == MailSendType.PACKAGE ? TWO_LEFT_SLOT : TWO_RIGHT_SLOT;
        }
        return PACKAGE_SLOT;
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
