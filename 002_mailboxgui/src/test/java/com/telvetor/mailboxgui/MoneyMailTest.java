/*
 * Sends money mail from one player's economy balance to another and claims it from the inbox.
 * startWithMoney turns on the player money command and /mb open, and passes on the economy objects
 * it is given. A call with none starts the server with no economy at all. Balances are set and
 * read on vault's economy and compared to within 0.001.
 */
package com.telvetor.mailboxgui;

import static com.telvetor.mailboxgui.PackageMailTest.slotWhere;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import standin.plugins.VaultStandIn;

/** Money mail from the sender's Vault balance, claimed by the recipient; amount rules and refusals. */
class MoneyMailTest extends ServerTestBase {

    private final VaultStandIn vault = new VaultStandIn();

    private void startWithMoney(VaultStandIn... economy) throws Exception {
        start(config -> {
            config.set("money.player-command-send.enabled", true);
            config.set("mailbox.command-open.enabled", true);
        }, economy);
    }

    @Test
    void moneyMailIsTakenFromTheSenderAndClaimedByTheRecipient() throws Exception {
        startWithMoney(vault);
        Player bob = join("Bob", false);
        Player alice = join("Alice", false);
        // Alice starts with 200, so sending 75 leaves her 125.
        vault.getEconomy().setBalance(alice.getUniqueId(), 200);

        command(alice, "/mb money");
        click(alice, slotNamed(alice, "Bob"));
        // The message is asked for first, then the amount.
        click(alice, slotNamed(alice, "With Message"));
        chat(alice, "For lunch");
        chat(alice, "75");
        assertTrue(seen(alice).contains("Sent 75.00 Dollars to Bob"));
        assertEquals(125, vault.getEconomy().getBalance(alice), 0.001);

        command(bob, "/mb open");
        int slot = moneySlot(bob);
        assertTrue(menu(bob).getItem(slot).getItemMeta().getLore().toString().contains("For lunch"));
        // Clicking the money item pays it into Bob's balance.
        click(bob, slot);
        assertTrue(seen(bob).contains("You received 75.00 Dollars"));
        assertEquals(75, vault.getEconomy().getBalance(bob), 0.001);
    }

    @Test
    void typedAmountsAreParsedAndRefusedWhenInvalidOrNotCovered() throws Exception {
        startWithMoney(vault);
        join("Bob", false);
        Player alice = join("Alice", false);
        vault.getEconomy().setBalance(alice.getUniqueId(), 100);
        command(alice, "/mb money");
        click(alice, slotNamed(alice, "Bob"));
        click(alice, slotNamed(alice, "Without Message"));
        seen(alice);
        // Text, a negative number and zero all get the same refusal, and the prompt stays open for
        // the next try.
        for (String refused : new String[] {"abc", "-5", "0"}) {
            chat(alice, refused);
            assertTrue(seen(alice).contains("Enter a valid amount"), refused);
        }
        chat(alice, "150");
        // 150 is more than Alice's 100, and the prompt stays open.
        assertTrue(seen(alice).contains("You do not have enough money"));
        // The amount is rounded to two places, 12.345 to 12.35, and a trailing currency word is
        // accepted. 100 − 12.35 = 87.65 remains.
        chat(alice, "12.345 Dollars");
        assertTrue(seen(alice).contains("Sent 12.35 Dollars to Bob"));
        assertEquals(87.65, vault.getEconomy().getBalance(alice), 0.001);
    }

    @Test
    void moneyMailWaitsInTheInboxWhileNoEconomyIsThere() throws Exception {
        startWithMoney(vault);
        join("Bob", false);
        // The console command puts 40 into Bob's inbox while an economy is present.
        console("/mba sm Bob 40");
        server.stop();
        // After a restart with no economy the money item is still there but cannot be paid out.
        startWithMoney();
        Player bob = join("Bob", false);
        command(bob, "/mb open");
        click(bob, moneySlot(bob));
        assertTrue(seen(bob).contains("No economy is available"));
        command(bob, "/mb open");
        assertTrue(moneySlot(bob) >= 0);
    }

    private int moneySlot(Player player) {
        // Returns -1 when no money item is in the open menu.
        return slotWhere(player, plugin.getMoneyMailManager()::isMoneyItem);
    }
}
