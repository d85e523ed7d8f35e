package com.telvetor.mailboxgui.integration;

import java.util.regex.Pattern;

import dev.lone.itemsadder.api.CustomStack;

import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;

/**
 * Turns a gui.yml itemsadder-item id into ItemsAdder's item. ItemsAdder is optional, so its API is
 * only called while the plug-in is enabled; a LinkageError from a different ItemsAdder version goes
 * to the caller, which keeps the built-in icon.
 */
public final class ItemsAdderItemResolver {
    /** ItemsAdder's "namespace:id" form, with the characters of a namespaced key. */
    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    private ItemsAdderItemResolver() {
    }

    /**
     * Only lowercase ids with exactly one colon match, so "MyPack:Sword" is invalid and never
     * reaches ItemsAdder.
     */
    public static boolean isValidId(String id) {
        return id != null && ID.matcher(id).matches();
    }

    /** Null when ItemsAdder is not enabled or does not know the id (yet). */
    public static ItemStack resolve(PluginManager pluginManager, String namespacedId) {
        // The id is checked and the enabled check comes first, so ItemsAdder's classes are only
        // touched while it is running.
        if (!isValidId(namespacedId) || !pluginManager.isPluginEnabled("ItemsAdder")) return null;
        CustomStack stack = CustomStack.getInstance(namespacedId);
        // The caller rewrites the stack's meta, so it gets a copy rather than ItemsAdder's item.
        return stack == null ? null : stack.getItemStack().clone();
    }
}
