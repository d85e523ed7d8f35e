/*
 * Covers how a mailbox is built, registered, refused, unregistered and opened, and how the inbox
 * lists and pages mail. build places the fence, chest and wall sign of a valid mailbox. register
 * adds the /mb register command and a click on the sign. The other test classes call these two
 * static helpers to set up mailboxes. Right-clicking either the chest or its sign works as a click
 * on the mailbox. Besides chat lines and menu titles, the assertions read plugin state through
 * getMailboxManager.
 */
package com.telvetor.mailboxgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Objects;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

import com.telvetor.mailboxgui.api.request.LetterMailRequest;

/** Registering and unregistering a mailbox, opening the own mailbox and its inbox menu. */
class MailboxRegistrationTest extends ServerTestBase {

    /** A chest on a fence post at (x, 65, 0) with a wall sign on its north face at (x, 65, -1). */
    static void build(ServerTestBase test, Player player, int x) {
        // The fence at y 64 sits under the chest. The chest faces north, the same face the sign
        // hangs on.
        test.server.place(player, x, 64, 0, Material.OAK_FENCE);
        test.server.place(player, x, 65, 0, Material.CHEST, BlockFace.NORTH);
        test.server.place(player, x, 65, -1, Material.OAK_WALL_SIGN, BlockFace.NORTH);
    }

    /** Builds the mailbox and registers it by right-clicking its sign, as a player does. */
    static void register(ServerTestBase test, Player player, int x) {
        build(test, player, x);
        // The command starts registration, and the next right-click on a mailbox block chooses
        // which mailbox is registered.
        test.command(player, "/mb register");
        test.server.rightClick(player, x, 65, -1);
        test.settle();
    }

    @Test
    void registerThenUnregisterByClickAndFromTheList() throws Exception {
        start();
        Player alice = join("Alice", false);
        build(this, alice, 0);
        command(alice, "/mb register");
        server.rightClick(alice, 0, 65, 0);
        settle();
        // 1/5 is the count measured against the default per-player limit.
        assertTrue(seen(alice).contains("Mailbox registered (1/5)."));
        assertTrue(plugin.getMailboxManager().hasRegisteredMailbox(alice.getUniqueId()));
        Sign sign = (Sign) alice.getWorld().getBlockAt(0, 65, -1).getState();
        // The sign's second line, index 1, is set to the owner's name.
        assertEquals("Alice", ChatColor.stripColor(sign.getLine(1)));

        command(alice, "/mb unregister");
        assertEquals("Unregister Mailbox", menuTitle(alice));
        click(alice, 11);
        server.rightClick(alice, 0, 65, -1);
        settle();
        assertTrue(seen(alice).contains("Mailbox unregistered. Mailboxes left: 0"));
        assertFalse(plugin.getMailboxManager().hasRegisteredMailbox(alice.getUniqueId()));

        register(this, alice, 0);
        // A second mailbox, at x 3, gives the removal list more than one entry.
        register(this, alice, 3);
        command(alice, "/mb unregister");
        click(alice, 15);
        // Slot 15 opens the list of the player's mailboxes. Shift-right-clicking its first entry
        // removes one of the two, leaving a count of 1.
        server.click(alice, 0, ClickType.SHIFT_RIGHT);
        settle();
        assertEquals(1, plugin.getMailboxManager().getMailboxData(alice.getUniqueId()).getMailboxCount());
    }

    @Test
    void invalidBuildsAndTheLimitAreRefused() throws Exception {
        start(config -> config.set("mailbox.max-mailboxes-per-player", 1));
        Player alice = join("Alice", false);
        server.place(alice, 0, 65, 0, Material.CHEST, BlockFace.NORTH);
        server.place(alice, 0, 65, -1, Material.OAK_WALL_SIGN, BlockFace.NORTH);
        server.place(alice, 3, 65, 0, Material.STONE);
        server.place(alice, 6, 64, 0, Material.OAK_FENCE);
        server.place(alice, 6, 65, 0, Material.CHEST, BlockFace.NORTH);
        build(this, alice, 12);
        // A chest next to the one at x 12 joins it into a double chest, which is refused even
        // though the fence and sign are present.
        server.place(alice, 13, 65, 0, Material.CHEST, BlockFace.NORTH);
        command(alice, "/mb register");
        seen(alice);
        server.rightClick(alice, 0, 65, -1);
        // Chest and sign, but no fence.
        assertTrue(seen(alice).contains("must stand on a fence post"), "no fence post");
        server.rightClick(alice, 3, 65, 0);
        assertTrue(seen(alice).contains("of a valid mailbox"), "not a mailbox block");
        server.rightClick(alice, 6, 65, 0);
        // Fence and chest, but no sign.
        assertTrue(seen(alice).contains("must be attached"), "no sign");
        server.rightClick(alice, 12, 65, -1);
        assertTrue(seen(alice).contains("of a valid mailbox"), "double chest");
        assertFalse(plugin.getMailboxManager().hasRegisteredMailbox(alice.getUniqueId()));

        register(this, alice, 9);
        // With one mailbox already owned, the command itself is refused before any click.
        command(alice, "/mb register");
        assertTrue(seen(alice).contains("mailbox limit of 1"), "limit reached");
    }

    @Test
    void ownMailboxOpensByClickOrCommandOthersAreRefused() throws Exception {
        start(config -> config.set("mailbox.command-open.enabled", true));
        Player alice = join("Alice", false);
        Player bob = join("Bob", false);
        register(this, alice, 0);
        seen(bob);
        server.rightClick(bob, 0, 65, 0);
        settle();
        assertTrue(seen(bob).contains("That is not your mailbox."));
        assertFalse(menuTitle(bob).startsWith("Inbox"));

        server.rightClick(alice, 0, 65, -1);
        settle();
        assertEquals("Inbox | 1/1", menuTitle(alice));
        server.closeInventory(alice);
        // Bob owns no mailbox, yet with command-open enabled the command still opens his inbox.
        command(bob, "/mb open");
        assertEquals("Inbox | 1/1", menuTitle(bob));
    }

    @Test
    void inboxListsMailFiltersAndPages() throws Exception {
        start();
        Player alice = join("Alice", false);
        register(this, alice, 0);
        // 37 letters overflow the 36 slots of one page, so the inbox has two pages. Only the first
        // letter has an expiry, of one hour.
        for (int i = 1; i <= 37; i++) {
            plugin.getMailboxGUIApi().sendLetter(LetterMailRequest.builder().recipient(alice.getUniqueId(), "Alice")
                    .fromDisplayName("Post").message("Letter " + i).expirationDurationSeconds(i == 1 ? 3600 : 0).build());
        }
        server.rightClick(alice, 0, 65, 0);
        settle();
        assertEquals("Inbox | 1/2", menuTitle(alice));
        assertEquals(Material.PAPER, menu(alice).getItem(44).getType());
        // Slot 53 turns to the next page, where the 37th letter sits in slot 9.
        click(alice, 53);
        assertEquals("Inbox | 2/2", menuTitle(alice));
        assertEquals(Material.PAPER, menu(alice).getItem(9).getType());

        click(alice, 6);
        // After slot 6, choice 14 leaves only Letter 1 listed, the one letter given an expiry.
        click(alice, 14);
        assertEquals("Inbox | 1/1", menuTitle(alice));
        assertTrue(menu(alice).getItem(9).getItemMeta().getLore().toString().contains("Letter 1"));
        assertEquals(null, menu(alice).getItem(10));

        click(alice, 6);
        // Choice 10 brings back the full two-page list.
        click(alice, 10);
        assertEquals("Inbox | 1/2", menuTitle(alice));
        server.click(alice, 9, ClickType.SHIFT_LEFT);
        settle();
        assertTrue(alice.getInventory().contains(Material.PAPER), "shift-left takes the letter");
        server.click(alice, 9, ClickType.RIGHT);
        settle();
        // 37 letters, minus the one taken into the inventory and the one deleted by right-click,
        // leaves 35.
        assertEquals(35, Arrays.stream(plugin.getMailboxManager().getMailboxData(alice.getUniqueId()).getInboxContents())
                .filter(Objects::nonNull).count(), "right-click deletes one more");
    }
}
