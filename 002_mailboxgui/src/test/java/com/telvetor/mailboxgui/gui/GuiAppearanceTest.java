/*
 * Checks when gui.yml icon overrides appear in the open inbox. The helper writes a gui.yml with
 * three control icons, starts the server with customization and /mb open enabled, and opens
 * Alice's inbox, where exit still shows the default barrier. Overrides appear once a resource pack
 * is reported loaded, either by a player event or by another plug-in through the API, and revert
 * when that report is cleared. An ItemsAdder icon appears only after its item is defined and
 * ItemsAdder's data is loaded.
 */
package com.telvetor.mailboxgui.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

import com.telvetor.mailboxgui.ServerTestBase;
import com.telvetor.mailboxgui.api.MailboxGUIApiProvider;
import com.telvetor.mailboxgui.api.service.MailboxResourcePackApi;

import dev.lone.itemsadder.api.CustomStack;
import standin.plugins.ItemsAdderStandIn;
import standin.plugins.StandInPlugin;

/** The gui.yml icons shown to players whose resource pack is loaded, and pack reports through the API. */
class GuiAppearanceTest extends ServerTestBase {

    /**
     * Inbox slot indexes of the three restyled controls, read back through menu().getItem.
     */
    private static final int FILTER = 6;
    private static final int EXIT = 48;
    private static final int INFO = 49;

    /** Customization on, three inbox controls restyled, /mb open allowed; Alice has her inbox open. */
    private Player openInboxWithCustomIcons(Plugin... standIns) throws Exception {
        // Written before start so the plug-in can read it when it loads.
        Path data = Files.createDirectories(serverDir.resolve("plugins/MailboxGUI"));
        Files.writeString(data.resolve("gui.yml"), String.join("\n",
                "gui-config-version: 1",
                "icons:",
                "  controls:",
                "    exit: {material: ARROW, custom-model-data: 1001}",
                "    info: {item-model: 'myserver:mail_info'}",
                "    filter: {itemsadder-item: 'mailpack:filter_icon'}",
                ""));
        start(config -> {
            config.set("gui-customization.enabled", true);
            config.set("mailbox.command-open.enabled", true);
        }, standIns);
        Player alice = join("Alice", false);
        command(alice, "/mb open");
        // No pack has been reported yet, so the exit control keeps the default barrier.
        assertEquals(Material.BARRIER, menu(alice).getItem(EXIT).getType());
        return alice;
    }

    @Test
    void iconsFollowTheResourcePackStatusAndItemsAdderItems() throws Exception {
        ItemsAdderStandIn itemsAdder = new ItemsAdderStandIn();
        Player alice = openInboxWithCustomIcons(itemsAdder);

        server.reportResourcePack(alice, UUID.randomUUID(), PlayerResourcePackStatusEvent.Status.SUCCESSFULLY_LOADED);
        settle();
        ItemStack exit = menu(alice).getItem(EXIT);
        assertEquals(Material.ARROW, exit.getType());
        assertEquals(1001, exit.getItemMeta().getCustomModelData());
        assertEquals(NamespacedKey.fromString("myserver:mail_info"), menu(alice).getItem(INFO).getItemMeta().getItemModel());
        // The ItemsAdder filter item is not defined yet, so the default hopper stays.
        assertEquals(Material.HOPPER, menu(alice).getItem(FILTER).getType());

        server.tick(100); // ItemsAdder finishes loading a while later
        CustomStack.define("mailpack:filter_icon", new ItemStack(Material.STICK));
        itemsAdder.loadData();
        settle();
        assertEquals(Material.STICK, menu(alice).getItem(FILTER).getType());
        // The filter slot keeps its name, so lookup by name still finds it after restyling.
        assertEquals(FILTER, slotNamed(alice, "Filter"));
        click(alice, EXIT);
        // Exit still closes the inbox under its new icon.
        assertFalse(menuTitle(alice).startsWith("Inbox"));
    }

    @Test
    void anotherPluginReportsAPackFromItsOwnDelivery() throws Exception {
        StandInPlugin packPlugin = new StandInPlugin("PackHost", "1.0") { };
        Player alice = openInboxWithCustomIcons(packPlugin);
        MailboxResourcePackApi packs = MailboxGUIApiProvider.get().resourcePacks();
        UUID pack = UUID.randomUUID();

        // A ten-minute duration is refused while thirty seconds is accepted, so a report's
        // duration has an upper bound.
        assertFalse(packs.report(packPlugin, alice.getUniqueId(), pack, true, Duration.ofMinutes(10)));
        assertTrue(packs.report(packPlugin, alice.getUniqueId(), pack, true, Duration.ofSeconds(30)));
        settle();
        assertEquals(Material.ARROW, menu(alice).getItem(EXIT).getType());
        server.tick(100); // the pack plug-in's player leaves the pack's area later
        // Clearing this plug-in's reports brings the default icons back.
        packs.clear(packPlugin);
        settle();
        assertEquals(Material.BARRIER, menu(alice).getItem(EXIT).getType());
    }
}
