package com.telvetor.mailboxgui.util;

import com.telvetor.mailboxgui.api.text.MailTextFormatting;

import java.util.regex.Pattern;

/** Text helpers the command grammar shares, so it skips the same formatting the messages use. */
public final class CommandSyntaxText {
    /**
     * The legacy codes MailTextFormatting renders: a single & or § color or style code, the §x
     * six-digit hex form and &#rrggbb, in any case.
     */
    public static final Pattern FORMATTING =
            Pattern.compile("(?i)[&§](?:x(?:[&§][0-9a-f]){6}|#[0-9a-f]{6}|[0-9a-fk-or])");

    private CommandSyntaxText() {
    }

    public static String plain(String text) {
        return MailTextFormatting.plain(text);
    }
}
