/*
 * Resolves a player's message for a key, falling back to a given default when the plugin or its
 * message manager is absent or the key comes back missing.
 */
package com.telvetor.mailboxgui.gui;

import com.telvetor.mailboxgui.MailboxGUIPlugin;

import org.bukkit.entity.Player;

final class GuiText {

    private GuiText() {
    }

    static String text(MailboxGUIPlugin plugin, Player player, String key, String fallback) {
        if (plugin == null || plugin.getMessageManager() == null) {
            return fallback == null ? "" : fallback;
        }
        String raw = plugin.getMessageManager().getRawMessage(player, key);
        // Use the fallback when the message manager reports the key as missing
        if (raw == null || raw.equals("Missing message: " + key) || raw.endsWith("Missing message: " + key)) {
            // Only this path colorizes the fallback; the absent-manager path above returns it
            // unchanged, turning null into an empty string.
            return plugin.getMessageManager().colorize(fallback);
        }
        return raw;
    }
}
