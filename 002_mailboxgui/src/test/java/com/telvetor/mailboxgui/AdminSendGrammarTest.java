/*
 * Drives the admin send commands through the test server and checks two things: the chat reply the
 * admin gets, and what lands in each recipient's inbox, read back through the plugin API. Each
 * test first calls startWithPlayers, which fills the admin and bob fields. It then sends command
 * lines through send, which returns only that command's replies. inboxText flattens an inbox into
 * "sender: lore" lines so the message words can be searched, and count totals a material across a
 * player's inventory after a package is claimed.
 */
package com.telvetor.mailboxgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import com.telvetor.mailboxgui.api.model.InboxMailEntry;
import com.telvetor.mailboxgui.api.model.InboxQuery;
import com.telvetor.mailboxgui.api.type.MailType;

import standin.plugins.VaultStandIn;

/** The grammar of /mba sl, sla, sp, scod and sm (command/AdminSendCommandHandler): audiences, flags, payload tags, errors. */
class AdminSendGrammarTest extends ServerTestBase {

    /**
     * Set by startWithPlayers, where the admin joins with the flag true and Bob with false; every
     * test calls it before touching these.
     */
    private Player admin;
    private Player bob;

    private void startWithPlayers() throws Exception {
        start(new VaultStandIn());
        admin = join("Admin", true);
        bob = join("Bob", false);
    }

    /**
     * Only the first page is read, so the size checks below assume all of a test's mail fits on
     * it.
     */
    private List<InboxMailEntry> inbox(Player player) {
        return plugin.getMailboxGUIApi().inbox().query(player.getUniqueId(), InboxQuery.firstPage()).entries();
    }

    /** Sender and lore of every mail in the inbox, colour codes stripped. */
    private String inboxText(Player player) {
        // One line per mail: the sender, then the lore lines joined by spaces, with colour codes
        // stripped so plain words match.
        StringBuilder text = new StringBuilder();
        for (InboxMailEntry entry : inbox(player)) {
            text.append(ChatColor.stripColor(entry.senderName())).append(": ")
                    .append(ChatColor.stripColor(String.join(" ", entry.snapshot().getItemMeta().getLore()))).append('\n');
        }
        return text.toString();
    }

    /** Runs the command and returns what the admin was told. */
    private String send(String line) {
        // The first seen call drains earlier replies, so the returned text holds only what this
        // command produced.
        seen(admin);
        command(admin, line);
        return seen(admin);
    }

    private int count(Player player, Material material) {
        int total = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            // Empty slots come back null and add nothing, and separate stacks add up, so stone
            // spread over several stacks counts in full.
            total += item != null && item.getType() == material ? item.getAmount() : 0;
        }
        return total;
    }

    @Test
    void audiencesAndNameListsAndAnUnknownNameStopsTheWholeSend() throws Exception {
        startWithPlayers();
        // Carl joins and quits, so he has player data but is offline, which is what separates
        // onlineplayers from offlineplayers.
        Player carl = join("Carl", false);
        server.quit("Carl");
        send("/mba sl onlineplayers 'To online'");
        send("/mba sl offlineplayers 'To offline'");
        // Audience words match in any case.
        send("/mba sl ALLPLAYERS 'To all'");
        send("/mba sl [Bob,Carl] 'To two'");
        // Nobody has no player data, and the whole send stops: Bob, though valid, gets no "Typo"
        // mail.
        assertTrue(send("/mba sl Bob,Nobody 'Typo'").contains("No player data was found for: Nobody"));
        String bobs = inboxText(bob);
        String carls = inboxText(carl);
        assertTrue(bobs.contains("To online") && bobs.contains("To all") && bobs.contains("To two"), bobs);
        assertFalse(bobs.contains("To offline") || bobs.contains("Typo"), bobs);
        assertTrue(carls.contains("To offline") && carls.contains("To all") && carls.contains("To two"), carls);
        assertFalse(carls.contains("To online"), carls);
        // The admin is online but not in either list, so only "To online" and "To all" reach him:
        // 2 mails.
        assertEquals(2, inbox(admin).size());
    }

    @Test
    void senderNameDelayAndExpiryFlags() throws Exception {
        startWithPlayers();
        // --from takes a quoted sender name that contains a space.
        send("/mba sl Bob --from 'Server Team' 'Quoted sender'");
        // A bare word between the recipient and the quoted message is read as the sender name.
        send("/mba sl Bob Santa 'Named sender'");
        // Without a sender name the mail shows "Server" as its sender.
        send("/mba sl Bob 'Hello world'");
        // A delay queues the mail instead of delivering it, so "Later" is absent from the inbox
        // below.
        assertTrue(send("/mba sl Bob 'Later' --delay 60").contains("Delivered: 0 | Queued: 1"));
        // A flag value may also follow "=".
        send("/mba sl Bob 'Soon gone' --expire=30m");
        String text = inboxText(bob);
        assertTrue(text.contains("Server Team: ") && text.contains("Quoted sender"), text);
        assertTrue(text.contains("Santa: ") && text.contains("Named sender"), text);
        assertTrue(text.contains("Server: ") && text.contains("Hello world"), text);
        assertFalse(text.contains("Later"), text);
        // get(0) is the newest delivered mail, "Soon gone"; the 60 000 ms tolerance absorbs the
        // time the test takes to run.
        long expiresIn = inbox(bob).get(0).expiresAtMillis() - System.currentTimeMillis();
        assertTrue(Math.abs(expiresIn - TimeUnit.MINUTES.toMillis(30)) < 60_000, String.valueOf(expiresIn));

        assertTrue(send("/mba sl Bob 'x' --expire 1d --expire 2d").contains("--expire can only be given once."));
        assertTrue(send("/mba sl Bob 'x' --expire soon").contains("--expire needs a duration"));
        assertTrue(send("/mba sl Bob 'x' --delay -1").contains("--delay needs a whole number of seconds"));
        assertTrue(send("/mba sl Bob --from 'Server Team x").contains("opening quote without a matching closing quote"));
        // --message is not a flag the grammar accepts, so the usage line comes back.
        assertTrue(send("/mba sl Bob --message hi 'x'").contains("Usage: /mba sl"));
        // sla without --title fails on the blank title.
        assertTrue(send("/mba sla Bob 'Untitled'").contains("The book letter title cannot be blank."));
        // Four delivered mails; the queued one and every refused line add nothing.
        assertEquals(4, inbox(bob).size());
    }

    @Test
    void packagePayloadTagsTemplatesAndTheirErrors() throws Exception {
        startWithPlayers();
        server.give(admin, Material.DIAMOND_SWORD, 1);
        // The sword given to the admin is saved as template gift.
        send("/mba itsave gift");
        // Santa is the sender, t:gift:2 adds two copies of the template, the bracketed list adds
        // materials and xp:5 adds stored experience.
        send("/mba sp Bob Santa t:gift:2 [diamond:1,stone:130] xp:5");
        InboxMailEntry parcel = inbox(bob).get(0);
        assertEquals("Santa", parcel.senderName());
        // Claiming needs the mail id and revision taken from the entry; settle runs before any
        // count is read.
        plugin.getMailboxGUIApi().inbox().claimPackageContents(bob.getUniqueId(), parcel.mailId(), parcel.revision(), bob);
        settle();
        assertEquals(2, count(bob, Material.DIAMOND_SWORD));
        assertEquals(1, count(bob, Material.DIAMOND));
        // All 130 stone arrive, more than one stack of 64.
        assertEquals(130, count(bob, Material.STONE));
        assertEquals(5, bob.getTotalExperience());

        assertTrue(send("/mba sp Bob t:missing:1").contains("Unknown item template: missing"));
        assertTrue(send("/mba sp Bob diamond:0").contains("Invalid item amount: diamond:0"));
        assertTrue(send("/mba sp Bob bedrockish:1").contains("Unknown material: bedrockish"));
        // Each stone:1 takes its own slot, so 29 entries need 29 slots against a limit of 28; the
        // trailing comma adds none.
        assertTrue(send("/mba sp Bob " + "stone:1,".repeat(29)).contains("The package needs 29 slots, but the limit is 28."));
        // The claimed parcel has left the inbox, and none of the refused sends added mail.
        assertTrue(inbox(bob).isEmpty());
    }

    @Test
    void codPriceAndReturnTags() throws Exception {
        startWithPlayers();
        join("Carl", false);
        // p: may mix money and items, and r:admin sets where a declined package goes.
        send("/mba scod Bob p:100,diamond:2 r:admin gold_ingot:1");
        // After a sender name, a bare number is taken as the money price.
        send("/mba scod Bob Santa 50 diamond:1");
        send("/mba scod Bob p:75 r:Carl diamond:1");
        String text = inboxText(bob);
        assertTrue(text.contains("diamond:2"), text);
        // Prices show two decimals and the currency name.
        assertTrue(text.contains("Santa: ") && text.contains("50.00 Dollars"), text);
        assertTrue(text.contains("75.00 Dollars"), text);

        assertTrue(send("/mba scod Bob p:5 r:Carl r:admin diamond:1").contains("Use r: only once."));
        // allplayers cannot be a return target.
        assertTrue(send("/mba scod Bob p:5 r:allplayers diamond:1").contains("cannot be used with allplayers"));
        assertTrue(send("/mba scod Bob p:5 r:Nobody diamond:1").contains("No player data was found for return player Nobody."));
        assertTrue(send("/mba scod Bob p: diamond:1").contains("Invalid COD price."));
        // Only the three valid sends delivered anything.
        assertEquals(3, inbox(bob).size());
    }

    @Test
    void moneyAmountsAndSender() throws Exception {
        startWithPlayers();
        send("/mba sm Bob Santa 5");
        assertTrue(send("/mba sm Bob 0").contains("The amount must be greater than 0."));
        assertTrue(send("/mba sm Bob lots").contains("Enter a valid amount."));
        // A second amount after the first is one word too many, so the usage line comes back.
        assertTrue(send("/mba sm Bob --from Santa 5 6").contains("Usage: /mba sm"));
        InboxMailEntry money = inbox(bob).get(0);
        assertEquals(MailType.MONEY, money.mailType());
        // The amount is kept as a double: 5 reads back as 5.0.
        assertEquals(5.0, money.moneyAmount());
        assertEquals("Santa", money.senderName());
        // The refused lines added nothing to the one money mail.
        assertEquals(1, inbox(bob).size());
    }
}
