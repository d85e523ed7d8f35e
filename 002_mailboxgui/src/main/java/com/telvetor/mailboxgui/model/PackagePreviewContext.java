/*
 * Read-only record of one package preview: the page, the mail id and the package item. The item is
 * cloned when stored and again on every read, so callers can never change the stored stack.
 */
package com.telvetor.mailboxgui.model;

import org.bukkit.inventory.ItemStack;

public class PackagePreviewContext {
    private final int page;
    private final String mailId;
    private final ItemStack packageItem;

    public PackagePreviewContext(int page, String mailId, ItemStack packageItem) {
        this.page = page;
        this.mailId = mailId;
        this.packageItem = packageItem == null ? null : packageItem.clone();
    }

    public int getPage() {
        return page;
    }

    public String getMailId() {
        return mailId;
    }

    public ItemStack getPackageItem() {
        return packageItem == null ? null : packageItem.clone();
    }
}
