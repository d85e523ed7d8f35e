/*
 * Checks the message, duration and recipient rules that letter sending depends on. It first calls
 * MailMessageRules and MailDurationParser directly, then goes through the /mb letter chat prompt
 * on a running server. "/n" in a message marks a line break and "&" starts a color code. Lengths
 * are counted on visible characters only, after color codes are left out.
 */
package com.telvetor.mailboxgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import com.telvetor.mailboxgui.api.message.MailMessageRules;
import com.telvetor.mailboxgui.model.MailDurationParseResult.Failure;
import com.telvetor.mailboxgui.util.MailDurationParser;

/** The rules the letter jobs rest on: message length, lines and formatting, durations, recipient refusals. */
class MailRulesTest extends ServerTestBase {

    @Test
    void messagesCountVisibleCharactersAndWrappedLines() {
        // Exactly the limit passes even with a color code in front, while one more character
        // fails.
        String longest = "a".repeat(MailMessageRules.MAX_VISIBLE_CHARACTERS);
        assertEquals("OK", MailMessageRules.validate("&c" + longest).reason(), "codes are not counted");
        assertEquals("TOO_LONG", MailMessageRules.validate(longest + "b").reason());
        assertEquals("OK", MailMessageRules.validate("x/n".repeat(16) + "x").reason(), "17 lines");
        assertEquals("TOO_MANY_LINES", MailMessageRules.validate("x/n".repeat(17) + "x").reason());
        // Sixteen breaks give 17 lines. A last line of 29 characters wraps into an 18th line, one
        // more than the 17 allowed.
        assertEquals("TOO_MANY_LINES", MailMessageRules.validate("x/n".repeat(16) + "y".repeat(29)).reason(), "a long last line wraps");
        assertEquals("EMPTY", MailMessageRules.validate("&c/n").reason());
        // A doubled slash is folded to one, so "a//nb" becomes "a/nb".
        assertEquals("a/nb", MailMessageRules.normalize("a//nb"));
        List<String> wrapped = MailMessageRules.wrapColored("&c&lone two three four five six seven");
        // "one two three four five six" is 27 visible characters and fits on one line. Adding "
        // seven" would pass that width, so "seven" starts a new line, and both lines repeat the
        // leading §c§l codes.
        assertEquals(List.of("§c§lone two three four five six", "§c§lseven"), wrapped);
    }

    @Test
    void durationsTakeOneAmountAndOneUnit() {
        // 90 minutes is 90 × 60 = 5400 seconds. Case and surrounding spaces are ignored, so " 2HR
        // " gives 2 × 3600.
        assertEquals(5400, MailDurationParser.parse("90m").seconds());
        assertEquals(7200, MailDurationParser.parse(" 2HR ").seconds());
        assertEquals(172_800, MailDurationParser.parse("2d").seconds());
        assertEquals(Failure.BLANK, MailDurationParser.parse(" ").failure());
        // Only one amount with one unit is read, so a compound like 1h30m, or a leading sign, is
        // malformed.
        assertEquals(Failure.MALFORMED, MailDurationParser.parse("1h30m").failure());
        assertEquals(Failure.MALFORMED, MailDurationParser.parse("-5s").failure());
        assertEquals(Failure.NON_POSITIVE, MailDurationParser.parse("0s").failure());
        // 106751991167301 days times 86400 is the smallest day count whose seconds exceed
        // Long.MAX_VALUE.
        assertEquals(Failure.OVERFLOW, MailDurationParser.parse("106751991167301d").failure());
    }

    @Test
    void letterPromptRefusesSelfAndInvalidMessages() throws Exception {
        start();
        Player alice = join("Alice", false);
        Player bob = join("Bob", false);
        command(alice, "/mb unregister");
        assertTrue(seen(alice).contains("You do not have a mailbox."));
        MailboxRegistrationTest.register(this, alice, 0);
        MailboxRegistrationTest.register(this, bob, 4);
        command(alice, "/mb letter");
        click(alice, 11);
        // slotNamed returns -1 when no item in the menu has that name.
        assertEquals(-1, slotNamed(alice, "Alice"), "own mailbox is not offered");

        click(alice, slotNamed(alice, "Bob"));
        chat(alice, "b".repeat(257));
        // 257 characters is one over the 256 limit, and the prompt stays open so the next chat
        // line is tried.
        assertTrue(seen(alice).contains("That message is not valid. Max length: 256 characters."));
        chat(alice, "First/nSecond");
        assertTrue(seen(alice).contains("Letter sent to Bob."));
        server.rightClick(bob, 4, 65, 0);
        settle();
        List<String> lore = menu(bob).getItem(9).getItemMeta().getLore();
        // Colors are stripped before comparing, and the two parts arrive as separate lore lines.
        assertTrue(lore.stream().map(ChatColor::stripColor).toList().containsAll(List.of(" First", "Second")), lore.toString());
    }
}
