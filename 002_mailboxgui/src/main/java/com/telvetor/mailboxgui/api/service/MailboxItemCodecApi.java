package com.telvetor.mailboxgui.api.service;

import com.telvetor.mailboxgui.api.spi.CustomItemCodec;

import java.util.List;

import org.bukkit.inventory.ItemStack;

/**
 * Contract for registering custom item codecs.
 */
public interface MailboxItemCodecApi {

    /**
     * Registers one custom item codec.
     *
     * @param codec codec to register
     * @return whether registration was accepted
     */
    boolean register(CustomItemCodec codec);

    /**
     * Removes a registered custom item codec.
     *
     * @param codecId ID reported by the codec
     * @return whether an active registration was removed
     */
    boolean unregister(String codecId);

    /**
     * Returns the IDs of all active custom item codecs.
     *
     * @return codec IDs
     */
    List<String> getRegisteredCodecIds();

    /**
     * Prepares an item for storage.
     *
     * @param item original item
     * @return storage item
     */
    ItemStack prepareForStorage(ItemStack item);

    /**
     * Restores an item previously prepared for storage.
     *
     * @param item storage item
     * @return restored item
     */
    ItemStack restoreAfterStorage(ItemStack item);

    /**
     * Returns whether an item can be used by the current backend server.
     *
     * @param item item to evaluate
     * @return whether the item fits this server
     */
    boolean isSupportedOnCurrentBackend(ItemStack item);
}
