package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;

import java.math.BigDecimal;
import java.util.Locale;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Money mail and cash-on-delivery go through Vault's Economy service. The provider is looked up at
 * start and again on every reload, since economy plug-ins can be swapped. Without Vault or without
 * a registered economy, isAvailable() is false and no money moves: the checks and transfers
 * answer false.
 */
public class EconomyHookManager {
    private final MailboxGUIPlugin plugin;
    /**
     * Null whenever Vault or a registered provider is missing; every method that touches it checks
     * isAvailable() first.
     */
    private Economy economy;

    public EconomyHookManager(MailboxGUIPlugin plugin) {
        this.plugin = plugin;
        refresh();
    }

    public void refresh() {
        // Vault's classes exist only when Vault is installed, so the services manager is asked
        // for its Economy type only after that check.
        if (plugin.getServer().getPluginManager().getPlugin("Vault") == null) {
            economy = null;
            return;
        }
        RegisteredServiceProvider<Economy> registration =
                plugin.getServer().getServicesManager().getRegistration(Economy.class);
        // Vault can be installed with no economy plug-in registered, so a missing registration is
        // normal and leaves the hook unavailable.
        economy = registration == null ? null : registration.getProvider();
    }

    public boolean isAvailable() {
        // A provider that is registered but reports itself disabled also counts as unavailable.
        return economy != null && economy.isEnabled();
    }

    /**
     * A money.custom-format from config.yml is used whether or not an economy is hooked, because
     * typed amounts are read back by stripping that format's text. Otherwise the economy's own
     * format applies, and without one the amount with two decimals.
     */
    public String format(double amount) {
        String customFormat = plugin.getConfig().getString("money.custom-format", "");
        if (customFormat != null && !customFormat.isBlank()) {
            // With an amount of 2.50, %raw_amount% becomes "2.5" and %amount% becomes "2.50".
            // Without an economy, both currency placeholders become empty.
            return customFormat
                    .replace("%raw_amount%", BigDecimal.valueOf(amount).stripTrailingZeros().toPlainString())
                    .replace("%amount%", String.format(Locale.US, "%.2f", amount))
                    .replace("%currency_singular%", getCurrencyNameSingular())
                    .replace("%currency_plural%", getCurrencyNamePlural());
        }
        if (isAvailable()) return economy.format(amount);
        // Locale.US keeps the decimal point a dot on any server locale, e.g. 5 gives "5.00".
        return String.format(Locale.US, "%.2f", amount);
    }

    public boolean has(OfflinePlayer player, double amount) {
        return isAvailable() && economy.has(player, amount);
    }

    public boolean withdraw(OfflinePlayer player, double amount) {
        // False both when no economy is hooked and when the provider refuses the withdrawal, so
        // callers cannot tell the two apart.
        return isAvailable() && economy.withdrawPlayer(player, amount).transactionSuccess();
    }

    public boolean deposit(OfflinePlayer player, double amount) {
        return isAvailable() && economy.depositPlayer(player, amount).transactionSuccess();
    }

    /** Empty without an economy, so a custom format's currency placeholder simply disappears. */
    public String getCurrencyNameSingular() {
        return isAvailable() ? economy.currencyNameSingular() : "";
    }

    public String getCurrencyNamePlural() {
        return isAvailable() ? economy.currencyNamePlural() : "";
    }
}
