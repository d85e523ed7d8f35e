/*
 * Answers network access questions for mail items with fixed results: any item is usable on this
 * backend, no item has a backend restriction, target descriptions and restriction lore are empty,
 * restricted deletion is refused, and display items pass through unchanged. The plugin argument is
 * not stored.
 */
package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Network delivery access checks.
 *
 * <p>Currently every mail item is usable on every backend and no restrictions are applied.</p>
 */
public class MailNetworkAccessManager {

    public MailNetworkAccessManager(MailboxGUIPlugin plugin) {
    }

    public boolean canUseOnCurrentBackend(ItemStack item) {
        return true;
    }

    public String describeTarget(ItemStack item) {
        return "";
    }

    /**
     * Ignores the viewer and delegates to the one-argument form, so it also returns an empty
     * string.
     */
    public String describeTarget(ItemStack item, Player viewer) {
        return describeTarget(item);
    }

    public List<String> getRestrictionLore(Player viewer, ItemStack item) {
        return List.of();
    }

    public boolean hasBackendRestriction(ItemStack item) {
        return false;
    }

    public boolean canDeleteRestrictedMail(ItemStack item) {
        return false;
    }

    public ItemStack appendRestrictedDeleteAction(Player viewer, ItemStack original, ItemStack display) {
        return display;
    }

    public ItemStack stripRestrictedDeleteAction(Player viewer, ItemStack display) {
        return display;
    }

    public void sendRestrictedMessage(Player player, ItemStack item) {
        // Intentionally no-op.
    }
}
