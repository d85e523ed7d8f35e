/* Stand-in for the Vault plug-in with an economy behind it, which no registry here serves: registers the in-memory economy as the Economy service. */
package standin.plugins;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.plugin.ServicePriority;

import standin.vault.MemoryEconomy;

/**
 * Vault as MailboxGUI sees it: while enabled, the services manager serves a MemoryEconomy for
 * Economy.class (the server drops the registration when the plug-in is disabled). The host's
 * `money <name> <amount>` line sets balances through getEconomy().
 */
public class VaultStandIn extends StandInPlugin {
    private final MemoryEconomy economy = new MemoryEconomy(this);

    public VaultStandIn() {
        super("Vault", "1.7.3-standin");
    }

    public MemoryEconomy getEconomy() {
        return economy;
    }

    @Override
    public void onEnable() {
        super.onEnable();
        getServer().getServicesManager().register(Economy.class, economy, this, ServicePriority.Normal);
    }
}
