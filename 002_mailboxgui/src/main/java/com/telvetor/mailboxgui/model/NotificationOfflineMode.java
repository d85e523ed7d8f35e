package com.telvetor.mailboxgui.model;

import java.util.Locale;

/**
 * What a player is told at login about mail that arrived while offline: the simple total, a
 * per-category summary, or nothing.
 */
public enum NotificationOfflineMode {
    SIMPLE,
    ADVANCED,
    OFF;

    /**
     * Matching ignores case and surrounding spaces; blank or unknown text falls back to SIMPLE,
     * the default for players who never chose a mode.
     */
    public static NotificationOfflineMode fromConfig(String input) {
        if (input == null || input.isBlank()) {
            return SIMPLE;
        }

        try {
            // Locale.ROOT keeps upper-casing independent of the server locale; under a Turkish
            // locale, "simple" would not become "SIMPLE".
            return NotificationOfflineMode.valueOf(input.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return SIMPLE;
        }
    }
}
