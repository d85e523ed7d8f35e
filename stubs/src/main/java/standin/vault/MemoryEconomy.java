/* Stand-in for an economy plug-in behind Vault, which no registry here serves: balances kept in memory for MailboxGUI's money mail. */
package standin.vault;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

/**
 * Balances by player UUID, kept only while the server runs. A player without an account counts
 * as a zero balance; a withdrawal past the balance is refused.
 */
public class MemoryEconomy implements Economy {
    private final Plugin owner;
    private final Map<UUID, Double> balances = new HashMap<>();

    /** The economy lives inside the plug-in that registers it, and is enabled while that plug-in is. */
    public MemoryEconomy(Plugin owner) {
        this.owner = owner;
    }

    @Override
    public boolean isEnabled() {
        return owner.isEnabled();
    }

    @Override
    public String format(double amount) {
        String currency = amount == 1.0D ? currencyNameSingular() : currencyNamePlural();
        return String.format(Locale.ROOT, "%,.2f", amount) + " " + currency;
    }

    @Override
    public String currencyNamePlural() {
        return "Dollars";
    }

    @Override
    public String currencyNameSingular() {
        return "Dollar";
    }

    @Override
    public synchronized double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), 0.0D);
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return getBalance(player) >= amount;
    }

    /** Synchronized with the other balance changes, so two withdrawals cannot both pass the check. */
    @Override
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0.0D) {
            return new EconomyResponse(0.0D, balance, ResponseType.FAILURE, "Cannot withdraw negative funds");
        }
        if (balance < amount) {
            return new EconomyResponse(0.0D, balance, ResponseType.FAILURE, "Insufficient funds");
        }
        balances.put(player.getUniqueId(), balance - amount);
        return new EconomyResponse(amount, balance - amount, ResponseType.SUCCESS, null);
    }

    @Override
    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0.0D) {
            return new EconomyResponse(0.0D, balance, ResponseType.FAILURE, "Cannot deposit negative funds");
        }
        balances.put(player.getUniqueId(), balance + amount);
        return new EconomyResponse(amount, balance + amount, ResponseType.SUCCESS, null);
    }

    /** Sets a balance outright (the host's `money <name> <amount>` line). */
    public synchronized void setBalance(UUID playerId, double amount) {
        balances.put(playerId, amount);
    }
}
