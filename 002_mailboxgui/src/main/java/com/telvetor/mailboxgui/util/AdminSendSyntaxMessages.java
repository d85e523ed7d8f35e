/*
 * Supplies the default English chat text for the admin send commands (usage lines and errors for
 * quoted `--from` and `--message` values) and maps raw parser error strings for those two flags
 * onto message keys. The text uses `&` colour codes and a `%target_options%` placeholder, which
 * are left for the caller to render or fill in.
 */
package com.telvetor.mailboxgui.util;

import java.util.Map;

public final class AdminSendSyntaxMessages {
    private AdminSendSyntaxMessages() {
    }

    /**
     * Builds a new immutable map on every call; `Map.ofEntries` throws if two entries share a key,
     * so each key added here must be unique.
     */
    public static Map<String, String> defaults() {
        return Map.ofEntries(
                Map.entry("adminsend-usage-letter",
                        "&cUsage: /mba sl <recipient[,recipient2]|allplayers|onlineplayers|offlineplayers> [from] '<message>' " +
                                "or /mba sl <recipients> --from <sender> --delay <seconds> --expire <duration>%target_options% '<message>'"),
                Map.entry("adminsend-usage-book-letter",
                        "&cUsage: /mba sla <recipient[,recipient2]|allplayers|onlineplayers|offlineplayers> '<message>' --title <booktitle> " +
                                "[--from <sender>] [--delay <seconds>] [--expire <duration>]%target_options%"),
                Map.entry("adminsend-usage-package",
                        "&cUsage: /mba sp <recipient[,recipient2]|allplayers|onlineplayers|offlineplayers> [from] <item:amount|t:<id>:amount|xp:amount...> " +
                                "[--from <sender>] [--message \"<message>\"] [--delay <seconds>] [--expire <duration>]%target_options%"),
                Map.entry("adminsend-usage-cod-package",
                        "&cUsage: /mba scod <recipient[,recipient2]|allplayers|onlineplayers|offlineplayers> " +
                                "p:<price|price,item:amount,t:<id>:amount> r:<player|admin> [item:amount,t:<id>:amount,xp:amount] " +
                                "--from <sender> [--message \"<message>\"] --delay <seconds> --expire <duration>%target_options%"),
                Map.entry("adminsend-usage-money",
                        "&cUsage: /mba sm <recipient[,recipient2]|allplayers|onlineplayers|offlineplayers> [from] <amount> " +
                                "or /mba sm <recipients> --from <sender> [--message \"<message>\"] --delay <seconds> --expire <duration>%target_options% <amount>"),
                Map.entry("adminsend-from-quote-unclosed", "&c--from has an opening quote without a matching closing quote."),
                Map.entry("adminsend-from-empty", "&c--from sender name cannot be empty."),
                Map.entry("adminsend-message-quote-unclosed", "&c--message has an opening quote without a matching closing quote."),
                Map.entry("adminsend-message-empty", "&c--message cannot be empty."));
    }

    /**
     * Translates a parser error into a message key only for `--from` and `--message`; any other
     * flag, or an unrecognised error text, gives null. For example, flag `--message` with error
     * "--message has an opening quote without a matching closing quote." yields
     * "adminsend-message-quote-unclosed".
     */
    public static String quotedErrorKey(String flag, String error) {
        if (!flag.equals("--from") && !flag.equals("--message")) return null;
        String prefix = flag.equals("--from") ? "adminsend-from-" : "adminsend-message-";
        // A null error counts the same as an explicit "requires a value" error, so a flag with no
        // value at all still maps to the `requires-value` key.
        if (error == null || error.equals(flag + " requires a sender name.") || error.equals(flag + " requires a value.")) {
            return prefix + "requires-value";
        }
        if (error.equals(flag + " has an opening quote without a matching closing quote.")) return prefix + "quote-unclosed";
        // Matches only the exact "<flag> sender name cannot be empty." wording; any other wording
        // of an empty-value error falls through to null.
        if (error.equals(flag + " sender name cannot be empty.")) return prefix + "empty";
        return null;
    }
}
