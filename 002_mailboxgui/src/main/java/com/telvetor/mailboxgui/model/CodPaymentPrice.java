/*
 * Mutable COD price made of a vault amount, kept at zero or above, and a list of item stacks used
 * as currency. The constructor and setter store clones and drop null and air stacks, and the
 * getter hands out clones, so outside code never holds the stored stacks. copy builds an
 * independent price through the same path.
 */
package com.telvetor.mailboxgui.model;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;

public class CodPaymentPrice {

    private double vaultAmount;
    private List<ItemStack> itemCurrencyContents;

    public CodPaymentPrice() {
        this.vaultAmount = 0D;
        this.itemCurrencyContents = new ArrayList<>();
    }

    public CodPaymentPrice(double vaultAmount, List<ItemStack> itemCurrencyContents) {
        // Negative amounts are clamped, so new CodPaymentPrice(-5, items) holds 0.
        this.vaultAmount = Math.max(0D, vaultAmount);
        setItemCurrencyContents(itemCurrencyContents);
    }

    public static CodPaymentPrice empty() {
        return new CodPaymentPrice();
    }

    public static CodPaymentPrice vaultOnly(double vaultAmount) {
        return new CodPaymentPrice(vaultAmount, null);
    }

    public double getVaultAmount() {
        return vaultAmount;
    }

    public void setVaultAmount(double vaultAmount) {
        this.vaultAmount = Math.max(0D, vaultAmount);
    }

    public boolean hasVaultAmount() {
        return vaultAmount > 0D;
    }

    public List<ItemStack> getItemCurrencyContents() {
        List<ItemStack> copy = new ArrayList<>();
        // Returns clones in a new list, so edits by the caller do not change this price.
        for (ItemStack item : itemCurrencyContents) {
            copy.add(item == null ? null : item.clone());
        }
        return copy;
    }

    public void setItemCurrencyContents(List<ItemStack> itemCurrencyContents) {
        this.itemCurrencyContents = new ArrayList<>();
        if (itemCurrencyContents == null) {
            return;
        }
        for (ItemStack item : itemCurrencyContents) {
            if (item == null || item.getType().isAir()) {
                continue;
            }
            this.itemCurrencyContents.add(item.clone());
        }
    }

    public boolean hasItemCurrency() {
        return !itemCurrencyContents.isEmpty();
    }

    public int getItemCurrencySlotCount() {
        int count = 0;
        for (ItemStack item : itemCurrencyContents) {
            // Because setItemCurrencyContents already drops null and air stacks, this count equals
            // the list size.
            if (item == null || item.getType().isAir()) {
                continue;
            }
            count++;
        }
        return count;
    }

    public boolean isEmpty() {
        // A price is empty only when the amount is 0 and no currency stacks remain.
        return !hasVaultAmount() && !hasItemCurrency();
    }

    public void clear() {
        this.vaultAmount = 0D;
        this.itemCurrencyContents.clear();
    }

    public CodPaymentPrice copy() {
        return new CodPaymentPrice(vaultAmount, itemCurrencyContents);
    }
}
