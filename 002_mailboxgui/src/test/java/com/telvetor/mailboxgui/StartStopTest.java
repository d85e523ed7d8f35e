/*
 * Checks one start and stop: enabling must write the default files into the data folder and
 * register the three command labels and the API service. Stopping after one player has joined must
 * log a save summary counting that player and no mail.
 */
package com.telvetor.mailboxgui;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.telvetor.mailboxgui.api.MailboxGUIApi;

/** The server enables the plug-in from plugin.yml and disables it at stop. */
class StartStopTest extends ServerTestBase {

    @Test
    void enableWritesFilesRegistersAndDisableSaves() throws Exception {
        start();
        Path data = serverDir.resolve("plugins/MailboxGUI");
        for (String file : new String[] {"config.yml", "sounds.yml", "language/messages_en.yml", "scheduled-mail/scheduled-mail.yml"}) {
            assertTrue(Files.exists(data.resolve(file)), file);
        }
        assertTrue(plugin.isEnabled());
        for (String label : new String[] {"mailbox", "mb", "mba"}) {
            assertNotNull(server.getCommandMap().getCommand(label), label);
        }
        assertNotNull(server.getServicesManager().load(MailboxGUIApi.class));
        join("Alice", false);
        // The save summary is looked for among all log lines gathered up to and including this
        // stop.
        server.stop();
        assertTrue(server.getLogLines().stream().anyMatch(line -> line.contains("Saved: Players 1 | Mail 0 | Public Access Mailboxes 0")),
                String.join("\n", server.getLogLines()));
    }
}
