/*
 * Checks the COD price from both ends: what the chat parser refuses or accepts when a sender types
 * it, and what the package carries once the price has been encoded and the mail stored.
 * openCodPrompt leaves Alice waiting at the price prompt, and each test types prices in chat and
 * reads her replies. The first test reloads the mail from mailbox data and decodes its price, so
 * it covers the round trip through storage.
 */
package com.telvetor.mailboxgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import com.telvetor.mailboxgui.model.CodPaymentPrice;

import standin.plugins.VaultStandIn;

/** The COD price typed in chat (CodPaymentParser) and the price stored on the package (CodPaymentPriceCodec). */
class CodPriceTest extends ServerTestBase {

    @Test
    void typedPriceIsCheckedStackedAndStoredWithThePackage() throws Exception {
        start(config -> config.set("package.player-command-send.enabled", true), new VaultStandIn());
        Player bob = join("Bob", false);
        Player alice = openCodPrompt();
        // Each bad input gets its own reply and the prompt keeps waiting, so map order does not
        // matter; diamond:2000 needs 32 stacks of 64 (31.25 rounded up), over the 28-slot limit.
        Map<String, String> refused = Map.of(
                "diamond", "Enter a valid COD price",
                "no_such_item:2", "Enter the item price as material:amount",
                "diamond:0", "Enter the item price as material:amount",
                "diamond:2000", "may use at most 28 slots");
        refused.forEach((input, message) -> {
            chat(alice, input);
            String seen = seen(alice);
            assertTrue(seen.contains(message), input + " -> " + seen);
        });
        // Spaces after the commas are allowed; 130 diamonds split into 64, 64 and 2, and xp:20
        // becomes stored experience.
        chat(alice, "50, diamond:130, xp:20");
        String seen = seen(alice);
        assertTrue(seen.contains("COD price set to 50.00 Dollars, Diamond:64, Diamond:64, Diamond:2, Stored Experience: 20"), seen);
        click(alice, slotNamed(alice, "Send Package"));

        // Read back from storage, so the price went through the codec and the database.
        ItemStack stored = plugin.getMailDataManager().loadMailboxData(bob.getUniqueId())
                .getMailboxData().getInboxContents()[0];
        CodPaymentPrice price = plugin.getPackageManager().getCodPaymentPrice(stored);
        assertEquals(50, price.getVaultAmount(), 0.001);
        List<ItemStack> items = price.getItemCurrencyContents();
        // The first three currency items are the diamond stacks, and the fourth carries the 20
        // experience.
        assertEquals(List.of(64, 64, 2), items.subList(0, 3).stream().map(ItemStack::getAmount).toList());
        assertEquals(20, plugin.getPackageManager().getPackageExperienceAmount(items.get(3)));
    }

    @Test
    void itemPricesAreRefusedWhenItemCurrencyIsOff() throws Exception {
        start(config -> {
            config.set("package.player-command-send.enabled", true);
            // With item currency off, any material in the price is refused, even next to money.
            config.set("package.cash-on-demand.item-currency", false);
        }, new VaultStandIn());
        join("Bob", false);
        Player alice = openCodPrompt();
        for (String input : new String[] {"diamond:1", "50, diamond:1"}) {
            chat(alice, input);
            assertTrue(seen(alice).contains("Item prices are disabled"), input);
        }
        // A money-only price is still accepted.
        chat(alice, "50");
        assertTrue(seen(alice).contains("COD price set to 50.00 Dollars"));
    }

    /** Alice packs a diamond for Bob and clicks the COD button; the chat prompt is then waiting. */
    private Player openCodPrompt() {
        // Each caller joins Bob first so that his recipient button exists; Alice's single diamond
        // is shift-clicked from the first hotbar slot into the package.
        Player alice = join("Alice", false);
        server.give(alice, Material.DIAMOND, 1);
        command(alice, "/mb package");
        click(alice, slotNamed(alice, "Bob"));
        server.click(alice, menu(alice).getSize() + 27, ClickType.SHIFT_LEFT);
        click(alice, slotNamed(alice, "Cash on Delivery"));
        // Drains the prompt text so each refusal is read on its own.
        seen(alice);
        return alice;
    }
}
