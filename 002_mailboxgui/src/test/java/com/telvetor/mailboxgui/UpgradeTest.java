/*
 * Builds an older installation in a fresh data folder before start and checks what start does with
 * it. legacyRecord() writes mail records in the old mailboxdata layout, as paper letters with old
 * lore and an optional mail_id tag. The start edits lower config-version and remove keys, while
 * the language and sounds files are copied from the build with a lower version and entries cut
 * out. After start the test reads back the rewritten files, the upgraded inbox through the API and
 * the copies under data/backups.
 */
package com.telvetor.mailboxgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

import com.telvetor.mailboxgui.api.model.InboxMailEntry;
import com.telvetor.mailboxgui.api.model.InboxQuery;
import com.telvetor.mailboxgui.api.type.MailType;

import standin.StandInServer;

/** An older installation (config, sounds, language file, legacy mail data) is upgraded at start, with backups. */
class UpgradeTest extends ServerTestBase {

    private Path data() {
        return serverDir.resolve("plugins/MailboxGUI");
    }

    /** A mail record as versions before the data upgrade wrote it: no data version, old lore, the ID only if given. */
    private void legacyRecord(String owner, String... mailIds) throws Exception {
        YamlConfiguration record = new YamlConfiguration();
        record.set("player.uuid", StandInServer.offlineUuid(owner).toString());
        record.set("player.last-known-name", owner);
        record.set("inbox.size", 54);
        String line = "\u00a78\u00a7m----------------------------";
        for (int slot = 0; slot < mailIds.length; slot++) {
            ItemStack letter = new ItemStack(Material.PAPER);
            ItemMeta meta = letter.getItemMeta();
            meta.setDisplayName("\u00a7fLetter");
            // Old layout: sender and message between separator lines plus the old click hints,
            // which the upgraded lore must no longer contain.
            meta.setLore(List.of(line, "\u00a77From: \u00a7fAlice", line, " \u00a7eMeet me at the old spawn", line,
                    "\u00a7eRight-click to take", "\u00a7cLeft-click to delete"));
            if (mailIds[slot] != null) {
                meta.getPersistentDataContainer().set(new NamespacedKey("mailboxgui", "mail_id"), PersistentDataType.STRING, mailIds[slot]);
            }
            letter.setItemMeta(meta);
            record.set("inbox.items." + slot, letter);
        }
        Files.createDirectories(data().resolve("mailboxdata"));
        record.save(data().resolve("mailboxdata/" + StandInServer.offlineUuid(owner) + ".yml").toFile());
    }

    /**
     * Reads the first page of a player's inbox through the public API, where upgraded mail is
     * served after start.
     */
    private List<InboxMailEntry> inbox(String owner) {
        return plugin.getMailboxGUIApi().inbox().query(StandInServer.offlineUuid(owner), InboxQuery.firstPage()).entries();
    }

    @Test
    void olderInstallationIsUpgradedAtStartWithBackups() throws Exception {
        Path language = data().resolve("language/messages_en.yml");
        Files.createDirectories(language.getParent());
        // Lowers file-version, deletes one message key and edits another, so the upgrade must add
        // the missing key and keep the edited text.
        Files.writeString(language, Files.readString(Path.of("target/classes/language/messages_en.yml"))
                .replace("file-version: 16", "file-version: 10")
                .replaceAll("(?m)^  admin-reload-complete: .*\n", "")
                .replace("Usage: /mba purge <player|all> [CONFIRM]", "Old purge usage"));
        // Every line with that sound is cut and the version lowered; the upgrade must restore the
        // inbox-open sound.
        Files.writeString(data().resolve("sounds.yml"), Files.readString(Path.of("target/classes/sounds.yml"))
                .replace("sounds-config-version: 2", "sounds-config-version: 1").replace("    sound: BLOCK_CHEST_OPEN\n", ""));
        legacyRecord("Bob", (String) null);
        // With storage removed, the upgraded config is expected to say YAML, and the zero delivery
        // delays written by start() must be kept.
        start(config -> {
            config.set("config-version", 3);
            config.set("storage", null);
            config.set("locale.auto-detect-player-locale", null);
        });

        YamlConfiguration config = YamlConfiguration.loadConfiguration(data().resolve("config.yml").toFile());
        assertEquals(11, config.getInt("config-version"));
        assertEquals("YAML", config.getString("storage.type"));
        assertTrue(config.getBoolean("locale.auto-detect-player-locale"));
        assertEquals(0, config.getInt("letter.paper-letter.delivery-delay-seconds"));
        YamlConfiguration sounds = YamlConfiguration.loadConfiguration(data().resolve("sounds.yml").toFile());
        assertEquals("BLOCK_CHEST_OPEN", sounds.getString("sounds.inbox-open.sound"));
        YamlConfiguration messages = YamlConfiguration.loadConfiguration(language.toFile());
        assertEquals(16, messages.getInt("file-version"));
        assertEquals("&aMailboxGUI reloaded.", messages.getString("messages.admin-reload-complete"));
        assertTrue(messages.getString("messages.admin-purge-usage").contains("Old purge usage"));

        InboxMailEntry letter = inbox("Bob").get(0);
        assertEquals(MailType.LETTER, letter.mailType());
        // Throws unless the letter got a UUID mail ID, since its legacy record had none.
        UUID.fromString(letter.mailId());
        String lore = ChatColor.stripColor(String.join("|", letter.snapshot().getItemMeta().getLore()));
        assertTrue(lore.contains("From: Alice") && lore.contains("Meet me at the old spawn")
                && lore.contains("Shift-left-click to take the letter.") && !lore.contains("Right-click to take"), lore);
        // The record is moved to data/playerdata and stamped with data version 7.
        assertEquals(7, YamlConfiguration.loadConfiguration(data().resolve("data/playerdata/" + StandInServer.offlineUuid("Bob") + ".yml")
                .toFile()).getInt("mailboxgui.data-version"));

        // Expects three backups: the config at its old version 3, the legacy record before the
        // data upgrade, and a copy at data version 1, the default read when the key is absent.
        Path backups = data().resolve("data/backups");
        assertEquals(3, YamlConfiguration.loadConfiguration(Files.walk(backups.resolve("pre-3.0.0-upgrade"))
                .filter(p -> p.endsWith("config.yml")).findFirst().orElseThrow().toFile()).getInt("config-version"));
        assertTrue(Files.walk(backups.resolve("pre-6.0.0-data-upgrade")).anyMatch(p -> p.toString().endsWith(StandInServer.offlineUuid("Bob") + ".yml")));
        Path saved = Files.walk(backups.resolve("data-version-7")).filter(p -> p.endsWith(StandInServer.offlineUuid("Bob") + ".yml")).findFirst().orElseThrow();
        assertEquals(1, YamlConfiguration.loadConfiguration(saved.toFile()).getInt("mailboxgui.data-version", 1));
    }

    /** Missing, malformed and duplicate (across players) mail IDs become unique UUIDs; no mail is lost. */
    @Test
    void dataUpgradeRepairsMailIds() throws Exception {
        // One valid ID shared by two players, one malformed ID and one missing ID give four
        // letters, which must come out as four distinct UUIDs.
        String shared = UUID.randomUUID().toString();
        legacyRecord("Bob", shared, "not-a-uuid", null);
        legacyRecord("Carol", shared);
        start(config -> config.set("storage", null));
        List<String> ids = new java.util.ArrayList<>(inbox("Bob").stream().map(InboxMailEntry::mailId).toList());
        ids.addAll(inbox("Carol").stream().map(InboxMailEntry::mailId).toList());
        assertEquals(4, ids.size());
        assertEquals(4, ids.stream().distinct().count());
        ids.forEach(UUID::fromString);
        // The shared ID stays on one of the two letters, and the clash is resolved by giving the
        // other letter a new ID.
        assertTrue(ids.contains(shared));
    }
}
