/*
 * Sends mail the three ways an admin can: clicking through the /mba tools menus, typing the send
 * commands as a player or from the console, and using the test-mail commands that work only while
 * debug is on. Each test then reads the recipients' inboxes through the plugin API, checking mail
 * type, message text in the lore and expiry time. text flattens an entry's lore to plain text, and
 * clickAll clicks menu buttons by name in the order given.
 */
package com.telvetor.mailboxgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

import com.telvetor.mailboxgui.api.model.InboxMailEntry;
import com.telvetor.mailboxgui.api.model.InboxQuery;
import com.telvetor.mailboxgui.api.type.MailType;

import standin.plugins.VaultStandIn;

/** Sending from /mba tools, the send commands sl, sla, sp, scod, sm, the debug test mail. */
class AdminSendTest extends ServerTestBase {

    /**
     * Only the first page is read; each test's mail fits on it.
     */
    private List<InboxMailEntry> inbox(Player player) {
        return plugin.getMailboxGUIApi().inbox().query(player.getUniqueId(), InboxQuery.firstPage()).entries();
    }

    /** What the inbox item shows: sender, message, contents. */
    private static String text(InboxMailEntry entry) {
        return ChatColor.stripColor(String.join("\n", entry.snapshot().getItemMeta().getLore()));
    }

    /**
     * Buttons are found by their names, and order matters because each click changes the open
     * menu.
     */
    private void clickAll(Player player, String... names) {
        for (String name : names) {
            click(player, slotNamed(player, name));
        }
    }

    @Test
    void toolsSendALetterWithExpiryToAChosenPlayerAndAPackageToAll() throws Exception {
        start(new VaultStandIn());
        Player admin = join("Admin", true);
        Player bob = join("Bob", false);
        command(admin, "/mba tools");
        clickAll(admin, "Send Mail", "With Expiration");
        // The expiry is typed in chat after "With Expiration"; the letter text is typed the same
        // way after Bob is picked.
        chat(admin, "2d");
        clickAll(admin, "Send Letter", "Paper Letter", "Select Recipients", "Bob");
        chat(admin, "See you at spawn");
        InboxMailEntry letter = inbox(bob).get(0);
        assertTrue(text(letter).contains("See you at spawn"), text(letter));
        long expiresIn = letter.expiresAtMillis() - System.currentTimeMillis();
        // Two days, within a minute's tolerance.
        assertTrue(Math.abs(expiresIn - TimeUnit.DAYS.toMillis(2)) < 60_000, String.valueOf(expiresIn));

        server.give(admin, Material.DIAMOND, 3);
        command(admin, "/mba tools");
        clickAll(admin, "Send Mail", "Without Expiration", "Send Package", "All Mailboxes");
        // In the open view, raw slot menu size + 27 is the first hotbar slot of the admin's own
        // inventory, where the test expects the three diamonds; shift-left moves them into the
        // package.
        server.click(admin, menu(admin).getSize() + 27, ClickType.SHIFT_LEFT);
        clickAll(admin, "Send Package");
        for (Player player : List.of(admin, bob)) {
            InboxMailEntry parcel = inbox(player).get(0);
            assertEquals(MailType.PACKAGE, parcel.mailType());
            // Zero means no expiry, as chosen with "Without Expiration"; the admin gets the
            // package too because it went to all mailboxes.
            assertEquals(0, parcel.expiresAtMillis());
        }
    }

    @Test
    void sendCommandsDeliverEveryMailTypeAlsoFromTheConsole() throws Exception {
        start(new VaultStandIn());
        Player admin = join("Admin", true);
        Player bob = join("Bob", false);
        command(admin, "/mba sl Bob 'Hello Bob'");
        command(admin, "/mba sla Bob 'Read me' --title News");
        command(admin, "/mba sp Bob diamond:3 xp:50");
        command(admin, "/mba scod Bob p:100 gold_ingot:1");
        command(admin, "/mba sm Bob 25");
        console("/mba sl Bob 'From the console'");
        // Split with limit -1 keeps trailing empty parts, so the number of parts minus one counts
        // the success lines: one per admin command, 5, while the console send adds none to the
        // admin's chat.
        assertEquals(5, seen(admin).split("Delivered: 1 \\| Queued: 0 \\| Failed: 0", -1).length - 1);
        List<InboxMailEntry> mail = inbox(bob);
        // Six mails: letters from sl, sla and the console sl, packages from sp and scod, and one
        // money mail.
        assertEquals(6, mail.size());
        assertEquals(3, mail.stream().filter(entry -> entry.mailType() == MailType.LETTER).count());
        assertEquals(2, mail.stream().filter(entry -> entry.mailType() == MailType.PACKAGE).count());
        assertEquals(25.0, mail.stream().filter(entry -> entry.mailType() == MailType.MONEY).findFirst().orElseThrow().moneyAmount());
        assertTrue(mail.stream().anyMatch(entry -> text(entry).contains("Hello Bob")));
        assertTrue(mail.stream().anyMatch(entry -> text(entry).contains("From the console")));
    }

    @Test
    void testMailCommandsWorkOnlyWhileDebugIsEnabled() throws Exception {
        // Debug is switched on in the config before start, since the test commands depend on it.
        start(config -> config.set("debug.enabled", true), new VaultStandIn());
        Player admin = join("Admin", true);
        Player bob = join("Bob", false);
        command(admin, "/mba testletter paper Bob 2");
        command(admin, "/mba testpackage codv 1 Bob");
        command(admin, "/mba testmoney standard Bob");
        command(admin, "/mba testaipackage codr 1");
        command(admin, "/mba testaimoney 2");
        // Read with the last number as a count, 2 letters, 1 package and 1 money mail give Bob 4,
        // and the two "ai" commands put 1 package and 2 money mails, 3 items, in the admin inbox.
        assertEquals(4, inbox(bob).size());
        assertEquals(3, plugin.getAdminInboxManager().count());

        // The file on disk is rewritten and then /mba reload runs, so the plugin reads
        // debug.enabled as false.
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        config.set("debug.enabled", false);
        config.save(configFile);
        command(admin, "/mba reload");
        // Drains the reload output so that only the refusal is checked.
        seen(admin);
        command(admin, "/mba testletter paper Bob 1");
        assertTrue(seen(admin).contains("You do not have permission"));
        // The refused command added no mail.
        assertEquals(4, inbox(bob).size());
    }
}
