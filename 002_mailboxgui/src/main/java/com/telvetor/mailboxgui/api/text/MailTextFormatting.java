/*
 * Turns mail text that mixes & or § legacy codes, &#rrggbb hex and a limited set of MiniMessage
 * tags into §-coded legacy strings or plain text. Text without a recognised tag takes a regex-only
 * path. Otherwise placeholders are swapped for sentinel characters, legacy codes are rewritten as
 * tags, and the text is parsed and serialized before the placeholders are put back. Any runtime
 * failure on that path falls back to the regex path.
 */
package com.telvetor.mailboxgui.api.text;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.minimessage.tag.standard.StandardTags;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MailTextFormatting {
    private static final Set<String> SUPPORTED_FORMATS = Set.of("legacy", "hex", "minimessage-visual");
    /**
     * MINI resolves only these tag kinds, and the same resolver decides which names
     * hasFormattingTags and protectPlaceholders treat as formatting.
     */
    private static final TagResolver TAGS = TagResolver.resolver(
            StandardTags.color(),
            StandardTags.decorations(),
            StandardTags.gradient(),
            StandardTags.rainbow(),
            StandardTags.reset()
    );
    private static final MiniMessage MINI = MiniMessage.builder().tags(TAGS).build();
    /**
     * Writes § codes with hex colors in the repeated-character §x§r§r§g§g§b§b form, which CODES
     * also accepts.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
            .character('§')
            .hexColors()
            .useUnusualXRepeatedCharacterHexFormat()
            .build();
    /**
     * Case-insensitively matches, with & or §, an x-form hex color, a #rrggbb color, or a single
     * color, decoration or reset code.
     */
    private static final Pattern CODES =
            Pattern.compile("(?i)[&§](?:x(?:[&§][0-9a-f]){6}|#[0-9a-f]{6}|[0-9a-fk-or])");
    /**
     * Indexed by the digit's position in 0123456789abcdef, so &c maps to red.
     */
    private static final String[] COLORS = {
            "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold", "gray",
            "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white"
    };
    /**
     * Captures a name after < or </ only when : or > follows, so gradient:red:blue still yields
     * gradient.
     */
    private static final Pattern MINI_TAG = Pattern.compile("</?([!?#a-zA-Z0-9_-]+)(?=[:>])");
    /**
     * Matches %name%, {name} or <name>; only the angle form fills group 1.
     */
    private static final Pattern PLACEHOLDERS = Pattern.compile(
            "%[a-zA-Z_][a-zA-Z0-9_.-]*%|\\{[a-zA-Z_][a-zA-Z0-9_.-]*\\}|<([a-zA-Z_][a-zA-Z0-9_.-]*)>"
    );

    private MailTextFormatting() {
    }

    public static Set<String> supportedFormats() {
        return SUPPORTED_FORMATS;
    }

    public static String legacy(String input) {
        if (input == null || input.isEmpty()) return "";
        // Without a recognised tag the text only needs its codes normalised, and no MiniMessage
        // parse is done.
        if (!hasFormattingTags(input)) return legacyCodes(input);
        try {
            ProtectedInput protectedInput = protectPlaceholders(input);
            return protectedInput.restore(LEGACY.serialize(parse(protectedInput.text())));
        } catch (RuntimeException ignored) {
            return legacyCodes(input);
        }
    }

    public static String plain(String input) {
        if (input == null || input.isEmpty()) return "";
        if (!hasFormattingTags(input)) return CODES.matcher(input).replaceAll("");
        try {
            ProtectedInput protectedInput = protectPlaceholders(input);
            return protectedInput.restore(PlainTextComponentSerializer.plainText()
                    .serialize(parse(protectedInput.text())));
        } catch (RuntimeException ignored) {
            return CODES.matcher(input).replaceAll("");
        }
    }

    /**
     * Example: template &aHi {p}! with value &cBob gives §aHi §cBob§r§a!, because each occurrence
     * is followed by a reset and then the style that was active before it. A null or empty
     * placeholder returns the rendered template, and a value without codes is substituted
     * directly.
     */
    public static String replaceIsolated(String template, String placeholder, String value) {
        String rendered = legacy(template);
        String replacement = legacy(value);
        if (placeholder == null || placeholder.isEmpty()) return rendered;
        if (!CODES.matcher(replacement).find()) return rendered.replace(placeholder, replacement);
        StringBuilder result = new StringBuilder();
        int start = 0;
        int index;
        while ((index = rendered.indexOf(placeholder, start)) >= 0) {
            result.append(rendered, start, index)
                    .append(replacement)
                    .append("§r")
                    .append(activeLegacyStyle(rendered.substring(0, index)));
            start = index + placeholder.length();
        }
        return result.append(rendered.substring(start)).toString();
    }

    /**
     * Replays the codes in prefix. A reset clears everything. A color replaces the color and drops
     * decorations, as legacy colors do. Each decoration is kept once. For §a§l then §c, the result
     * is §c.
     */
    private static String activeLegacyStyle(String prefix) {
        Matcher codes = CODES.matcher(prefix);
        String color = "";
        StringBuilder decorations = new StringBuilder();
        while (codes.find()) {
            String code = codes.group().substring(1).toLowerCase(Locale.ROOT);
            if (code.equals("r")) {
                color = "";
                decorations.setLength(0);
            } else if (code.startsWith("x") || code.startsWith("#") || "0123456789abcdef".contains(code)) {
                color = legacyCodes(codes.group());
                decorations.setLength(0);
            } else if (decorations.indexOf("§" + code) < 0) {
                decorations.append('§').append(code);
            }
        }
        return color + decorations;
    }

    private static ProtectedInput protectPlaceholders(String input) {
        Matcher matcher = PLACEHOLDERS.matcher(input);
        Map<String, String> originals = new LinkedHashMap<>();
        StringBuilder result = new StringBuilder();
        // Placeholders are swapped for private-use characters that do not occur in the input
        int sentinelCodePoint = 0xE000;
        while (matcher.find()) {
            String angleName = matcher.group(1);
            // Angle names the resolver recognises stay in the text so they still format.
            if (angleName != null && TAGS.has(angleName.toLowerCase(Locale.ROOT))) continue;
            String sentinel;
            // Takes the next code point not already present in input, so restore cannot touch
            // original text.
            do {
                if (sentinelCodePoint == 0xF900) sentinelCodePoint = 0xF0000;
                sentinel = new String(Character.toChars(sentinelCodePoint++));
            } while (input.contains(sentinel));
            originals.put(sentinel, matcher.group());
            matcher.appendReplacement(result, Matcher.quoteReplacement(sentinel));
        }
        matcher.appendTail(result);
        return new ProtectedInput(result.toString(), originals);
    }

    private record ProtectedInput(String text, Map<String, String> originals) {
        String restore(String rendered) {
            for (Map.Entry<String, String> entry : originals.entrySet()) {
                rendered = rendered.replace(entry.getKey(), entry.getValue());
            }
            return rendered;
        }
    }

    private static boolean hasFormattingTags(String input) {
        // Returns true at the first captured name the resolver knows. Input whose only angle names
        // are placeholders like <player> stays on the regex path.
        Matcher tags = MINI_TAG.matcher(input);
        while (tags.find()) {
            if (TAGS.has(tags.group(1).toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    /**
     * Normalises codes to § and lower case. &#FF0000 becomes §x§f§f§0§0§0§0, &A becomes §a, and in
     * x-form colors each & becomes §.
     */
    private static String legacyCodes(String input) {
        Matcher matcher = CODES.matcher(input);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String code = matcher.group().substring(1).toLowerCase(Locale.ROOT);
            String replacement;
            if (code.charAt(0) == '#') {
                StringBuilder hex = new StringBuilder("§x");
                for (int i = 1; i < code.length(); i++) hex.append('§').append(code.charAt(i));
                replacement = hex.toString();
            } else {
                replacement = "§" + code.replace('&', '§');
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Rewrites each legacy code as a MiniMessage tag before deserializing. Colors are prefixed
     * with <reset> so they clear earlier decorations as in legacy text, and r becomes <reset>.
     */
    private static Component parse(String input) {
        if (input == null || input.isEmpty()) return Component.empty();
        Matcher matcher = CODES.matcher(input);
        StringBuilder converted = new StringBuilder();
        while (matcher.find()) {
            String code = matcher.group().substring(1).toLowerCase(Locale.ROOT);
            String tag;
            if (code.charAt(0) == 'x') {
                StringBuilder hex = new StringBuilder("#");
                // The x form arrives as x&r&r&g&g&b&b, so every second character from index 2 is a
                // digit: x&f&f&0&0&0&0 yields #ff0000.
                for (int i = 2; i < code.length(); i += 2) hex.append(code.charAt(i));
                tag = "<reset><" + hex + ">";
            } else if (code.charAt(0) == '#') {
                tag = "<reset><" + code + ">";
            } else {
                int color = "0123456789abcdef".indexOf(code);
                tag = color >= 0 ? "<reset><" + COLORS[color] + ">" : switch (code) {
                    case "k" -> "<obfuscated>";
                    case "l" -> "<bold>";
                    case "m" -> "<strikethrough>";
                    case "n" -> "<underlined>";
                    case "o" -> "<italic>";
                    default -> "<reset>";
                };
            }
            matcher.appendReplacement(converted, Matcher.quoteReplacement(tag));
        }
        matcher.appendTail(converted);
        return MINI.deserialize(converted.toString());
    }
}
