/*
 * Checks who may run which /mba and /mb words, and that command words match in any case. The first
 * test runs without an economy plugin and walks Bob through refusals, then one granted node, then
 * removed player nodes. Each time it checks both the reply and that nothing changed. mailText
 * reads the lore of every inbox mail as plain text for the checks on mail content.
 */
package com.telvetor.mailboxgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import com.telvetor.mailboxgui.api.model.InboxQuery;

/** Permission gates of the /mba and /mb words, and the command words of command-aliases.yml. */
class CommandRulesTest extends ServerTestBase {

    private String mailText(Player player) {
        StringBuilder text = new StringBuilder();
        // Colour codes are stripped once, over the whole text.
        plugin.getMailboxGUIApi().inbox().query(player.getUniqueId(), InboxQuery.firstPage()).entries()
                .forEach(entry -> text.append(String.join(" ", entry.snapshot().getItemMeta().getLore())).append('\n'));
        return ChatColor.stripColor(text.toString());
    }

    @Test
    void aPlayerWithoutTheNodeIsRefused() throws Exception {
        start();
        Player admin = join("Admin", true);
        Player bob = join("Bob", false);
        seen(bob);
        for (String line : new String[] {"/mba", "/mba tools", "/mba reload", "/mba register Admin", "/mb admin unregister"}) {
            command(bob, line);
            assertTrue(seen(bob).contains("You do not have permission to do that."), line);
        }
        // "Crafting" is the title of a player's own inventory view, so none of the refused words
        // opened a menu.
        assertEquals("Crafting", menuTitle(bob));
        command(bob, "/mba sl Admin 'Hi'");
        command(bob, "/mba sp Admin diamond:1");
        // Without the node, neither send delivered anything.
        assertEquals("", mailText(admin));

        server.setPermission(bob, "mailboxgui.admin.send.letter", true);
        command(bob, "/mba sl Admin 'Hi'");
        command(bob, "/mba sp Admin diamond:1");
        // The letter node lets sl through, but sp is still refused.
        assertTrue(seen(bob).contains("Packages are not available."));
        assertTrue(mailText(admin).contains("Hi"));

        server.setPermission(bob, "mailboxgui.player.kit", false);
        command(bob, "/mb kit Classic_Mailbox");
        server.setPermission(bob, "mailboxgui.player.use", false);
        command(bob, "/mb settings notification online off");
        command(bob, "/mb help");
        // Split with limit -1 counts three refusals, one per command.
        assertEquals(3, seen(bob).split("You do not have permission\\.", -1).length - 1);
        // The refused kit command gave no item, and online notifications are still on.
        assertTrue(bob.getInventory().isEmpty());
        assertTrue(plugin.getMailboxManager().getMailboxData(bob.getUniqueId()).isOnlineNotificationsEnabled());
    }

    @Test
    void commandWordsMatchInAnyCaseWhileMessageWordsStayAsTyped() throws Exception {
        start();
        Player admin = join("Admin", true);
        Player bob = join("Bob", false);
        // "ADMIN SL" under /mb reaches the admin send command, and the quoted words keep their
        // case.
        command(admin, "/mb ADMIN SL Bob 'HELP Tools Settings'");
        // ALLPLAYERS matches in any case, while Offline stays a message word with its capital.
        command(admin, "/MBA sl ALLPLAYERS Admin Offline");
        String text = mailText(bob);
        assertTrue(text.contains("HELP Tools Settings") && text.contains("Offline"), text);
        assertFalse(text.contains("offline"), text);
    }
}
