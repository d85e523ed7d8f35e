package com.telvetor.mailboxgui.util;

import com.telvetor.mailboxgui.MailboxGUIPlugin;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Picks the language command words are read and rendered in. Outside a command it is the reader's
 * message language, so command hints match the text around them.
 */
public final class CommandSyntaxLocale {
    /**
     * Compared with a locale code such as the one from getCode().
     */
    private static final String ENGLISH = "en";

    private CommandSyntaxLocale() {
    }

    /**
     * Inside a command's language scope its language wins; otherwise the sender's message locale,
     * and the default locale for the console or a null sender.
     */
    public static String resolve(MailboxGUIPlugin plugin, CommandSender sender) {
        // The sender's language is only a fallback; an open command scope overrides it.
        return CommandLanguageContext.commandLanguage(messageLanguage(plugin, sender));
    }

    /**
     * A translated root already tells which language the sender types in; with an English root the
     * sender's own message language applies.
     */
    public static String forRoot(MailboxGUIPlugin plugin, CommandSender sender, String rootLanguage) {
        // A translated root wins even over the sender's own message language.
        if (!ENGLISH.equals(rootLanguage)) return rootLanguage;
        return messageLanguage(plugin, sender);
    }

    private static String messageLanguage(MailboxGUIPlugin plugin, CommandSender sender) {
        // Non-player senders pass null and so get the default locale.
        return plugin.getMessageManager().resolveLocale(sender instanceof Player player ? player : null).getCode();
    }
}
