/*
 * Drives letter mail end to end on a test server, using the same clicks, chat lines and book
 * signing a player would use. startWithTwoMailboxes puts Alice's mailbox at x 0 and Bob's at x 4.
 * The tests pass those x values back into composeLetter and inbox, which right-click the chest at
 * (x, 65, 0). Results are checked through menu titles, item lore and chat lines. A book's page
 * components are flattened by describe so that its link commands can be compared as plain text.
 */
package com.telvetor.mailboxgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.junit.jupiter.api.Test;

/** Paper letters and replies, book letters with their info page links, a typed recipient. */
class LetterMailTest extends ServerTestBase {

    /**
     * Reassigned from join when Bob rejoins in the typed-recipient test, so later calls use his
     * new session.
     */
    private Player alice;
    private Player bob;

    private void startWithTwoMailboxes() throws Exception {
        start();
        alice = join("Alice", false);
        bob = join("Bob", false);
        MailboxRegistrationTest.register(this, alice, 0);
        MailboxRegistrationTest.register(this, bob, 4);
    }

    /** Opens the player's mailbox and goes compose → Letter → paper (11) or book (15). */
    private void composeLetter(Player player, int x, int letterTypeSlot) {
        server.rightClick(player, x, 65, 0);
        settle();
        click(player, 2);
        click(player, slotNamed(player, "Letter"));
        click(player, letterTypeSlot);
    }

    /** The lore of every mail in the player's inbox, as they see it after opening the mailbox. */
    private List<String> inbox(Player player, int x) {
        // Closes any open menu first, so the right-click opens a freshly built inbox that includes
        // mail which arrived meanwhile.
        server.closeInventory(player);
        server.rightClick(player, x, 65, 0);
        settle();
        List<String> mail = new ArrayList<>();
        // Slots 9 through 44 are the 36 mail slots of one page, so mail on a second page is not
        // collected.
        for (int slot = 9; slot <= 44; slot++) {
            ItemStack item = menu(player).getItem(slot);
            if (item != null) {
                // Each entry is the material name followed by the lore lines joined by '|'. One
                // contains or startsWith check can then test both the mail kind (PAPER or
                // WRITTEN_BOOK) and its text.
                mail.add(item.getType() + " " + String.join("|", item.getItemMeta().getLore()));
            }
        }
        return mail;
    }

    /** The component's text with each clickable part followed by {its command}. */
    private static void describe(BaseComponent component, StringBuilder out) {
        out.append(component instanceof TextComponent text ? text.getText() : "");
        if (component.getClickEvent() != null) {
            out.append('{').append(component.getClickEvent().getValue()).append('}');
        }
        if (component.getExtra() != null) {
            // Children are visited depth-first in order, so the output follows the page's own
            // order, e.g. "[Reply]{/mailbox bookreply <uuid>}".
            component.getExtra().forEach(extra -> describe(extra, out));
        }
    }

    @Test
    void paperLetterArrivesAndIsAnsweredFromTheInbox() throws Exception {
        startWithTwoMailboxes();
        composeLetter(alice, 0, 11);
        assertEquals("Letter Recipient | 1/1", menuTitle(alice));
        click(alice, slotNamed(alice, "Bob"));
        assertTrue(seen(alice).contains("Type your letter message in chat."));
        chat(alice, "Hello Bob");
        assertTrue(seen(alice).contains("Letter sent to Bob."));
        List<String> bobMail = inbox(bob, 4);
        assertEquals(1, bobMail.size());
        // The assertion message is the lore itself, so a failure prints what Bob actually sees.
        assertTrue(bobMail.get(0).contains("From: §fAlice") && bobMail.get(0).contains("Hello Bob"), bobMail.get(0));
        assertTrue(bobMail.get(0).contains("Left-click to reply."), bobMail.get(0));

        // Slot 9 is the first mail slot and holds Alice's only letter. A plain left-click starts a
        // reply to its sender.
        click(bob, 9);
        assertTrue(seen(bob).contains("Type your reply to Alice in chat."));
        chat(bob, "Hi Alice");
        assertTrue(inbox(alice, 0).get(0).contains("Hi Alice"));
    }

    @Test
    void bookLetterIsSignedReadAndAnsweredThroughItsLinks() throws Exception {
        startWithTwoMailboxes();
        composeLetter(alice, 0, 15);
        click(alice, slotNamed(alice, "Bob"));
        // Choosing a book letter puts a writable book in Alice's main hand, and signing it is what
        // sends the letter.
        assertEquals(Material.WRITABLE_BOOK, alice.getInventory().getItemInMainHand().getType());
        server.signBook(alice, "News", "Dear Bob", "Second page");
        settle();
        assertTrue(seen(alice).contains("Letter sent to Bob."));
        List<String> bobMail = inbox(bob, 4);
        assertTrue(bobMail.get(0).startsWith("WRITTEN_BOOK") && bobMail.get(0).contains("Title: §fNews"), bobMail.get(0));

        click(bob, 9);
        // The last opened book is the one the click on slot 9 just showed. Page 0 is the info page
        // with the links, and the letter's own pages follow it.
        BookMeta book = (BookMeta) bob.getOpenedBooks().get(bob.getOpenedBooks().size() - 1).getItemMeta();
        StringBuilder info = new StringBuilder();
        for (BaseComponent part : book.spigot().getPages().get(0)) {
            describe(part, info);
        }
        assertTrue(info.toString().contains("From: Alice"), info.toString());
        assertTrue(info.toString().contains("[Back to Inbox]{/mailbox bookback}"), info.toString());
        assertTrue(info.toString().contains("[Reply]{/mailbox bookreply " + alice.getUniqueId() + "}"), info.toString());
        assertEquals("Dear Bob", book.spigot().getPages().get(1)[0].toPlainText());

        command(bob, "/mailbox bookback");
        assertEquals("Inbox | 1/1", menuTitle(bob));
        // Reopening the letter makes it the current one again before the reply commands are tried.
        click(bob, 9);
        // Bob's own UUID does not match the letter's sender, so the reply is refused.
        command(bob, "/mailbox bookreply " + bob.getUniqueId());
        assertTrue(seen(bob).contains("You cannot reply to this letter."), "a link for another sender is refused");
        command(bob, "/mailbox bookreply " + alice.getUniqueId());
        // The accepted reply hands Bob a book to sign, as a new book letter does.
        server.signBook(bob, "Re: News", "Thanks");
        settle();
        assertTrue(inbox(alice, 0).get(0).contains("Title: §fRe: News"));
    }

    @Test
    void typedRecipientNameLeadsToTheMessagePrompt() throws Exception {
        startWithTwoMailboxes();
        // While Bob is offline he is left out of the recipient list, so a typed name is the only
        // way to reach him.
        server.quit("Bob");
        composeLetter(alice, 0, 11);
        click(alice, 50);
        assertTrue(seen(alice).contains("Type the player's name in chat."), "prompt");
        chat(alice, "Nobody");
        // An unknown name is reported and the prompt stays open, so the next chat line is read as
        // a name again.
        assertTrue(seen(alice).contains("Player Nobody was not found."));
        chat(alice, "Bob");
        assertTrue(seen(alice).contains("Type your letter message in chat."));
        chat(alice, "Typed to you");
        // The letter waits in Bob's mailbox until he rejoins.
        bob = join("Bob", false);
        assertTrue(inbox(bob, 4).get(0).contains("Typed to you"));
    }
}
