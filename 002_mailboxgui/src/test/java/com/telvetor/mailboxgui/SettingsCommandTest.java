/*
 * Drives the player settings, kit and help commands as a joined player and checks results in two
 * places: the chat lines captured through seen() and what the storage provider loads back for that
 * player. The resource-pack preference is read from its own YAML file in the data folder rather
 * than from player data. One test switches the JVM default locale to Turkish for a single command
 * to show the mode word is parsed independently of locale, and restores the old default in a
 * finally block so later tests are unaffected.
 */
package com.telvetor.mailboxgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** /mb settings notification and resourcepack, /mb kit and its reminders, /mb help and /mb guide. */
class SettingsCommandTest extends ServerTestBase {

    @Test
    void notificationAndResourcePackSettingsAreSaved() throws Exception {
        start(config -> config.set("gui-customization.enabled", true));
        Player bob = join("Bob", false);
        command(bob, "/mb settings notification offline advanced");
        command(bob, "/mb settings notification online off");
        command(bob, "/mb settings notification soundalert off");
        command(bob, "/mb settings notification kit off");
        command(bob, "/mb settings resourcepack on");
        // Loads straight from the storage provider, so each assertion checks what the settings
        // commands saved.
        YamlConfiguration stored = plugin.getStorageProvider().loadPlayerData(bob.getUniqueId());
        assertEquals("ADVANCED", stored.getString("notifications.offline-mode"));
        assertFalse(stored.getBoolean("notifications.online-enabled", true));
        assertFalse(stored.getBoolean("notifications.online-sound-alert", true));
        assertFalse(stored.getBoolean("notifications.mailbox-kit-enabled", true));
        assertEquals("Bob", stored.getString("player.last-known-name"));
        File packs = new File(plugin.getDataFolder(), "data/gui-resource-pack-preferences.yml");
        assertEquals("ON", YamlConfiguration.loadConfiguration(packs).getString("players." + bob.getUniqueId()));
        // Discards the confirmations from the commands above so the status reply is read on its
        // own.
        seen(bob);
        command(bob, "/mb settings notification status");
        String status = seen(bob);
        assertTrue(status.contains("Login summary: advanced") && status.contains("New mail alerts: off")
                && status.contains("New mail sound: off") && status.contains("Kit reminders: off"), status);
    }

    /** The mode word is matched the same way whatever language the server's JVM runs in. */
    @Test
    void offlineModeWordsParseUnderAnyServerLocaleAndOthersAreRefused() throws Exception {
        start();
        Player bob = join("Bob", false);
        // Starts from off, so a stored SIMPLE can only come from the command run under the Turkish
        // locale.
        command(bob, "/mb settings notification offline off");
        Locale serverLocale = Locale.getDefault();
        try {
            // Under Turkish rules, upper-casing the i in simple gives a dotted capital I, so a
            // locale-sensitive match against SIMPLE would fail here.
            Locale.setDefault(Locale.forLanguageTag("tr"));
            command(bob, "/mb settings notification offline simple");
        } finally {
            Locale.setDefault(serverLocale);
        }
        // An unknown word gets the usage hint, and the stored mode stays SIMPLE.
        command(bob, "/mb settings notification offline loud");
        String told = seen(bob);
        assertTrue(told.contains("Login summary set to simple."), told);
        assertTrue(told.contains("Use simple, advanced or off."), told);
        assertEquals("SIMPLE", plugin.getStorageProvider().loadPlayerData(bob.getUniqueId()).getString("notifications.offline-mode"));
    }

    @Test
    void kitIsClaimedWithinItsUsesAndRemindedUntilThen() throws Exception {
        // A one-minute interval means 1200 ticks, one minute at 20 ticks a second, should bring a
        // second reminder.
        start(config -> config.set("mailbox.kit.notification-frequency-minutes", 1));
        Player bob = join("Bob", false);
        assertTrue(seen(bob).contains("You can claim a mailbox kit."));
        server.tick(20 * 60);
        settle();
        assertTrue(seen(bob).contains("You can claim a mailbox kit."));
        command(bob, "/mb kit");
        // Without a kit name the command explains how to claim; the named claim gives a chest,
        // sign and fence and leaves no uses.
        assertTrue(seen(bob).contains("Use /mb kit Classic_Mailbox to claim it."));
        command(bob, "/mb kit Classic_Mailbox");
        assertTrue(seen(bob).contains("You received the Classic_Mailbox kit. Uses left: 0"));
        for (Material material : new Material[] {Material.CHEST, Material.OAK_SIGN, Material.OAK_FENCE}) {
            assertTrue(bob.getInventory().contains(material), material.name());
        }
        server.tick(20 * 60);
        settle();
        // After another minute no reminder comes, a claim of a different kit is refused, and the
        // stored use count is 1.
        command(bob, "/mb kit Classic_Barrel");
        String told = seen(bob);
        assertFalse(told.contains("You can claim a mailbox kit."), told);
        assertTrue(told.contains("You have no mailbox kit uses left."), told);
        assertEquals(1, plugin.getStorageProvider().loadPlayerData(bob.getUniqueId()).getInt("mailbox-kit.uses"));
    }

    @Test
    void helpAndGuideArePaged() throws Exception {
        start();
        Player bob = join("Bob", false);
        seen(bob);
        command(bob, "/mb help");
        String help = seen(bob);
        // Help has two pages, and the unregister line appears on page 2.
        assertTrue(help.contains("/mb guide [page] - Read the mailbox guide.") && help.contains("Page 1/2"), help);
        command(bob, "/mb help 2");
        assertTrue(seen(bob).contains("/mb unregister - Unregister one of your mailboxes."));
        command(bob, "/mb guide");
        String guide = seen(bob);
        assertTrue(guide.contains("Page 1/") && guide.contains("2. Type /mb register."), guide);
        command(bob, "/mb guide 2");
        assertTrue(seen(bob).contains("There are no public access mailboxes or NPCs you can use yet."));
    }
}
