/* Stand-in for the Vault API type net.milkbowl.vault.economy.Economy, which no registry here serves: only the members MailboxGUI calls. */
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** The economy service an economy plug-in registers in the services manager. */
public interface Economy {
    boolean isEnabled();

    /** The amount as the economy shows it to players, currency name included. */
    String format(double amount);

    String currencyNamePlural();

    String currencyNameSingular();

    double getBalance(OfflinePlayer player);

    boolean has(OfflinePlayer player, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
