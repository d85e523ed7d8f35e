/*
 * Plug-in hook for items: supports selects ItemStacks, which are converted before storage and
 * restored after; the backend check defaults to true.
 */
package com.telvetor.mailboxgui.api.spi;

import org.bukkit.inventory.ItemStack;

public interface CustomItemCodec {
    String getId();

    int getPriority();

    boolean supports(ItemStack item);

    ItemStack prepareForStorage(ItemStack item);

    ItemStack restoreAfterStorage(ItemStack item);

    default boolean isSupportedOnCurrentBackend(ItemStack item) {
        return true;
    }
}
