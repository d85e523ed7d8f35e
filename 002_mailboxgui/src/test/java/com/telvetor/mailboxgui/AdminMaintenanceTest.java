package com.telvetor.mailboxgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import com.telvetor.mailboxgui.api.model.InboxMailEntry;
import com.telvetor.mailboxgui.api.model.InboxQuery;
import com.telvetor.mailboxgui.api.service.MailboxInboxApi;
import com.telvetor.mailboxgui.api.type.ApiOperationStatus;

import standin.StandInServer;

/** Import, purge, clean, reload, and the revision check of inbox mutations. */
class AdminMaintenanceTest extends ServerTestBase {

    /** What the console was sent by this command line, colour codes stripped. */
    private String consoleSees(String line) {
        server.getConsoleSender().clearReceivedMessages();
        console(line);
        StringBuilder text = new StringBuilder();
        server.getConsoleSender().getReceivedMessages().forEach(m -> text.append(ChatColor.stripColor(m)).append('\n'));
        return text.toString();
    }

    private long inbox(String name) {
        return Arrays.stream(plugin.getMailboxManager().getMailboxData(StandInServer.offlineUuid(name)).getInboxContents())
                .filter(Objects::nonNull).count();
    }

    @Test
    void importsPlayersWhoJoinedBeforeTheInstall() throws Exception {
        StandInServer before = new StandInServer(serverDir.toFile());
        before.setLogListener(line -> { });
        before.join("Carol", false);
        before.join("Dave", false);
        before.stop();
        start();
        Player admin = join("Admin", true);
        command(admin, "/mba import player Carol Dave");
        assertTrue(seen(admin).contains("Imported 2 player(s)"));
        assertTrue(plugin.getMailboxGUIApi().hasMailboxData(StandInServer.offlineUuid("Dave")));
        console("mba sl Carol 'Welcome'");
        assertEquals(1, inbox("Carol"));
    }

    @Test
    void purgeDeletesStoredMailOnlyAfterConfirm() throws Exception {
        start();
        join("Bob", false);
        join("Carol", false);
        console("mba sl Bob,Carol 'First'");
        assertTrue(consoleSees("mba purge Bob").contains("Stored inbox mail that will be deleted: 1"));
        assertTrue(consoleSees("mba purge Bob confirm").contains("Type CONFIRM exactly"));
        assertEquals(1, inbox("Bob"));
        assertTrue(consoleSees("mba purge Bob CONFIRM").contains("Purged 1 mail of Bob"));
        assertEquals(0, inbox("Bob"));
        assertTrue(consoleSees("mba purge all").contains("purge all mail"));
        assertEquals(1, inbox("Carol"));
        console("mba purge all CONFIRM");
        assertEquals(0, inbox("Carol"));
    }

    @Test
    void cleanDeletesGeneratedBackupsAfterTypedConfirm() throws Exception {
        start();
        Player admin = join("Admin", true);
        join("Bob", false);
        console("mba convert YAML");
        Path conversions = serverDir.resolve("plugins/MailboxGUI/data/backups/storage-conversions");
        assertEquals(1, Files.list(conversions).count());
        command(admin, "/mba clean");
        assertTrue(seen(admin).contains("Type CLEAN in chat"));
        command(admin, "/mb check");
        assertTrue(seen(admin).contains("Finish the pending backup cleanup first."));
        chat(admin, "CLEAN");
        assertTrue(seen(admin).contains("Backup cleanup finished."));
        assertFalse(Files.exists(conversions) && Files.list(conversions).findAny().isPresent());
        assertTrue(consoleSees("mba clean confirm").contains("There were no generated backups to delete."));
    }

    @Test
    void reloadReadsEditedFiles() throws Exception {
        start();
        Path messages = serverDir.resolve("plugins/MailboxGUI/language/messages_en.yml");
        Files.writeString(messages, Files.readString(messages).replace("Usage: /mba purge <player|all> [CONFIRM]", "Purge what?"));
        assertTrue(consoleSees("mba reload").contains("MailboxGUI reloaded."));
        assertTrue(consoleSees("mba purge").contains("Purge what?"));
    }

    /** Inbox mutations through the API go ahead only with the mail's current revision (or 0). */
    @Test
    void inboxMutationChecksTheRevision() throws Exception {
        start();
        Player bob = join("Bob", false);
        console("mba sl Bob 'One'");
        console("mba sl Bob 'Two'");
        MailboxInboxApi inbox = plugin.getMailboxGUIApi().inbox();
        InboxMailEntry[] mail = inbox.query(bob.getUniqueId(), InboxQuery.firstPage()).entries().toArray(InboxMailEntry[]::new);
        assertEquals(ApiOperationStatus.REVISION_CONFLICT, inbox.delete(bob.getUniqueId(), mail[0].mailId(), mail[0].revision() + 1, "test").status());
        assertEquals(2, inbox("Bob"));
        assertTrue(inbox.delete(bob.getUniqueId(), mail[0].mailId(), mail[0].revision(), "test").successful());
        assertTrue(inbox.delete(bob.getUniqueId(), mail[1].mailId(), 0, "test").successful());
        assertEquals(0, inbox("Bob"));
    }
}
