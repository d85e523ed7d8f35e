package com.telvetor.mailboxgui.api.message;

import com.telvetor.mailboxgui.api.text.MailTextFormatting;

import java.util.ArrayList;
import java.util.List;

/**
 * Normalizes and validates textual mail content.
 *
 * <p>A message may hold at most {@value #MAX_VISIBLE_CHARACTERS} visible
 * characters in {@value #MAX_LINES} wrapped lines. User input may use
 * the reserved {@code /n} token or an explicit line-feed to request a manual
 * break; both are normalized to line-feed.</p>
 */
public final class MailMessageRules {
    public static final int MAX_VISIBLE_CHARACTERS = 256;
    public static final int LINE_WIDTH = 28;
    public static final int MAX_LINES = 17;
    /**
     * Sixteen, because seventeen lines are separated by at most sixteen breaks.
     */
    public static final int MAX_MANUAL_BREAKS = MAX_LINES - 1;

    private MailMessageRules() {}

    /**
     * reason is one of EMPTY, INPUT_TOO_LONG, TOO_LONG, TOO_MANY_LINES or OK, as set by validate;
     * lines stays 0 when validation stops before wrapping.
     */
    public record Validation(boolean valid, String reason, int visibleCharacters, int lines,
                             int manualBreaks) {
        /**
         * Clamped at zero: 5 lines leave 12, and 20 lines leave 0, not -3.
         */
        public int remainingLines() {
            return Math.max(0, MAX_LINES - lines);
        }
    }

    /**
     * Converts the literal reserved token to LF and canonicalizes CR/CRLF to LF.
     * An escaped {@code //n} is kept as the literal text {@code /n}.
     */
    public static String normalize(String raw) {
        if (raw == null) return null;
        // CRLF is replaced first so that one Windows break becomes one LF, not two.
        String input = raw.replace("\r\n", "\n").replace('\r', '\n');
        StringBuilder output = new StringBuilder();
        int i = 0;
        while (i < input.length()) {
            // The escape must be tested before the token. "a//nb" gives the literal "a/nb", while
            // "a/nb" gives "a", LF, "b". Output is never rescanned, so the produced "/n" stays
            // literal.
            if (input.startsWith("//n", i)) {
                output.append("/n");
                i += 3;
            } else if (input.startsWith("/n", i)) {
                output.append('\n');
                i += 2;
            } else {
                output.append(input.charAt(i++));
            }
        }
        return output.toString();
    }

    public static Validation validate(String raw) {
        if (raw == null || raw.isBlank()) {
            return new Validation(false, "EMPTY", 0, 0, 0);
        }
        // The raw length in UTF-16 units is capped before any normalizing or wrapping work.
        if (raw.length() > 8_192) {
            return new Validation(false, "INPUT_TOO_LONG", 0, 0, 0);
        }
        String text = normalize(raw);
        String plain = MailTextFormatting.plain(text);
        // Counts the breaks that remain after formatting codes are removed.
        int manualBreaks = (int) plain.chars().filter(c -> c == '\n').count();
        String visible = plain.replace("\n", "");
        // Counts code points, so a character stored as a surrogate pair counts once toward the 256
        // limit.
        int count = visible.codePointCount(0, visible.length());
        // Catches input that becomes blank only after normalizing, such as spaces and break tokens
        // alone.
        if (visible.isBlank()) {
            return new Validation(false, "EMPTY", count, 0, manualBreaks);
        }
        if (count > MAX_VISIBLE_CHARACTERS) {
            return new Validation(false, "TOO_LONG", count, 0, manualBreaks);
        }
        // Wraps the plain text, so formatting codes never add width to the line count.
        int lines = wrapNormalized(plain).size();
        boolean fits = lines <= MAX_LINES;
        return new Validation(fits, fits ? "OK" : "TOO_MANY_LINES",
                count, lines, manualBreaks);
    }

    public static boolean isValid(String raw) {
        return validate(raw).valid();
    }

    /**
     * Wraps a color-serialized string at 28 visible characters while keeping
     * the active formatting on each wrapped line.
     */
    public static List<String> wrapColored(String rawColored) {
        // A null input gives an empty list, and the copy is unmodifiable.
        if (rawColored == null) return List.of();
        return List.copyOf(wrapNormalized(MailTextFormatting.legacy(normalize(rawColored))));
    }

    /**
     * Splits text into runs of whitespace or non-whitespace, with formatting codes folded into the
     * run around them. A whitespace run becomes spaces and is kept only inside a line where it
     * fits. A word that overflows a non-empty line starts a new line, and a word longer than 28 is
     * hard-split. Each line is right-stripped, and each new line starts with the previous line's
     * active formatting.
     */
    private static List<String> wrapNormalized(String text) {
        List<String> lines = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int width = 0;
        int index = 0;
        while (index < text.length()) {
            int codePoint = text.codePointAt(index);
            // An explicit LF always closes the current line, even an empty one, so "a\n\nb" gives
            // "a", "" and "b".
            if (codePoint == '\n') {
                lines.add(current.toString().stripTrailing());
                current = new StringBuilder(lastFormatting(current.toString()));
                width = 0;
                index++;
                continue;
            }

            StringBuilder token = new StringBuilder();
            boolean blank = Character.isWhitespace(codePoint);
            int tokenVisible = 0;
            while (index < text.length()) {
                codePoint = text.codePointAt(index);
                // A '§' with a following character is copied as a zero-width pair. A lone '§' at
                // the very end counts as a visible character.
                if (codePoint == '\u00a7' && index + 1 < text.length()) {
                    token.append(text, index, index + 2);
                    index += 2;
                    continue;
                }
                if (codePoint == '\n' || Character.isWhitespace(codePoint) != blank) break;
                // Any whitespace code point, such as a tab, is stored as one plain space.
                token.appendCodePoint(blank ? ' ' : codePoint);
                tokenVisible++;
                index += Character.charCount(codePoint);
            }

            if (blank) {
                // Spaces at a line start, or spaces that would pass the width, are dropped. At
                // width 27, a run of 2 spaces would reach 29, so it is dropped.
                if (width > 0 && width + tokenVisible <= LINE_WIDTH) {
                    current.append(token);
                    width += tokenVisible;
                } else {
                    // Whitespace at a line break is dropped, but its formatting codes are kept.
                    for (int i = 0; i + 1 < token.length(); i++) {
                        if (token.charAt(i) == '\u00a7') {
                            current.append(token, i, i + 2);
                            i++;
                        }
                    }
                }
                continue;
            }
            // Moves the word to a fresh line only when the current line already has text. On an
            // empty line an overlong word is split below instead.
            if (width > 0 && width + tokenVisible > LINE_WIDTH) {
                lines.add(current.toString().stripTrailing());
                current = new StringBuilder(lastFormatting(current.toString()));
                width = 0;
            }
            int tokenIndex = 0;
            while (tokenIndex < token.length()) {
                codePoint = token.codePointAt(tokenIndex);
                if (codePoint == '\u00a7' && tokenIndex + 1 < token.length()) {
                    current.append(token, tokenIndex, tokenIndex + 2);
                    tokenIndex += 2;
                    continue;
                }
                // Hard split: a 60-character word on an empty line becomes pieces of 28, 28 and 4.
                if (width == LINE_WIDTH) {
                    lines.add(current.toString().stripTrailing());
                    current = new StringBuilder(lastFormatting(current.toString()));
                    width = 0;
                }
                current.appendCodePoint(codePoint);
                width++;
                tokenIndex += Character.charCount(codePoint);
            }
        }
        // Adds the last line if it has text or carried codes. A trailing LF also adds a final
        // empty line, so "a\n" gives "a" and "".
        if (width > 0 || !current.isEmpty() || text.endsWith("\n")) {
            lines.add(current.toString().stripTrailing());
        }
        return lines;
    }

    /**
     * Replays every code in order. A color (0-9, a-f, r) or a full §x hex sequence replaces the
     * color and clears decorations. Each of k-o is added once. For example, "§l§cHi §o" yields
     * "§c§o". Letters are lowercased, and an §x that does not match the pattern falls through to
     * the single-code rules.
     */
    private static String lastFormatting(String value) {
        String color = "";
        StringBuilder decoration = new StringBuilder();
        for (int i = 0; i + 1 < value.length(); i++) {
            if (value.charAt(i) != '\u00a7') continue;
            i++;
            char code = Character.toLowerCase(value.charAt(i));
            if (code == 'x' && i + 12 < value.length()) {
                String hex = value.substring(i - 1, i + 13);
                if (hex.matches("(?i)§x(?:§[0-9a-f]){6}")) {
                    color = hex;
                    decoration.setLength(0);
                    i += 12;
                    continue;
                }
            }
            if ("0123456789abcdefr".indexOf(code) >= 0) {
                color = "§" + code;
                decoration.setLength(0);
            } else if ("klmno".indexOf(code) >= 0 && decoration.indexOf(String.valueOf(code)) < 0) {
                decoration.append('\u00a7').append(code);
            }
        }
        return color + decoration;
    }
}
