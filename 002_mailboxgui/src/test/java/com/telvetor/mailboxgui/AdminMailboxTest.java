package com.telvetor.mailboxgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

import com.telvetor.mailboxgui.api.model.InboxMailEntry;
import com.telvetor.mailboxgui.api.model.InboxQuery;
import com.telvetor.mailboxgui.api.type.MailType;

/** Inspecting and editing one player's inbox from /mba tools, managing players' mailboxes. */
class AdminMailboxTest extends ServerTestBase {

    private void rightClick(Player player, int slot) {
        server.click(player, slot, ClickType.RIGHT);
        settle();
    }

    @Test
    void inboxCheckShowsOnePlayersInboxAndDeletesALetter() throws Exception {
        start();
        Player admin = join("Admin", true);
        Player bob = join("Bob", false);
        command(admin, "/mba sp Bob diamond:2");
        command(admin, "/mba sl Bob 'Old news'");
        command(admin, "/mba tools");
        click(admin, slotNamed(admin, "Inbox Check"));
        click(admin, slotNamed(admin, "Bob"));
        assertEquals("Player Inbox | Bob | 1/1", menuTitle(admin));
        rightClick(admin, slotNamed(admin, "Letter"));
        List<InboxMailEntry> left = plugin.getMailboxGUIApi().inbox().query(bob.getUniqueId(), InboxQuery.firstPage()).entries();
        assertEquals(List.of(MailType.PACKAGE), left.stream().map(InboxMailEntry::mailType).toList());
        rightClick(admin, slotNamed(admin, "Package"));
        assertEquals("Package Contents", menuTitle(admin));
        assertEquals(Material.DIAMOND, menu(admin).getItem(10).getType());
    }

    @Test
    void adminRegistersRemovesAndUnregistersAPlayersMailbox() throws Exception {
        start();
        Player admin = join("Admin", true);
        Player bob = join("Bob", false);
        for (int x : new int[] {0, 3}) {
            server.place(admin, x, 64, 0, Material.OAK_FENCE);
            server.place(admin, x, 65, 0, Material.CHEST, BlockFace.NORTH);
            server.place(admin, x, 65, -1, Material.OAK_WALL_SIGN, BlockFace.NORTH);
            command(admin, "/mba register Bob");
            server.rightClick(admin, x, 65, -1);
            settle();
        }
        assertTrue(seen(admin).contains("Registered a mailbox for Bob (2/5)."));
        assertEquals(2, plugin.getMailboxManager().getMailboxData(bob.getUniqueId()).getMailboxCount());

        command(admin, "/mba tools");
        click(admin, slotNamed(admin, "Manage Mailboxes"));
        click(admin, slotNamed(admin, "Bob"));
        rightClick(admin, slotNamed(admin, "Mailbox #1"));
        click(admin, slotNamed(admin, "Remove Mailbox"));
        assertTrue(seen(admin).contains("Removed mailbox #1 of Bob."));
        assertEquals(1, plugin.getMailboxManager().getMailboxData(bob.getUniqueId()).getMailboxCount());

        command(admin, "/mba unregister");
        server.rightClick(admin, 3, 65, -1);
        settle();
        assertTrue(seen(admin).contains("Unregistered a mailbox of Bob. Mailboxes left: 0."));
        assertEquals(0, plugin.getMailboxManager().getMailboxData(bob.getUniqueId()).getMailboxCount());
    }
}
