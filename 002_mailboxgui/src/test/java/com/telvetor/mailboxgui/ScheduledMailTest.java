/*
 * Tests timed mail. Each test writes scheduled-mail.yml into a fresh server folder, reloads it
 * through the console command, and then checks either delivery into the recipient's inbox or the
 * next due time that the info subcommand reports. The first test also drives list, info, disable,
 * run and enable, and reads the file back to see that enabling and disabling are saved in it.
 * Expected due times are computed here with java.time and passed through the plug-in's own
 * formatServerTime, so the comparison does not depend on that method's output format.
 */
package com.telvetor.mailboxgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Objects;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Scheduled mail from scheduled-mail/scheduled-mail.yml at its time, and /mba scheduledmail reload|list|info|run|enable|disable. */
class ScheduledMailTest extends ServerTestBase {

    /**
     * Clears the console buffer first so only replies to this command are returned, colour codes
     * stripped and one message per line; console() settles the server before the buffer is read.
     */
    private String consoleSees(String line) {
        server.getConsoleSender().clearReceivedMessages();
        console(line);
        StringBuilder text = new StringBuilder();
        server.getConsoleSender().getReceivedMessages().forEach(m -> text.append(ChatColor.stripColor(m)).append('\n'));
        return text.toString();
    }

    /**
     * Counts occupied inbox slots for the offline-mode UUID derived from the name; empty slots are
     * null and are filtered out.
     */
    private long bobsMail() {
        return Arrays.stream(plugin.getMailboxManager().getMailboxData(StandInServer.offlineUuid("Bob")).getInboxContents())
                .filter(Objects::nonNull).count();
    }

    @Test
    void taskRunsAtItsTimeAndIsManagedByCommand() throws Exception {
        start();
        join("Bob", false);
        // Two seconds ahead, so the task is not yet due at reload but becomes due during the wait
        // below.
        LocalDateTime due = LocalDateTime.now().plusSeconds(2);
        Path file = serverDir.resolve("plugins/MailboxGUI/scheduled-mail/scheduled-mail.yml");
        Files.writeString(file, "scheduled-mail:\n  greeting:\n    type: LETTER\n    from: '&aServer'\n"
                + "    send-date: '" + due.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) + "'\n"
                + "    send-time: '" + due.format(DateTimeFormatter.ofPattern("HH:mm:ss")) + "'\n"
                + "    repeat: none\n    recipients:\n      mode: PLAYERS\n      players: [Bob]\n"
                + "    letter:\n      message: 'Good morning'\n");
        assertTrue(consoleSees("mba scheduledmail reload").contains("Tasks: 1"));
        assertEquals(0, bobsMail());
        // The 2.5 s wait leaves half a second past the due time; the 20 ticks give the scheduler a
        // chance to fire before settle() finishes the delivery.
        Thread.sleep(2500);
        server.tick(20);
        settle();
        assertEquals(1, bobsMail());

        assertTrue(consoleSees("mba scheduledmail list").contains("greeting - "));
        assertTrue(consoleSees("mba scheduledmail info greeting").contains("Last delivered: 1"));
        // The enabled: false key is then read straight from the file, which shows the change was
        // saved there.
        assertTrue(consoleSees("mba scheduledmail disable greeting").contains("is disabled"));
        assertFalse(YamlConfiguration.loadConfiguration(file.toFile()).getBoolean("scheduled-mail.greeting.enabled", true));
        // A manual run still delivers while the task is disabled, taking the inbox from one letter
        // to two.
        assertTrue(consoleSees("mba scheduledmail run greeting").contains("Sent to 1 recipient(s)."));
        assertEquals(2, bobsMail());
        assertTrue(consoleSees("mba scheduledmail enable greeting").contains("is enabled"));
        assertTrue(YamlConfiguration.loadConfiguration(file.toFile()).getBoolean("scheduled-mail.greeting.enabled"));
    }

    /** A reload counts as a last run for repeating tasks, which must not skip a first run still ahead. */
    @Test
    void reloadedWeeklyTaskIsDueAtItsFirstRunWhileThatIsAhead() throws Exception {
        start();
        // Both dates are in UTC to match the tasks' timezone key; one first run lies three days
        // ahead, the other two days past.
        LocalDate ahead = LocalDate.now(ZoneOffset.UTC).plusDays(3);
        LocalDate passed = LocalDate.now(ZoneOffset.UTC).minusDays(2);
        String task = "  task%s:\n    type: LETTER\n    send-date: '%s'\n    send-time: '09:00:00'\n"
                + "    timezone: UTC\n    repeat: weekly\n    recipients:\n      mode: PLAYERS\n      players: [Bob]\n"
                + "    letter:\n      message: 'Weekly news'\n";
        String yaml = "scheduled-mail:\n" + task.formatted("ahead", ahead) + task.formatted("passed", passed);
        Files.writeString(serverDir.resolve("plugins/MailboxGUI/scheduled-mail/scheduled-mail.yml"), yaml);
        assertTrue(consoleSees("mba scheduledmail reload").contains("Tasks: 2"));

        // A first run still ahead is itself the next due time; the passed task is due a week after
        // its first run, so two days ago plus seven days is five days from now.
        long aheadRun = ahead.atTime(9, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
        long passedRun = passed.atTime(9, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
        assertTrue(consoleSees("mba scheduledmail info taskahead")
                .contains("Next due: " + plugin.getMailLoreManager().formatServerTime(aheadRun)));
        assertTrue(consoleSees("mba scheduledmail info taskpassed")
                .contains("Next due: " + plugin.getMailLoreManager().formatServerTime(passedRun + 7L * 86_400_000L)));
    }

    /** A monthly task on the 31st falls on each month's last day, not on the 28th after February. */
    @Test
    void monthlyTaskOnThe31stKeepsToTheMonthEnd() throws Exception {
        start();
        Files.writeString(serverDir.resolve("plugins/MailboxGUI/scheduled-mail/scheduled-mail.yml"),
                "scheduled-mail:\n  rent:\n    type: LETTER\n    send-date: '2025-01-31'\n    send-time: '09:00:00'\n"
                + "    timezone: UTC\n    repeat: monthly\n    recipients:\n      mode: PLAYERS\n      players: [Bob]\n"
                + "    letter:\n      message: 'Rent is due'\n");
        assertTrue(consoleSees("mba scheduledmail reload").contains("Tasks: 1"));

        // Expected run is 09:00 on the last day of the current UTC month; once that instant has
        // gone, it moves to the next month's last day, e.g. the 30th in a 30-day month, not the
        // 31st.
        YearMonth month = YearMonth.now(ZoneOffset.UTC);
        long monthEnd = month.atEndOfMonth().atTime(9, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
        if (monthEnd <= System.currentTimeMillis()) {
            monthEnd = month.plusMonths(1L).atEndOfMonth().atTime(9, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
        }
        assertTrue(consoleSees("mba scheduledmail info rent")
                .contains("Next due: " + plugin.getMailLoreManager().formatServerTime(monthEnd)));
    }
}
