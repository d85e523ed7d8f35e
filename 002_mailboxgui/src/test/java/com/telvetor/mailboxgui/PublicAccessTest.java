/*
 * Checks the shared access points an admin sets up from the /mba tools menu: a registered
 * post-office mailbox block and a Citizens NPC. Either one opens the inbox of whoever clicks it.
 * Each test first sends Bob a letter with /mba sl, so his opened inbox can be recognised by a
 * Letter item. After removal, the same click must no longer open an inbox.
 */
package com.telvetor.mailboxgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import net.citizensnpcs.api.npc.NPC;
import standin.plugins.CitizensStandIn;

/** Post-office mailboxes and NPCs set up from /mba tools, players opening their own inbox there. */
class PublicAccessTest extends ServerTestBase {

    /**
     * Navigates the tools menu by item names rather than slot numbers.
     */
    private void openPublicAccessTools(Player admin, String section) {
        command(admin, "/mba tools");
        click(admin, slotNamed(admin, "Public Access"));
        click(admin, slotNamed(admin, section));
    }

    /** Bob's own inbox is open with the letter the admin sent him. */
    private void assertOwnInboxOpen(Player bob) {
        assertTrue(menuTitle(bob).startsWith("Inbox |"), menuTitle(bob));
        assertTrue(slotNamed(bob, "Letter") >= 0);
        server.closeInventory(bob);
    }

    @Test
    void postOfficeMailboxIsRegisteredListedOpenedAndRemoved() throws Exception {
        start();
        Player admin = join("Admin", true);
        Player bob = join("Bob", false);
        // The same fence, chest and sign layout as a player mailbox, with no owner registered.
        server.place(admin, 0, 64, 0, Material.OAK_FENCE);
        server.place(admin, 0, 65, 0, Material.CHEST, BlockFace.NORTH);
        server.place(admin, 0, 65, -1, Material.OAK_WALL_SIGN, BlockFace.NORTH);
        command(admin, "/mba sl Bob 'Pick me up'");
        openPublicAccessTools(admin, "Public Access Mailboxes");
        click(admin, slotNamed(admin, "Register Public Access Mailbox"));
        // The chat line names the mailbox before the sign click picks the block.
        chat(admin, "Town Hall");
        server.rightClick(admin, 0, 65, -1);
        settle();
        assertTrue(seen(admin).contains("Registered public access mailbox Town Hall."));

        // Bob clicks a chest he does not own and still gets his own inbox.
        server.rightClick(bob, 0, 65, 0);
        settle();
        assertOwnInboxOpen(bob);

        click(admin, slotNamed(admin, "List Public Access Mailboxes"));
        assertTrue(slotNamed(admin, "Town Hall") >= 0);
        openPublicAccessTools(admin, "Public Access Mailboxes");
        click(admin, slotNamed(admin, "Remove Public Access Mailbox"));
        server.rightClick(admin, 0, 65, -1);
        settle();
        assertTrue(seen(admin).contains("The public access mailbox was removed."));
        // No post-office mailbox remains registered.
        assertEquals(0, plugin.getPostOfficeMailboxManager().getRegisteredMailboxCount());
        server.rightClick(bob, 0, 65, 0);
        settle();
        assertFalse(menuTitle(bob).startsWith("Inbox"), menuTitle(bob));
    }

    @Test
    void postOfficeNpcIsAddedOpensTheInboxAndIsRemoved() throws Exception {
        CitizensStandIn citizens = new CitizensStandIn();
        start(citizens);
        Player admin = join("Admin", true);
        Player bob = join("Bob", false);
        NPC postman = citizens.createNpc("Postman", new Location(admin.getWorld(), 5, 65, 5));
        command(admin, "/mba sl Bob 'Pick me up'");
        openPublicAccessTools(admin, "Public Access NPCs");
        click(admin, slotNamed(admin, "Add Public Access NPC"));
        // After Add is chosen, the admin's click on the NPC picks it.
        citizens.click(postman, admin, true);
        settle();
        assertTrue(seen(admin).contains("NPC Postman is now a public access NPC."));

        // Bob's click on the NPC now opens his own inbox.
        citizens.click(postman, bob, true);
        settle();
        assertOwnInboxOpen(bob);

        openPublicAccessTools(admin, "Public Access NPCs");
        click(admin, slotNamed(admin, "Remove Public Access NPC"));
        citizens.click(postman, admin, true);
        settle();
        assertTrue(seen(admin).contains("NPC Postman is no longer a public access NPC."));
        citizens.click(postman, bob, true);
        settle();
        // Once removed, the NPC no longer opens an inbox for Bob.
        assertFalse(menuTitle(bob).startsWith("Inbox"), menuTitle(bob));
    }
}
