/*
 * Splits letter text into book pages of at most 220 visible characters: split converts to legacy
 * section-sign formatting and repeatedly takes a cut from splitIndex, which skips colour codes and
 * prefers the last whitespace.
 */
package com.telvetor.mailboxgui.util;

import com.telvetor.mailboxgui.api.text.MailTextFormatting;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;

public final class BookLetterBodyPages {

    private BookLetterBodyPages() {
    }

    /**
     * Returns at least one page, a single empty one for empty input; the limit counts code points
     * of the plain text, so formatting never counts.
     */
    public static List<String> split(String canonicalText) {
        String remaining = MailTextFormatting.legacy(canonicalText);
        List<String> pages = new ArrayList<>();
        while (MailTextFormatting.plain(remaining)
                .codePointCount(0, MailTextFormatting.plain(remaining).length()) > 220) {
            int index = splitIndex(remaining, 220);
            String page = remaining.substring(0, index);
            pages.add(page);
            // Carry the active colours over to the next page
            remaining = ChatColor.getLastColors(page) + remaining.substring(index);
        }
        if (!remaining.isEmpty()) {
            pages.add(remaining);
        }
        if (pages.isEmpty()) {
            pages.add("");
        }
        return pages;
    }

    static int splitIndex(String text, int visibleLimit) {
        int index = 0;
        int visible = 0;
        int lastSpace = -1;
        while (index < text.length() && visible < visibleLimit) {
            if (text.charAt(index) == '\u00a7' && index + 1 < text.length()) {
                // Hex colour codes (\u00a7x followed by six \u00a7-digit pairs) span 14 chars
                if (text.charAt(index + 1) == 'x' && index + 14 <= text.length()) {
                    index += 14;
                } else {
                    index += 2;
                }
                continue;
            }
            int point = text.codePointAt(index);
            index += Character.charCount(point);
            visible++;
            if (Character.isWhitespace(point)) {
                lastSpace = index;
            }
        }
        // E.g. "ab cd" with limit 4 stops after c at index 4 with lastSpace 3, giving page "ab ";
        // with no whitespace the cut falls exactly at the limit.
        return lastSpace > 0 ? lastSpace : index;
    }
}
