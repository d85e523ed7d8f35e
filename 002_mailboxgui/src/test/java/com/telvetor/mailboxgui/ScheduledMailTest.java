package com.telvetor.mailboxgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Objects;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** J28: scheduled mail from scheduled-mail/scheduled-mail.yml at its time, and /mba scheduledmail reload|list|info|run|enable|disable. */
class ScheduledMailTest extends ServerTestBase {

    private String consoleSees(String line) {
        server.getConsoleSender().clearReceivedMessages();
        console(line);
        StringBuilder text = new StringBuilder();
        server.getConsoleSender().getReceivedMessages().forEach(m -> text.append(ChatColor.stripColor(m)).append('\n'));
        return text.toString();
    }

    private long bobsMail() {
        return Arrays.stream(plugin.getMailboxManager().getMailboxData(StandInServer.offlineUuid("Bob")).getInboxContents())
                .filter(Objects::nonNull).count();
    }

    @Test
    void taskRunsAtItsTimeAndIsManagedByCommand() throws Exception {
        start();
        join("Bob", false);
        LocalDateTime due = LocalDateTime.now().plusSeconds(2);
        Path file = serverDir.resolve("plugins/MailboxGUI/scheduled-mail/scheduled-mail.yml");
        Files.writeString(file, "scheduled-mail:\n  greeting:\n    type: LETTER\n    from: '&aServer'\n"
                + "    send-date: '" + due.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) + "'\n"
                + "    send-time: '" + due.format(DateTimeFormatter.ofPattern("HH:mm:ss")) + "'\n"
                + "    repeat: none\n    recipients:\n      mode: PLAYERS\n      players: [Bob]\n"
                + "    letter:\n      message: 'Good morning'\n");
        assertTrue(consoleSees("mba scheduledmail reload").contains("Tasks: 1"));
        assertEquals(0, bobsMail());
        Thread.sleep(2500);
        server.tick(20);
        settle();
        assertEquals(1, bobsMail());

        assertTrue(consoleSees("mba scheduledmail list").contains("greeting - "));
        assertTrue(consoleSees("mba scheduledmail info greeting").contains("Last delivered: 1"));
        assertTrue(consoleSees("mba scheduledmail disable greeting").contains("is disabled"));
        assertFalse(YamlConfiguration.loadConfiguration(file.toFile()).getBoolean("scheduled-mail.greeting.enabled", true));
        assertTrue(consoleSees("mba scheduledmail run greeting").contains("Sent to 1 recipient(s)."));
        assertEquals(2, bobsMail());
        assertTrue(consoleSees("mba scheduledmail enable greeting").contains("is enabled"));
        assertTrue(YamlConfiguration.loadConfiguration(file.toFile()).getBoolean("scheduled-mail.greeting.enabled"));
    }
}
