/*
 * Checks that a translated message keeps the command syntax of its source text. `fragments`
 * collects toggle words that follow `&` codes, plus each command invocation extended over its
 * recognizable arguments. `preserves` strips the formatting pattern from the translation and
 * requires every fragment to appear in it verbatim.
 */
package com.telvetor.mailboxgui.util;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LocalizedCommandSyntax {
    private static final Pattern COLORS = CommandSyntaxText.FORMATTING;
    /**
     * The trailing word boundary stops a root from matching inside a longer word; for example,
     * `/mboxes` matches no root.
     */
    private static final Pattern COMMAND = Pattern.compile("/(?:mailboxgui|mailbox|mbdiscord|mba|mb)\\b");
    private static final Pattern ARGUMENT = Pattern.compile("\\s+(<[^>]+>|\\{[^}]+\\}|\\[[^\\]]+\\]|[a-z][a-z0-9_-]*(?:\\|[a-z]+)*)");
    private static final Pattern TYPED = Pattern.compile("(?:&[0-9a-fk-or])+(cancel|confirm|off|on|true|false|CONFIRM)\\b");
    private static final Set<String> WORDS = Set.of("admin help reload open guide kit settings notification send letter package money check track register unregister bookreply bookback adminbookback tools sl sla sp scod sm update updatecheck confirm status set clear import player convert purge all clean scheduledmail list info run enable disable itemtemplate create edit delete save testletter testpackage testmoney testaipackage testaimoney admininbox inboxnotification language on off auto resourcepack paper book recipient preview cancel".split(" "));

    private LocalizedCommandSyntax() {}

    public static boolean preserves(String source, String localized) {
        // A null translation counts as preserved only when the source is also null.
        if (source == null || localized == null) return source == null;
        String plain = COLORS.matcher(localized).replaceAll("");
        return fragments(source).stream().allMatch(plain::contains);
    }

    public static Set<String> fragments(String source) {
        Set<String> fragments = new LinkedHashSet<>();
        // This pattern runs on the unstripped source because it needs the `&` codes; for example,
        // `&aconfirm` adds `confirm`.
        TYPED.matcher(source).results().forEach(match -> fragments.add(match.group(1)));
        String plain = COLORS.matcher(source).replaceAll("");
        Matcher commands = COMMAND.matcher(plain);
        while (commands.find()) {
            int end = commands.end();
            Matcher arguments = ARGUMENT.matcher(plain);
            // The fragment grows over each following argument that is a `<>`, `{}` or `[]`
            // placeholder, a known word, or a pipe alternative, and stops at the first other
            // token. For example, `/mb send letter <player> now` yields `/mb send letter
            // <player>`.
            while (end < plain.length()) {
                // Limiting the region to start at `end` lets `lookingAt` test only the token
                // directly after the text matched so far.
                arguments.region(end, plain.length());
                if (!arguments.lookingAt()) break;
                String argument = arguments.group(1);
                if (argument.startsWith("<") || argument.startsWith("{") || argument.startsWith("[")
                        || WORDS.contains(argument.toLowerCase(Locale.ROOT)) || argument.contains("|")) {
                    end = arguments.end();
                    continue;
                }
                break;
            }
            fragments.add(plain.substring(commands.start(), end));
        }
        return fragments;
    }
}
