package com.telvetor.mailboxgui.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import com.telvetor.mailboxgui.ServerTestBase;
import com.telvetor.mailboxgui.api.MailboxGUIApi;
import com.telvetor.mailboxgui.api.MailboxGUIApiProvider;

import me.clip.placeholderapi.PlaceholderAPI;
import net.citizensnpcs.api.npc.NPC;
import standin.plugins.CitizensStandIn;
import standin.plugins.DynmapStandIn;
import standin.plugins.PlaceholderApiStandIn;

/** PlaceholderAPI placeholders and dynmap markers (with the API's registry). */
class IntegrationsTest extends ServerTestBase {

    /** A chest on a fence post with a wall sign in front, registered by the player with /mb register. */
    private void registerMailbox(Player player, int x) {
        server.place(player, x, 64, 0, Material.OAK_FENCE);
        // The chest sits on the fence post (y 64 under y 65) and faces east, the side where the
        // sign at x + 1 goes.
        server.place(player, x, 65, 0, Material.CHEST, BlockFace.EAST);
        server.place(player, x + 1, 65, 0, Material.OAK_WALL_SIGN, BlockFace.EAST);
        command(player, "/mb register");
        // The command comes first and the right-click on the sign second; this test relies on that
        // order.
        server.rightClick(player, x + 1, 65, 0);
        settle();
    }

    @Test
    void placeholdersShowMailboxAndInbox() throws Exception {
        start(new PlaceholderApiStandIn());
        Player alice = join("Alice", false);
        registerMailbox(alice, 0);
        // The two console commands give Alice two inbox entries, which the expected line below
        // counts as one paper letter and one package.
        console("/mba sl Alice Welcome to town");
        console("/mba sp Alice DIAMOND:2");

        // Traced: one mailbox gives yes and 1, two entries give inbox and unchecked totals of 2 (1
        // letter, 1 package), one registered mailbox, then SQLITE; %mailboxgui_nothing% stays as
        // written because its expansion answers null.
        assertEquals("yes 1 2 1 1 2 1 SQLITE %mailboxgui_nothing%", PlaceholderAPI.setPlaceholders(alice,
                "%mailboxgui_has_mailbox% %mailboxgui_mailbox_count% %mailboxgui_inbox_total% %mailboxgui_inbox_paper_letters% "
                        + "%mailboxgui_inbox_packages% %mailboxgui_unchecked_total% %mailboxgui_registered_mailboxes% "
                        + "%mailboxgui_storage_type% %mailboxgui_nothing%"));
    }

    @Test
    void mapMarkersAndRegistryShowMailboxesAndNpcs() throws Exception {
        DynmapStandIn dynmap = new DynmapStandIn();
        CitizensStandIn citizens = new CitizensStandIn();
        start(dynmap, citizens);
        Player alice = join("Alice", false);
        registerMailbox(alice, 0);
        Player admin = join("Admin", true);
        command(admin, "/mba tools");
        // The admin reaches the register button through three menus found by slot name, and the
        // chat line that follows names the public mailbox.
        click(admin, slotNamed(admin, "Public Access"));
        click(admin, slotNamed(admin, "Public Access Mailboxes"));
        click(admin, slotNamed(admin, "Register Public Access Mailbox"));
        chat(admin, "Spawn Office");
        // Unlike registerMailbox, the public mailbox has no fence post under its chest.
        server.place(admin, 5, 65, 0, Material.CHEST, BlockFace.EAST);
        server.place(admin, 6, 65, 0, Material.OAK_WALL_SIGN, BlockFace.EAST);
        server.rightClick(admin, 6, 65, 0);
        command(admin, "/mba tools");
        click(admin, slotNamed(admin, "Public Access"));
        click(admin, slotNamed(admin, "Public Access NPCs"));
        click(admin, slotNamed(admin, "Add Public Access NPC"));
        NPC postman = citizens.createNpc("Postman", new Location(server.getWorld("world"), 10, 65, 10));
        citizens.click(postman, admin, true);
        settle();

        List<String> markers = dynmap.describeMarkers();
        // Four markers in all; the first is not checked. Mailbox markers sit at the block centre
        // (a chest at 0, 65, 0 gives 0.5 65.5 0.5), while the NPC marker uses its location as
        // given (10.0 65.0 10.0).
        assertEquals(4, markers.size(), String.join("\n", markers));
        assertTrue(markers.get(1).contains("\"Alice Mailbox #1\" world 0.5 65.5 0.5 icon=chest"), markers.get(1));
        assertTrue(markers.get(2).contains("\"Public Access Mailbox: Spawn Office\" world 5.5 65.5 0.5 icon=chest"), markers.get(2));
        assertTrue(markers.get(3).contains("\"Public Access NPC: Postman\" world 10.0 65.0 10.0 icon=walk"), markers.get(3));
        MailboxGUIApi api = MailboxGUIApiProvider.get();
        // The registry keeps the block coordinate 0, not the 0.5 shown on the map.
        assertEquals(0, api.registry().getPlayerMailboxes(alice.getUniqueId()).get(0).container().x());
        assertEquals("Spawn Office", api.registry().getPublicMailboxes().get(0).name());
        assertEquals("Postman", api.registry().getPublicAccessNpcs().get(0).name());

        // Destroying the NPC must drop both its marker (4 to 3) and its registry entry.
        postman.destroy();
        settle();
        assertEquals(3, dynmap.describeMarkers().size());
        assertTrue(api.registry().getPublicAccessNpcs().isEmpty());
    }
}
