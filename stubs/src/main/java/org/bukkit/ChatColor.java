/* Stand-in for the Bukkit API type org.bukkit.ChatColor, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/** Legacy chat colours and formats, written as the section sign followed by one code character. */
public enum ChatColor {
    BLACK('0', true),
    DARK_BLUE('1', true),
    DARK_GREEN('2', true),
    DARK_AQUA('3', true),
    DARK_RED('4', true),
    DARK_PURPLE('5', true),
    GOLD('6', true),
    GRAY('7', true),
    DARK_GRAY('8', true),
    BLUE('9', true),
    GREEN('a', true),
    AQUA('b', true),
    RED('c', true),
    LIGHT_PURPLE('d', true),
    YELLOW('e', true),
    WHITE('f', true),
    MAGIC('k', false),
    BOLD('l', false),
    STRIKETHROUGH('m', false),
    UNDERLINE('n', false),
    ITALIC('o', false),
    RESET('r', false);

    public static final char COLOR_CHAR = '\u00A7';

    private static final Pattern STRIP_COLOR_PATTERN = Pattern.compile("(?i)" + COLOR_CHAR + "[0-9A-FK-ORX]");
    private static final Pattern HEX_COLOR = Pattern.compile("(?i)" + COLOR_CHAR + "x(" + COLOR_CHAR + "[0-9a-f]){6}");
    private static final Map<Character, ChatColor> BY_CHAR = new HashMap<>();

    static {
        for (ChatColor color : values()) {
            BY_CHAR.put(color.code, color);
        }
    }

    private final char code;
    private final boolean color;
    private final String text;

    ChatColor(char code, boolean color) {
        this.code = code;
        this.color = color;
        this.text = new String(new char[] {COLOR_CHAR, code});
    }

    @Override
    public String toString() {
        return text;
    }

    /** Removes every colour and format code (including the parts of hex colours). */
    public static String stripColor(String input) {
        return input == null ? null : STRIP_COLOR_PATTERN.matcher(input).replaceAll("");
    }

    /**
     * The colour and formats in effect at the end of the text, so that text appended after a
     * cut carries on looking the same.
     */
    public static String getLastColors(String input) {
        StringBuilder result = new StringBuilder();
        int length = input.length();
        for (int index = length - 1; index > -1; index--) {
            if (input.charAt(index) != COLOR_CHAR || index >= length - 1) {
                continue;
            }
            // A hex colour "§x§r§r§g§g§b§b" ends here when its last pair starts at this index.
            if (index >= 12 && HEX_COLOR.matcher(input.substring(index - 12, index + 2)).matches()) {
                result.insert(0, input, index - 12, index + 2);
                break;
            }
            ChatColor found = BY_CHAR.get(Character.toLowerCase(input.charAt(index + 1)));
            if (found != null) {
                result.insert(0, found.text);
                if (found.color || found == RESET) {
                    break;
                }
            }
        }
        return result.toString();
    }
}
