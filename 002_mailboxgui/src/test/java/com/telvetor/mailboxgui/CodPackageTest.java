/*
 * Plays out cash-on-delivery packages end to end. A sender packs and prices a package through the
 * /mb package menus, and the recipient accepts or declines it in the opened mailbox. Money and
 * items then move between balances, inventories and mailboxes. The vault field holds the economy
 * both sides pay through, so balances can be set and read directly. The second test sends from the
 * console with r:admin, so the payment and the returned package both land in the shared admin
 * inbox, which the admin then empties.
 */
package com.telvetor.mailboxgui;

import static com.telvetor.mailboxgui.PackageMailTest.count;
import static com.telvetor.mailboxgui.PackageMailTest.slotWhere;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.plugins.VaultStandIn;

/** Cash-on-delivery packages between players, the shared admin inbox. */
class CodPackageTest extends ServerTestBase {

    /**
     * One economy per test object, passed to start and read back for balances.
     */
    private final VaultStandIn vault = new VaultStandIn();

    @Test
    void acceptedCodPaysTheSenderAndDeclinedCodReturns() throws Exception {
        start(config -> {
            config.set("package.player-command-send.enabled", true);
            config.set("mailbox.command-open.enabled", true);
        }, vault);
        Player bob = join("Bob", false);
        Player alice = join("Alice", false);
        vault.getEconomy().setBalance(bob.getUniqueId(), 500);
        server.give(bob, Material.EMERALD, 3);
        server.give(alice, Material.DIAMOND, 2);
        // The first package is priced at 50 in money only, the second at 120 plus 2 emeralds.
        sendCodPackage(alice, "Bob", "50");
        sendCodPackage(alice, "Bob", "120,emerald:2");

        // The inbox lists the newest mail first: the money-and-emerald package.
        command(bob, "/mb open");
        click(bob, slotWhere(bob, this::isCod));
        click(bob, slotNamed(bob, "Accept and Pay"));
        // 500 - 120 = 380, and 3 - 2 = 1 emerald left: the newest package's price is taken in both
        // money and items.
        assertEquals(380, vault.getEconomy().getBalance(bob), 0.001);
        assertEquals(1, count(bob, Material.EMERALD));
        // The accepted package stays in the mailbox view, now marked as accepted.
        assertTrue(slotWhere(bob, item -> plugin.getPackageManager().isAcceptedCodPackage(item)) >= 0);
        click(bob, slotWhere(bob, this::isCod));
        // Declining the older package, priced at 50, sends it back to Alice.
        click(bob, slotNamed(bob, "Decline"));
        assertTrue(seen(bob).contains("It was returned to the sender"));

        command(alice, "/mb open");
        assertTrue(slotWhere(alice, item -> plugin.getPackageManager().isReturnedCodPackage(item)) >= 0);
        // Alice gets her package back, the emeralds as an item-currency payment package and the
        // money as a money item.
        assertTrue(slotWhere(alice, item -> plugin.getPackageManager().isCodItemCurrencyPaymentPackage(item)) >= 0);
        click(alice, slotWhere(alice, item -> plugin.getMoneyMailManager().isMoneyItem(item)));
        // Alice's balance was never set, and clicking the money item leaves her at 120.
        assertEquals(120, vault.getEconomy().getBalance(alice), 0.001);
    }

    @Test
    void adminInboxReceivesCodPaymentAndReturnAndIsEmptied() throws Exception {
        start(config -> config.set("mailbox.command-open.enabled", true), vault);
        Player root = join("Root", true);
        Player bob = join("Bob", false);
        // Turns on Root's notice for new admin inbox mail, which is checked after the ticks below.
        command(root, "/mba inboxnotification on");
        vault.getEconomy().setBalance(bob.getUniqueId(), 500);
        console("/mba scod Bob emerald:1 p:30 r:admin");
        console("/mba scod Bob diamond:1 p:100 r:admin");

        command(bob, "/mb open");
        // Newest first: the package priced at 100 is accepted and paid, then the one at 30 is
        // declined and returned to the admin inbox.
        click(bob, slotWhere(bob, this::isCod));
        click(bob, slotNamed(bob, "Accept and Pay"));
        click(bob, slotWhere(bob, this::isCod));
        click(bob, slotNamed(bob, "Decline"));
        // Sixty ticks pass before the notice and the admin inbox are checked.
        server.tick(60);
        assertTrue(seen(root).contains("arrived in the shared admin inbox"));
        // One payment and one returned package.
        assertEquals(2, plugin.getAdminInboxManager().loadLatest().getMailItems().size());

        command(root, "/mba admininbox");
        // Slot 47 collects the 100 payment into Root's balance.
        click(root, 47);
        assertEquals(100, vault.getEconomy().getBalance(root), 0.001);
        // Slots 52 and then 11 remove the returned package, as the message confirms.
        click(root, 52);
        click(root, 11);
        assertTrue(seen(root).contains("Removed 1 returned COD package"));
        assertTrue(plugin.getAdminInboxManager().loadLatest().getMailItems().isEmpty());
    }

    /** The sender packs one diamond for the recipient with this COD price typed in chat. */
    private void sendCodPackage(Player sender, String recipient, String price) {
        command(sender, "/mb package");
        click(sender, slotNamed(sender, recipient));
        // Right-clicking the stack of two diamonds at raw slot menu size + 27, the first hotbar
        // slot, picks up half, one diamond, which the left click then drops into package slot 10.
        server.click(sender, menu(sender).getSize() + 27, ClickType.RIGHT);
        server.click(sender, 10, ClickType.LEFT);
        click(sender, slotNamed(sender, "Cash on Delivery"));
        // The price is typed in chat after the COD button; "120,emerald:2" mixes money and items.
        chat(sender, price);
        click(sender, slotNamed(sender, "Send Package"));
        // seen is read once and reused so a failed assertion can show it.
        String seen = seen(sender);
        assertTrue(seen.contains("Package sent to " + recipient), seen);
    }

    private boolean isCod(ItemStack item) {
        return plugin.getPackageManager().isCodPackage(item);
    }
}
