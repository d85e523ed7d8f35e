package com.telvetor.mailboxgui.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Cleans typed chat replies to prompts so that control words (cancel, off, confirm) and numbers
 * are recognized however the client sent them.
 */
public final class ChatInputSanitizer {

    private ChatInputSanitizer() {
    }

    /**
     * Never returns null. Any whitespace becomes a plain space, control and invisible format
     * characters (such as zero-width spaces) are dropped, and the result is trimmed, so the text
     * can go straight into word matching or number parsing.
     */
    public static String normalizeControlInput(String raw) {
        if (raw == null || raw.isEmpty()) {
            return "";
        }
        StringBuilder cleaned = new StringBuilder(raw.length());
        raw.codePoints().forEach(codePoint -> {
            // isSpaceChar also catches no-break spaces, which isWhitespace excludes. Both become a
            // plain space.
            if (Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint)) {
                cleaned.append(' ');
            } else if (!Character.isISOControl(codePoint) && Character.getType(codePoint) != Character.FORMAT) {
                cleaned.appendCodePoint(codePoint);
            }
        });
        // strip() is Unicode-aware, unlike trim().
        return cleaned.toString().strip();
    }

    /**
     * Removes the currency words and symbols a player may type around an amount (e.g. "$5",
     * "5 coins"), ignoring case, and all spaces. Returns "" when no digit is left, which callers
     * treat as no amount.
     */
    public static String normalizeAmountInput(String raw, Set<String> currencyTokens) {
        String amount = normalizeControlInput(raw);
        if (currencyTokens != null) {
            // Longer tokens go first so "coins" is removed whole before "coin" could leave an "s".
            List<String> tokens = new ArrayList<>(currencyTokens);
            tokens.sort(Comparator.comparingInt(String::length).reversed());
            for (String token : tokens) {
                if (!token.isEmpty()) {
                    // Tokens are quoted so a symbol such as "$" is matched literally, not as a
                    // regex anchor.
                    amount = Pattern.compile(Pattern.quote(token), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                            .matcher(amount).replaceAll(" ");
                }
            }
        }
        // Spaces are dropped after token removal, so "1 000 coins" becomes "1000".
        amount = amount.replaceAll("\\s+", "");
        // This checks only for a digit: "5.5.5" is returned and left to the number parser.
        return amount.chars().anyMatch(Character::isDigit) ? amount : "";
    }
}
