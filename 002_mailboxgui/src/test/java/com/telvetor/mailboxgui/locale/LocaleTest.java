/*
 * Starts the plug-in after writing partial language files and checks which file each player's
 * message text comes from. It also checks that command words match the alias words in any letter
 * case, for both tab completion and execution.
 */
package com.telvetor.mailboxgui.locale;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import com.telvetor.mailboxgui.ServerTestBase;
import com.telvetor.mailboxgui.model.NotificationOfflineMode;

/** Messages in each player's language and the command words of command-aliases.yml. */
class LocaleTest extends ServerTestBase {

    private Player joinWithLocale(String name, String locale) {
        Player player = join(name, false);
        server.setLocale(player, locale);
        return player;
    }

    @Test
    void messagesFollowThePlayerLocaleThenTheDefaultThenEnglish() throws Exception {
        Path language = Files.createDirectories(serverDir.resolve("plugins/MailboxGUI/language"));
        Files.writeString(language.resolve("messages_de.yml"), "file-version: 16\nmessages:\n  prefix: '<gold>[Post]</gold> '\n");
        Files.writeString(language.resolve("messages_fr.yml"), "file-version: 16\nmessages:\n  mailbox-command-opened: '&aBoîte ouverte.'\n");
        // French is the default locale here, and /mb open is switched on because it is the command
        // every player runs.
        start(config -> {
            config.set("locale.default", "fr");
            config.set("mailbox.command-open.enabled", true);
        });
        Player hans = joinWithLocale("Hans", "de_de");
        Player pierre = joinWithLocale("Pierre", "xx_yy");
        Player anna = joinWithLocale("Anna", "en_us");
        for (Player player : new Player[] {hans, pierre, anna}) {
            // Clearing first leaves only the /mb open reply to compare.
            player.clearReceivedMessages();
            command(player, "/mb open");
        }
        // Hans (de_de) gets the prefix from messages_de.yml but the body from the French default,
        // since the German file sets only the prefix. Pierre's unknown xx_yy falls back wholly to
        // French, and Anna's en_us stays English despite the French default.
        assertEquals(List.of("§6[Post]§r §aBoîte ouverte."), hans.getReceivedMessages());
        assertEquals("[MailboxGUI] Boîte ouverte.\n", seen(pierre));
        assertEquals("[MailboxGUI] Opened your mailbox.\n", seen(anna));
    }

    @Test
    void commandWordsComeFromCommandAliases() throws Exception {
        start();
        Player anna = join("Anna", false);
        assertEquals(List.of("simple", "advanced", "off"), server.tabComplete(anna, "mb settings notification offline "));
        seen(anna);
        // The mixed-case words are accepted, and the stored mode becomes ADVANCED.
        command(anna, "/mailboxgui SETTINGS Notification OFFLINE Advanced");
        assertEquals("[MailboxGUI] Login summary set to advanced.\n", seen(anna));
        assertEquals(NotificationOfflineMode.ADVANCED,
                plugin.getMailboxManager().getMailboxData(anna.getUniqueId()).getOfflineNotificationMode());
    }
}
