/*
 * Filters item templates out of YAML text before it is loaded. Under a top-level "templates:"
 * line, each template id indented by two spaces starts a block that runs until the next id or the
 * next root-level line. A block marked as a serialized Bukkit ItemStack is dropped when its type
 * or id value is missing or not recognised by Material.matchMaterial. All other lines pass through
 * unchanged, the skipped blocks are reported in one warning, and the lines are rejoined with "\n".
 */
package com.telvetor.mailboxgui.storage;

import com.telvetor.mailboxgui.MailboxGUIPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;

final class ItemTemplateYamlSanitizer {
    /**
     * Matches a key indented by exactly two spaces, with no colon or # in it, and an optional
     * trailing comment: "  starter_sword:  # note" matches, but "    type: X" does not.
     */
    private static final Pattern TEMPLATE_ID_LINE = Pattern.compile("^  ([^\\s:#][^:#]*):\\s*(?:#.*)?$");

    private ItemTemplateYamlSanitizer() {
    }

    static String sanitize(MailboxGUIPlugin plugin, String yamlData, String sourceDescription) {
        if (yamlData == null || yamlData.isBlank()) {
            return yamlData;
        }

        // Converts CRLF and lone CR to LF first. The -1 limit keeps trailing empty strings, so a
        // final newline survives the join.
        String[] lines = yamlData.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        List<String> sanitized = new ArrayList<>();
        int skipped = 0;

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // Only an exact, unindented "templates:" line starts filtering, so trailing spaces or
            // a comment after it disable filtering.
            if (!"templates:".equals(line)) {
                sanitized.add(line);
                continue;
            }

            sanitized.add(line);
            i++;
            while (i < lines.length) {
                String candidate = lines[i];
                if (isRootLine(candidate)) {
                    // Steps back so that the for loop's i++ lands on this root line again, which
                    // copies it or starts another templates section.
                    i--;
                    break;
                }

                Matcher matcher = TEMPLATE_ID_LINE.matcher(candidate);
                if (!matcher.matches()) {
                    // Lines before the first template id, such as comments or blank lines, are
                    // copied as they are.
                    sanitized.add(candidate);
                    i++;
                    continue;
                }

                List<String> block = new ArrayList<>();
                block.add(candidate);
                i++;
                // Ends with i on the next id or root line, so the outer while examines that line
                // next without skipping it.
                while (i < lines.length && !isRootLine(lines[i]) && !TEMPLATE_ID_LINE.matcher(lines[i]).matches()) {
                    block.add(lines[i]);
                    i++;
                }

                UnsupportedTemplateItem unsupported = findUnsupportedItemStackType(block);
                if (unsupported == null) {
                    sanitized.addAll(block);
                    continue;
                }

                // A dropped block adds nothing to the output; only the count grows.
                skipped++;
            }
        }

        if (skipped > 0 && plugin != null) {
            plugin.getLogger().warning("[MailboxGUI] " + skipped
                + " item template(s) are unsupported on this backend and were skipped. Source: "
                + sourceDescription
                + ". Server version: " + plugin.getServer().getBukkitVersion() + ".");
        }

        return String.join("\n", sanitized);
    }

    private static boolean isRootLine(String line) {
        // A blank line never counts as root, so blank lines stay inside the block they follow.
        return line != null && !line.isBlank() && !Character.isWhitespace(line.charAt(0));
    }

    private static UnsupportedTemplateItem findUnsupportedItemStackType(List<String> block) {
        boolean itemStackBlock = false;
        String type = null;

        for (String line : block) {
            String trimmed = line.trim();
            // The three accepted spellings are the bare, single-quoted and double-quoted forms of
            // the ItemStack type-marker key.
            if (trimmed.equals("==: org.bukkit.inventory.ItemStack")
                || trimmed.equals("'==': org.bukkit.inventory.ItemStack")
                || trimmed.equals("\"==\": org.bukkit.inventory.ItemStack")) {
                itemStackBlock = true;
                continue;
            }

            // Only keys indented by exactly four spaces are read, and the last one found wins. For
            // "    id: minecraft:stone", the split at the first colon yields "minecraft:stone".
            if (line.startsWith("    ") && line.length() > 4 && !Character.isWhitespace(line.charAt(4))
                && (trimmed.startsWith("type:") || trimmed.startsWith("id:"))) {
                type = stripYamlScalar(trimmed.substring(trimmed.indexOf(':') + 1).trim());
            }
        }

        if (!itemStackBlock) {
            // Blocks without the ItemStack marker are always kept, whatever they contain.
            return null;
        }

        if (type == null || type.isBlank()) {
            // A marked block with no type or id value is treated as unsupported and dropped.
            return new UnsupportedTemplateItem("<missing type>");
        }

        Material material = Material.matchMaterial(type);
        return material == null ? new UnsupportedTemplateItem(type) : null;
    }

    private static String stripYamlScalar(String value) {
        // Values shorter than two characters are returned as they are, so a lone quote character
        // is left alone.
        if (value == null || value.length() < 2) {
            return value;
        }

        char first = value.charAt(0);
        char last = value.charAt(value.length() - 1);
        // Strips one matching pair of quotes: "'DIAMOND'" becomes DIAMOND, while mismatched quotes
        // are kept.
        if ((first == '\'' && last == '\'') || (first == '"' && last == '"')) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    private record UnsupportedTemplateItem(String materialName) {
    }
}
